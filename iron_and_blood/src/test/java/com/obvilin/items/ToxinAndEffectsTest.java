/*
 * Checks how the mod rewrites status effects on the server player: a strong timed poison becomes a
 * toxin dose kept in persistent data and run by ToxinDoseManager, wither and burning durations are
 * raised to configured minimums, and fire cuts chestplate defense on a resolved hit. torsoDefense
 * records the ObviLinDamageEvent of one melee hit on a fresh armoured zombie, so its defense
 * figure can be compared across conditions. ticks turns configured seconds into game ticks,
 * rounding up.
 */
package com.obvilin.items;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import com.obvilin.TestHost;
import com.obvilin.api.ObviLinDamageEvent;
import com.obvilin.combat.ToxinDoseManager;
import com.obvilin.config.ObviLinConfig;
import com.obvilin.fleshbone.anatomy.BodyPart;
import com.obvilin.fleshbone.data.BodyCapabilities;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.common.MinecraftForge;
import org.junit.jupiter.api.Test;
import standin.StandInHost;

/** Poison as a toxin dose, minimum durations of wither and burning, and burning armour. */
class ToxinAndEffectsTest {

    @Test
    void poisonBecomesADoseThatDealsToxinDamageUpToTheLethalStage() {
        StandInHost host = TestHost.world();
        ServerPlayer player = host.player();
        player.m_7292_(new MobEffectInstance(MobEffects.f_19614_, 600, 5));
        CompoundTag dose = player.getPersistentData().m_128469_("ObviLinToxinDose");
        // The Packets list is read with tag type 10, the NBT compound type, and the single poison
        // yields exactly one entry.
        assertEquals(1, dose.m_128437_("Packets", 10).size());

        host.tick(400);
        assertEquals(6, ToxinDoseManager.activeTier(player));
        // Tier 6 shows as amplifier 5, since effect amplifiers count from 0.
        assertEquals(6 - 1, player.m_21124_(MobEffects.f_19614_).m_19564_());
        // Damage of the toxin type is spread onto the torso by the anatomy.
        assertTrue(BodyCapabilities.get(player).resolve().orElseThrow().part(BodyPart.TORSO).damage() > 0.0D);
        // Below the 20 health a fresh player starts with, so the toxin has dealt damage.
        assertTrue(player.m_21223_() < 20.0F);

        host.tick(200);
        // After 600 ticks in all the lethal stage is reached; the next 600 give the toxin time to
        // kill.
        assertTrue(ToxinDoseManager.lethalStageReached(player));
        host.tick(600);
        assertFalse(player.m_6084_(), "past the lethal stage the toxin may kill");
    }

    @Test
    void witherAndBurningLastTheirMinimum() {
        StandInHost host = TestHost.world();
        ServerPlayer player = host.player();
        player.m_7292_(new MobEffectInstance(MobEffects.f_19615_, 40, 0));
        // The 40-tick wither is lifted to exactly the configured minimum, converted with ticks().
        assertEquals(ticks(ObviLinConfig.WITHER_MINIMUM_DURATION_SECONDS.get()), player.m_21124_(MobEffects.f_19615_).m_19557_());

        player.m_7311_(20);
        host.tick(1);
        // The fire was raised to the burning minimum, and the one tick that ran burned one tick of
        // it away.
        assertEquals(ticks(ObviLinConfig.BURNING_MINIMUM_DURATION_SECONDS.get()) - 1, player.m_20094_());
    }

    // Active fire lowers the defense a chestplate gives the torso on a resolved hit to 65 %;
    // Fire Resistance cancels it.
    @Test
    void burningWeakensTheChestplateOnAResolvedHit() {
        StandInHost host = TestHost.world();
        ServerPlayer player = host.player();
        player.m_8061_(EquipmentSlot.MAINHAND, new ItemStack(Items.f_42383_));
        player.setYRot(-90.0F); // facing the zombie (+x), the look ray meets its torso
        player.setXRot(10.0F);
        // cold is the defense with no fire; burning must give exactly 0.65 of it (a cold 6.0 would
        // become 3.9), and fire resistance on a burning zombie must give cold back.
        double cold = torsoDefense(host, player, false, false);
        assertTrue(cold > 0.0D);
        assertEquals(cold * 0.65D, torsoDefense(host, player, true, false), 1.0E-9D);
        assertEquals(cold, torsoDefense(host, player, true, true), 1.0E-9D);
    }

    @Test
    void effectsLeftAlone() {
        StandInHost host = TestHost.world();
        ServerPlayer player = host.player();
        // An infinite poison is not turned into a dose.
        player.m_7292_(new MobEffectInstance(MobEffects.f_19614_, MobEffectInstance.INFINITE_DURATION, 2));
        host.tick(1);
        assertFalse(player.getPersistentData().m_128441_("ObviLinToxinDose"));
        assertTrue(player.m_21124_(MobEffects.f_19614_).m_267577_());
        // A wither already longer than the floor keeps its own duration.
        int longer = ticks(ObviLinConfig.WITHER_MINIMUM_DURATION_SECONDS.get()) + 100;
        player.m_7292_(new MobEffectInstance(MobEffects.f_19615_, longer, 0));
        assertEquals(longer, player.m_21124_(MobEffects.f_19615_).m_19557_());
    }

    // A fresh zombie wearing only an iron chestplate, hit once in the torso: the defense the hit carried.
    private static double torsoDefense(StandInHost host, ServerPlayer player, boolean burning, boolean resistant) {
        // Spawned fresh each call and discarded after the hit, so the armour, fire or resistance
        // of one call never reaches the next.
        LivingEntity zombie = (LivingEntity) host.spawn(new ResourceLocation("minecraft:zombie"), 1.5, 64, 0.5);
        zombie.m_8061_(EquipmentSlot.CHEST, new ItemStack(Items.f_42469_));
        host.tick(20);
        // Fire is set after the 20-tick wait, so the zombie is burning when the hit lands.
        if (burning) zombie.m_20254_(8);
        if (resistant) zombie.m_7292_(new MobEffectInstance(MobEffects.f_19607_, 200, 0));
        List<ObviLinDamageEvent> hits = new ArrayList<>();
        // The listener is never removed, so listeners from earlier calls stay on the shared bus;
        // the target check keeps each one to its own zombie.
        MinecraftForge.EVENT_BUS.addListener((ObviLinDamageEvent e) -> {
            if (e.getTarget() == zombie) hits.add(e);
        });
        player.attack(zombie);
        zombie.discard();
        // Fails unless the hit resolved to the torso, since only torso defense is compared; get(0)
        // throws if no event fired.
        assertEquals("TORSO", hits.get(0).getHitBodyPart());
        return hits.get(0).getDefense();
    }

    private static int ticks(double seconds) {
        // Rounds up so a fractional second never gives fewer ticks: 2.01 s is 40.2 ticks, which
        // becomes 41.
        return (int) Math.ceil(seconds * 20.0D);
    }
}
