/*
 * Forge game tests for fire handling. They check that a burning pig loses a bounded amount of HP
 * and stops after m_20095_, that Fire Resistance blocks the loss, that undead are still hurt, and
 * that standing in a placed fire block kills. They also check that stale burn NBT is dropped on
 * join, and that the StatusCombatImpairment defense multiplier drops while burning and recovers
 * afterwards. Each test first calls floor, places its mob at (3, 2, 3), runs its checks in
 * callbacks scheduled on the GameTestHelper, and ends with m_177412_. With
 * PrefixGameTestTemplate(false), the template name burn_empty is used as written, without the
 * class name as a prefix.
 */
package com.obvilin.gametest;

import com.obvilin.combat.ArmorResponse;
import com.obvilin.combat.StatusCombatImpairment;
import com.obvilin.combat.WeaponCategory;
import com.obvilin.fleshbone.anatomy.BodyPart;
import com.obvilin.fleshbone.data.BodyCapabilities;
import com.obvilin.fleshbone.data.IBodyData;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.animal.Pig;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("iron_and_blood")
@PrefixGameTestTemplate(false)
public final class SimpleThermalGameTests {
    private SimpleThermalGameTests() {
    }

    @GameTest(m_177046_ = "burn_empty", m_177042_ = 220)
    public static void burning_loses_native_hp_and_extinguishing_stops_it(GameTestHelper helper) {
        floor(helper);
        Pig pig = pig(helper);
        // Health is read before m_20254_(8), so the window below measures only what follows it.
        float startingHealth = pig.m_21223_();
        pig.m_20254_(8);

        helper.m_177127_(80L, () -> {
            float loss = startingHealth - pig.m_21223_();
            // After the 80L delay, the pig must still be alive and must have lost between 3.59 and
            // 9.01.
            helper.m_246336_(pig.m_6084_() && loss >= 3.59F && loss <= 9.01F,
                "Burn ticks did not deliver the stronger direct HP damage: " + loss);
            pig.m_20095_();
            float after = pig.m_21223_();
            // HP is sampled right after m_20095_(). Any change above 0.01 over the next 80
            // ticks counts as lingering damage.
            helper.m_177306_(80L, () -> {
                helper.m_246336_(Math.abs(pig.m_21223_() - after) < 0.01F,
                    "Extinguished fire keeps causing delayed HP loss");
                IBodyData data = BodyCapabilities.get(pig).orElseThrow(() ->
                    new IllegalStateException("Missing anatomy"));
                // Head damage and total bleeding from the anatomy capability must both stay zero.
                // orElseThrow makes a pig without the capability fail loudly instead of passing.
                helper.m_246336_(data.part(BodyPart.HEAD).damage() == 0.0
                        && data.totalBleeding() == 0.0,
                    "Native fire damage became a random bleeding limb injury");
                helper.m_177412_();
            });
        });
    }

    @GameTest(m_177046_ = "burn_empty", m_177042_ = 180)
    public static void fire_resistance_prevents_hp_loss(GameTestHelper helper) {
        floor(helper);
        Pig pig = pig(helper);
        float startingHealth = pig.m_21223_();
        pig.m_7292_(new MobEffectInstance(MobEffects.f_19607_, 200, 0));
        pig.m_20254_(8);
        helper.m_177127_(140L, () -> {
            // HP must stay within 0.01 of the start after 140L, with the effect applied for 200
            // before m_20254_(8).
            helper.m_246336_(Math.abs(pig.m_21223_() - startingHealth) < 0.01F,
                "Fire Resistance lost HP");
            helper.m_177412_();
        });
    }

    @GameTest(m_177046_ = "burn_empty", m_177042_ = 200)
    public static void undead_still_take_burning_damage(GameTestHelper helper) {
        floor(helper);
        Zombie zombie = helper.m_177168_(EntityType.f_20501_, 3, 2, 3);
        // These are the same setup calls that pig(helper) makes, applied by hand because this mob
        // is a Zombie.
        zombie.m_21557_(true);
        zombie.m_20242_(true);
        zombie.m_20254_(8);
        float startingHealth = zombie.m_21223_();
        helper.m_177127_(160L, () -> {
            // The test passes if the zombie has died or has dropped more than 0.5 below its
            // starting health.
            helper.m_246336_(!zombie.m_6084_() || zombie.m_21223_() < startingHealth - 0.5F,
                "Undead burning does not hurt");
            helper.m_177412_();
        });
    }

    @GameTest(m_177046_ = "burn_empty", m_177042_ = 360)
    public static void standing_in_fire_can_die_through_the_native_pipeline(GameTestHelper helper) {
        floor(helper);
        // The block is placed at the pig's own spawn position, so the pig stands in it from the
        // start.
        helper.m_177107_(3, 2, 3, Blocks.f_50083_);
        Pig pig = pig(helper);
        // The self move is issued only while m_6084_ is true, so nothing is done to a dead pig.
        helper.m_177423_(() -> {
            if (pig.m_6084_()) {
                pig.m_6478_(MoverType.SELF, Vec3.f_82478_);
            }
        });

        helper.m_177127_(300L, () -> {
            helper.m_246336_(!pig.m_6084_(), "Prolonged flame contact never becomes lethal");
            helper.m_177412_();
        });
    }

