/*
 * Checks combat rules through their static entry points, using zombies spawned into the host world
 * as attackers and targets. Each test builds its inputs, calls one rule and compares the result
 * with an expected enum value, tier or number. The tests share no state except the weak-point
 * config value, which one test sets and writes back in a finally block.
 */
package com.obvilin.combat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import com.obvilin.TestHost;
import com.obvilin.api.BlockType;
import com.obvilin.api.DirectionType;
import com.obvilin.config.ObviLinConfig;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import org.junit.jupiter.api.Test;
import standin.StandInHost;

/** Hit direction, the vulnerability floor, weak-point regions and the toxin dose, stacking and rate models,
 *  through the calls the combat code makes. */
class MissingCombatRulesTest {
    /**
     * JUnit creates a new instance for each test method by default, so TestHost.world() runs once
     * per test.
     */
    private final StandInHost host = TestHost.world();

    /**
     * Callers pass x and z ending in .5, which places zombies at block centres and keeps the
     * offsets in the direction test at whole blocks.
     */
    private LivingEntity zombie(double x, double z) {
        return (LivingEntity) host.spawn(new ResourceLocation("minecraft", "zombie"), x, 64, z);
    }

    @Test
    void directionFollowsTheTargetsFacing() {
        // The target stands at (0.5, 0.5). Attackers two blocks along +z, two along +x and two
        // along -z resolve to FRONT, SIDE and BACK, so the assertions take the freshly spawned
        // target as facing +z.
        LivingEntity target = zombie(0.5, 0.5);
        assertEquals(DirectionType.FRONT, DirectionResolver.resolve(zombie(0.5, 2.5), target));
        assertEquals(DirectionType.SIDE, DirectionResolver.resolve(zombie(2.5, 0.5), target));
        assertEquals(DirectionType.BACK, DirectionResolver.resolve(zombie(0.5, -1.5), target));
        // A null attacker resolves to FRONT.
        assertEquals(DirectionType.FRONT, DirectionResolver.resolve(null, target));
    }

    @Test
    void vulnerabilityFloorOpensOnlyAtLowHealth() {
        LivingEntity target = zombie(4.5, 4.5);
        target.m_7292_(new MobEffectInstance(MobEffects.f_19615_, 600, 4));
        WeaponStats dagger = new WeaponStats(6.0, 1.0, true, WeaponCategory.DAGGER, false, 1.0, 1.0);
        // The same dagger, source and HARD response are resolved three times, so only the health
        // and the block type differ between full, low and blocked.
        double full = VulnerabilityRules.resolve(null, target, host.level.m_269111_().generic(), dagger,
                ArmorResponse.HARD, BlockType.NONE, null).floorHp();
        // Health drops to a tenth of the m_21233_() value, the low-health case in which a floor is
        // expected.
        target.m_21153_(target.m_21233_() * 0.1F);
        double low = VulnerabilityRules.resolve(null, target, host.level.m_269111_().generic(), dagger,
                ArmorResponse.HARD, BlockType.NONE, null).floorHp();
        // At the same 10% health, a SHIELD block keeps the floor at 0, so the block outweighs the
        // low-health opening.
        double blocked = VulnerabilityRules.resolve(null, target, host.level.m_269111_().generic(), dagger,
                ArmorResponse.HARD, BlockType.SHIELD, null).floorHp();
        assertEquals(0.0, full);
        assertTrue(low > 0.0, "floor at 10% health: " + low);
        assertEquals(0.0, blocked);
    }

    @Test
    void weakPointRegionsReadTheirConfigValues() {
        // The config value is global and lives past the test, so it is saved here and written back
        // in finally even if an assertion fails.
        double old = ObviLinConfig.WEAK_POINT_CRITICAL_DAMAGE_MULTIPLIER.get();
        try {
            ObviLinConfig.WEAK_POINT_CRITICAL_DAMAGE_MULTIPLIER.set(1.5);
            // The multiplier set just above shows up in the next call, so the region reads its
            // config value at call time.
            assertEquals(1.5, WeakPointRegion.CRITICAL_ZONE.damageMultiplier());
            assertEquals(ObviLinConfig.WEAK_POINT_MOBILITY_DEFENSE_COVERAGE.get(), WeakPointRegion.MOBILITY_APPENDAGE.defenseCoverage());
            // armorProxy(true) followed by fromProxy gives back OFFENSIVE_APPENDAGE itself.
            assertEquals(WeakPointRegion.OFFENSIVE_APPENDAGE, WeakPointRegion.fromProxy(WeakPointRegion.OFFENSIVE_APPENDAGE.armorProxy(true)));
        } finally {
            ObviLinConfig.WEAK_POINT_CRITICAL_DAMAGE_MULTIPLIER.set(old);
        }
    }

    @Test
    void toxinDoseTiersStackingAndRate() {
        // Tier edges: 0.99 gives tier 0 and exactly 1.0 gives tier 1. A dose of 42 gives tier 6,
        // and NaN gives 0 rather than an error.
        assertEquals(0, ToxinDoseModel.tierForDose(0.99));
        assertEquals(1, ToxinDoseModel.tierForDose(1.0));
        assertEquals(6, ToxinDoseModel.tierForDose(42));
        assertEquals(0, ToxinDoseModel.tierForDose(Double.NaN));
        // The dose for potency 9 falls in tier 6, the same tier as a dose of 42.
        assertEquals(6, ToxinDoseModel.tierForDose(ToxinDoseModel.doseForPotency(9)));
        // A second stack adds duration * (2^0.5 - 1); a first exposure simply lasts its duration.
        assertEquals(1100L, ToxinDurationStackModel.nextExpiry(100L, 0L, 1000, 0, 0.5));
        // Worked numbers: 1000 * (2^0.5 - 1) = 1000 * 0.4142 ≈ 414 ticks, added to the current
        // expiry of 1100, which gives 1514.
        assertEquals(1100L + 414L, ToxinDurationStackModel.nextExpiry(100L, 1100L, 1000, 1, 0.5));
        double[] rates = {0.1, 0.2, 0.3, 0.4, 0.5, 0.6};
        // A dose of 2.5 gives 0.25, halfway between rates[1] = 0.2 and rates[2] = 0.3. A dose of
        // 0.5 gives no damage at all.
        assertEquals(0.25, ToxinKineticsModel.damageRate(2.5, rates), 1.0E-9);
        assertEquals(0.0, ToxinKineticsModel.damageRate(0.5, rates));
        // The packet carries a dose of 2.0 and times 0, 100 and 200. The whole 2.0 counts at time
        // 100, and nothing is left at time 200.
        ToxinKineticsModel.Packet packet = new ToxinKineticsModel.Packet(2.0, 0L, 100L, 200L);
        assertEquals(2.0, ToxinKineticsModel.totalEffectiveDose(List.of(packet), 100L, 0.5), 1.0E-9);
        assertEquals(0.0, ToxinKineticsModel.totalEffectiveDose(List.of(packet), 200L, 0.5));
    }
}
