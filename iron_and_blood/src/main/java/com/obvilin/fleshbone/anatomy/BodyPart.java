/*
 * Lists the six body regions a body record is split into. Predicates group them into vital parts,
 * arms, legs and left side, and healthRatio maps each region to its share of health from the
 * server config. fromName parses a name without throwing.
 */
package com.obvilin.fleshbone.anatomy;

import com.obvilin.fleshbone.config.FleshBoneServerConfig;

import java.util.Locale;

public enum BodyPart {
    HEAD,
    TORSO,
    LEFT_ARM,
    RIGHT_ARM,
    LEFT_LEG,
    RIGHT_LEG;

    public boolean isVital() {
        return this == HEAD || this == TORSO;
    }

    public boolean isArm() {
        return this == LEFT_ARM || this == RIGHT_ARM;
    }

    public boolean isLeg() {
        return this == LEFT_LEG || this == RIGHT_LEG;
    }

    /**
     * Only the left arm and left leg count. HEAD and TORSO are neither left nor right, so false
     * does not mean right side.
     */
    public boolean isLeft() {
        return this == LEFT_ARM || this == LEFT_LEG;
    }

    public double healthRatio() {
        return switch (this) {
            case HEAD -> FleshBoneServerConfig.HEAD_HEALTH_RATIO.get();
            case TORSO -> FleshBoneServerConfig.TORSO_HEALTH_RATIO.get();
            case LEFT_ARM, RIGHT_ARM -> FleshBoneServerConfig.ARM_HEALTH_RATIO.get();
            case LEFT_LEG, RIGHT_LEG -> FleshBoneServerConfig.LEG_HEALTH_RATIO.get();
        };
    }

    /**
     * Matching ignores case, so "left_arm" and "Left_Arm" both give LEFT_ARM. Null, blank or
     * unknown names such as "tail" return the fallback, which may itself be null.
     */
    public static BodyPart fromName(String value, BodyPart fallback) {
        if (value == null || value.isBlank()) {
            return fallback;
        }
        try {
            return BodyPart.valueOf(value.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException ignored) {
            return fallback;
        }
    }
}