    /** Stale burn-state NBT on a loaded entity must be dropped and cause no HP loss. */
    @GameTest(m_177046_ = "burn_empty", m_177042_ = 100)
    public static void retired_burn_state_cannot_keep_hurting_a_loaded_entity(GameTestHelper helper) {
        floor(helper);
        // The pig is built and tagged before m_7967_ adds it, so the stale state is present
        // when it joins.
        Pig pig = EntityType.f_20510_.m_20615_(helper.m_177100_());
        if (pig == null) {
            throw new IllegalStateException("Could not create pig");
        }
        pig.m_21557_(true);
        pig.m_20242_(true);
        pig.m_20219_(helper.m_177227_(new Vec3(3.5, 2.0, 3.5)));

        CompoundTag old = new CompoundTag();
        old.m_128347_("AcuteHeatLoad", 2.0);
        old.m_128347_("PendingLoss", 10.0);
        old.m_128379_("ThermalCollapsed", true);
        pig.getPersistentData().m_128365_("ObviLinBurnInjury", old);
        helper.m_177100_().m_7967_(pig);

        // Health is read after m_7967_, so only the following 60L are checked for loss.
        float startingHealth = pig.m_21223_();
        helper.m_177127_(60L, () -> {
            helper.m_246336_(!pig.getPersistentData().m_128441_("ObviLinBurnInjury"),
                "Retired simulation state survived join");
            helper.m_246336_(pig.m_6084_() && Math.abs(pig.m_21223_() - startingHealth) < 0.01F,
                "Retired burn state caused HP loss");
            helper.m_177412_();
        });
    }

    @GameTest(m_177046_ = "burn_empty", m_177042_ = 40)
    public static void burning_defense_loss_is_immediate_and_protection_releases_it(GameTestHelper helper) {
        floor(helper);
        Pig pig = pig(helper);
        // original is sampled before the fire starts, giving an unburnt baseline. For example, a
        // baseline of 0.8 must read 0.52 while burning.
        double original = StatusCombatImpairment.effectiveDefenseMultiplier(
            pig, WeaponCategory.SWORD, ArmorResponse.HARD);
        pig.m_20254_(8);
        double burning = StatusCombatImpairment.effectiveDefenseMultiplier(
            pig, WeaponCategory.SWORD, ArmorResponse.HARD);
        helper.m_246336_(Math.abs(burning - original * 0.65) < 1.0E-8,
            "Active fire does not immediately reduce practical defense by 35%");
        // SHIELD must stay at exactly 1.0 even while the pig burns.
        helper.m_246336_(StatusCombatImpairment.effectiveDefenseMultiplier(
                pig, WeaponCategory.SWORD, ArmorResponse.SHIELD) == 1.0,
            "Pain weakened the shield material itself");

        // With no delay between the calls, applying the effect while still burning must restore
        // the baseline at once.
        pig.m_7292_(new MobEffectInstance(MobEffects.f_19607_, 200, 0));
        helper.m_246336_(Math.abs(StatusCombatImpairment.effectiveDefenseMultiplier(
                pig, WeaponCategory.SWORD, ArmorResponse.HARD) - original) < 1.0E-8,
            "Fire Resistance retains the active-burning defense penalty");
        // The effect is removed before m_20095_, so the last check tests extinguishing alone.
        pig.m_21195_(MobEffects.f_19607_);
        pig.m_20095_();
        helper.m_246336_(Math.abs(StatusCombatImpairment.effectiveDefenseMultiplier(
                pig, WeaponCategory.SWORD, ArmorResponse.HARD) - original) < 1.0E-8,
            "Extinguishing retains the active-burning defense penalty");
        helper.m_177412_();
    }

    private static Pig pig(GameTestHelper helper) {
        // Every pig from here gets m_21557_(true) and m_20242_(true) and sits one block above the
        // floor centre.
        Pig pig = helper.m_177168_(EntityType.f_20510_, 3, 2, 3);
        pig.m_21557_(true);
        pig.m_20242_(true);
        return pig;
    }

    private static void floor(GameTestHelper helper) {
        // Sets game rule f_46131_ to false for the whole level before building.
        helper.m_177100_().m_46469_().m_46170_(GameRules.f_46131_)
            .m_46246_(false, helper.m_177100_().m_7654_());
        // Lays a 7x7 square of Blocks.f_50069_ at y = 1 over x and z from 0 to 6, so (3, 2, 3)
        // sits above its centre.
        for (int x = 0; x <= 6; x++)
            for (int z = 0; z <= 6; z++)
                helper.m_177107_(x, 1, z, Blocks.f_50069_);
    }
}
