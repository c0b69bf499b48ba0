package com.obvilin.combat;

import com.obvilin.config.ObviLinConfig;

import org.jetbrains.annotations.Nullable;

/**
 * Generic weak-point regions of a non-boss creature. Each maps one-to-one onto an
 * ArmorRegion.Category: critical is the head, core the torso, offensive the arms and mobility the
 * legs. Both values are read from the generic_weak_points config section on each call.
 */
public enum WeakPointRegion {
    CRITICAL_ZONE,
    CORE,
    OFFENSIVE_APPENDAGE,
    MOBILITY_APPENDAGE;

    public double damageMultiplier() {
        // Exhaustive switch: adding a constant fails compilation until its setting is mapped.
        return switch (this) {
            case CRITICAL_ZONE -> ObviLinConfig.WEAK_POINT_CRITICAL_DAMAGE_MULTIPLIER.get();
            case CORE -> ObviLinConfig.WEAK_POINT_CORE_DAMAGE_MULTIPLIER.get();
            case OFFENSIVE_APPENDAGE -> ObviLinConfig.WEAK_POINT_OFFENSIVE_DAMAGE_MULTIPLIER.get();
            case MOBILITY_APPENDAGE -> ObviLinConfig.WEAK_POINT_MOBILITY_DAMAGE_MULTIPLIER.get();
        };
    }

    /**
     * The share of a boss or entity defense override that protects this region.
     */
    public double defenseCoverage() {
        return switch (this) {
            case CRITICAL_ZONE -> ObviLinConfig.WEAK_POINT_CRITICAL_DEFENSE_COVERAGE.get();
            case CORE -> ObviLinConfig.WEAK_POINT_CORE_DEFENSE_COVERAGE.get();
            case OFFENSIVE_APPENDAGE -> ObviLinConfig.WEAK_POINT_OFFENSIVE_DEFENSE_COVERAGE.get();
            case MOBILITY_APPENDAGE -> ObviLinConfig.WEAK_POINT_MOBILITY_DEFENSE_COVERAGE.get();
        };
    }

    /**
     * The armour region whose worn pieces cover this weak point. The side only matters for the
     * limbs; the head and torso ignore it.
     */
    public ArmorRegion armorProxy(boolean left) {
        return switch (this) {
            case CRITICAL_ZONE -> ArmorRegion.HEAD;
            case CORE -> ArmorRegion.TORSO;
            case OFFENSIVE_APPENDAGE -> left ? ArmorRegion.LEFT_ARM : ArmorRegion.RIGHT_ARM;
            case MOBILITY_APPENDAGE -> left ? ArmorRegion.LEFT_LEG : ArmorRegion.RIGHT_LEG;
        };
    }

    /**
     * A null proxy counts as the torso, the same fallback the weighted selection uses.
     */
    public static WeakPointRegion fromProxy(@Nullable ArmorRegion proxy) {
        if (proxy == null) {
            return CORE;
        }
        return switch (proxy.category()) {
            case HEAD -> CRITICAL_ZONE;
            case TORSO -> CORE;
            case ARM -> OFFENSIVE_APPENDAGE;
            case LEG -> MOBILITY_APPENDAGE;
        };
    }
}
