/*
 * Exercises the mod's damage pipeline on real hits delivered by StandInHost. Each test spawns
 * mobs, equips items, and swings or applies damage, then reads back what the mod resolved. Static
 * listeners registered once by listen() gather the results: RESOLVED keeps each ObviLinDamageEvent
 * and FINAL keeps each LivingDamageEvent amount. These lists are static and shared with
 * CombatRulesTest, so each test's setup clears them. The otherMod flag lets one test switch on
 * listeners that rewrite the hit location and the HP damage.
 */
package com.obvilin.combat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import com.obvilin.TestHost;
import com.obvilin.api.ObviLinDamageEvent;
import com.obvilin.api.ObviLinHitLocationQueryEvent;
import com.obvilin.network.ObviLinNetwork;
import com.obvilin.network.StopAttackSoundPacket;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.StandInHost;

/** Hits resolved by the mod as the host delivers them. */
class CombatJobsTest {
    /** What the mod resolved (ObviLinDamageEvent) and the amount the damage event ended with. */
    static final List<ObviLinDamageEvent> RESOLVED = new ArrayList<>();
    /**
     * Amounts are stored in posting order, so index 0 is a test's first damage event and the last
     * index is the most recent.
     */
    static final List<Float> FINAL = new ArrayList<>();
    static boolean otherMod;

    /**
     * Stops listen() from registering the listeners twice when it is called from several setups or
     * classes; doubled listeners would record each event twice.
     */
    static boolean listening;

    /** Registered after the mod's own listeners, so at LOW the amount is the one the mod wrote. */
    static void listen() {
        if (listening) return;
        listening = true;
        MinecraftForge.EVENT_BUS.addListener(EventPriority.LOWEST, false, ObviLinDamageEvent.class, RESOLVED::add);
        // The second argument is true, so cancelled damage events are recorded too. An empty FINAL
        // therefore means no damage event was posted at all.
        MinecraftForge.EVENT_BUS.addListener(EventPriority.LOW, true, LivingDamageEvent.class, e -> FINAL.add(e.getAmount()));
        // Another mod's listeners, switched on by the test that needs them.
        MinecraftForge.EVENT_BUS.addListener(EventPriority.NORMAL, false, ObviLinHitLocationQueryEvent.class, e -> {
            // The flag is read when the event fires, so these listeners stay registered but do
            // nothing unless a test sets the flag; that test must reset it in finally.
            if (otherMod) e.setHitBodyPart("LEFT_ARM");
        });
        MinecraftForge.EVENT_BUS.addListener(EventPriority.NORMAL, false, ObviLinDamageEvent.class, e -> {
            if (otherMod) e.setHpDamage(1.0);
        });
    }

    StandInHost host;
    ServerPlayer player;

    @BeforeEach
    void world() {
        host = TestHost.world();
        player = host.player();
        listen();
        // Clearing here removes whatever earlier tests, in this class or in CombatRulesTest, left
        // in the shared static lists.
        RESOLVED.clear();
        FINAL.clear();
    }

    Mob spawn(String id, double x, double z) {
        return (Mob) host.spawn(new ResourceLocation(id), x, 64, z);
    }

    void hold(Item item) {
        player.m_8061_(EquipmentSlot.MAINHAND, new ItemStack(item));
        host.tick(20); // full attack strength
    }

    static void wear(LivingEntity entity, Item head, Item chest, Item legs, Item feet) {
        entity.m_8061_(EquipmentSlot.HEAD, new ItemStack(head));
        entity.m_8061_(EquipmentSlot.CHEST, new ItemStack(chest));
        entity.m_8061_(EquipmentSlot.LEGS, new ItemStack(legs));
        entity.m_8061_(EquipmentSlot.FEET, new ItemStack(feet));
    }

    ObviLinDamageEvent last() {
        // Throws IndexOutOfBoundsException when no hit was resolved, which fails the calling test.
        return RESOLVED.get(RESOLVED.size() - 1);
    }

    @Test
    void playerSwordHitBecomesLocalizedDamage() {
        Mob zombie = spawn("minecraft:zombie", 0.5, 2.5);
        hold(Items.f_42383_);
        player.attack(zombie);
        ObviLinDamageEvent hit = last();
        assertEquals(WeaponCategory.SWORD, hit.getWeaponCategory());
        assertEquals(player, hit.getAttacker());
        // The amount the damage event ended with equals the resolved HP damage, showing that the
        // mod's value reaches the event unchanged.
        assertEquals((float) hit.getHpDamage(), FINAL.get(FINAL.size() - 1));
    }

    @Test
    void armourStoppedMobHitIsCancelledWithoutKnockback() {
        Mob zombie = spawn("minecraft:zombie", 0.5, 1.5);
        wear(player, Items.f_42480_, Items.f_42481_, Items.f_42482_, Items.f_42483_);
        host.tick(1);
        // With the full armour set worn, the zombie's attack reports failure and the player keeps
        // 20 health. No damage event is posted, and the player's motion stays at zero, so no
        // knockback was applied.
        assertFalse(zombie.m_7327_(player));
        assertEquals(20.0F, player.m_21223_());
        assertEquals(ArmorResponse.HARD, last().getArmorResponse());
        assertEquals(0.0, last().getHpDamage());
        assertTrue(FINAL.isEmpty());
        assertEquals(0.0, player.m_20184_().m_82553_());
    }

    @Test
    void fallingSwingIsNoVanillaCritButAFallingAttack() {
        hold(Items.f_42383_);
        player.attack(spawn("minecraft:zombie", 0.5, 2.5));
        ObviLinDamageEvent standing = last();
        hold(Items.f_42383_);
        player.setOnGround(false);
        // Before the second swing, the player is taken off the ground and given a fall value of
        // 1.5. The swing lands on a fresh zombie, so it does not hit the first target again.
        player.f_19789_ = 1.5F;
        player.attack(spawn("minecraft:zombie", 2.5, 0.5));
        // Compared with the standing hit, body damage is 1.20 times and defense damage 1.25 times
        // higher; for example, a standing body damage of 5.0 would become 6.0.
        assertEquals(1.20, last().getBodyDamage() / standing.getBodyDamage(), 1e-9);
        assertEquals(1.25, last().getDefenseDamage() / standing.getDefenseDamage(), 1e-9);
        assertEquals(standing.getOriginalDamage(), last().getOriginalDamage()); // no vanilla x1.5
    }

    @Test
    void swordHitIsNotPushedAndAStoppedSwingIsMuted() {
        Mob bare = spawn("minecraft:pig", 0.5, 2.5);
        Mob plated = spawn("minecraft:zombie", 2.5, 0.5);
        Mob other = spawn("minecraft:zombie", -1.5, 0.5);
        wear(plated, Items.f_42480_, Items.f_42481_, Items.f_42482_, Items.f_42483_);
        hold(Items.f_42386_);
        player.attack(other);
        // A motion length above zero after the axe hit is the baseline that makes the zero motion
        // after the sword hit meaningful.
        assertTrue(other.m_20184_().m_82553_() > 0.0); // an axe pushes
        hold(Items.f_42383_);
        // Keeping the aim off the head puts the hit on the body, so the unarmoured pig drops below
        // its full health.
        player.setXRot(30.0F); // aims at the body, away from the head
        player.attack(bare);
        assertTrue(bare.m_21223_() < 10.0F);
        assertEquals(0.0, bare.m_20184_().m_82553_());
        // The count of sent messages is taken before the hit, so only messages from this attack
        // are searched for the StopAttackSoundPacket.
        int sent = ObviLinNetwork.CHANNEL.sentToClients().size();
        player.attack(plated);
        assertEquals(20.0F, plated.m_21223_());
        assertTrue(ObviLinNetwork.CHANNEL.sentToClients().subList(sent, ObviLinNetwork.CHANNEL.sentToClients().size()).stream()
                .anyMatch(d -> d.player() == player && d.message() instanceof StopAttackSoundPacket p && p.attackerEntityId() == player.m_19879_()));
        // Events are cleared so that only the sounds of the two weak swings below are counted. The
        // first swing is muted in the window, so exactly one no-damage sound, from the swing three
        // ticks later, is heard.
        host.level.standInClearEvents();
        player.attack(bare); // a weak swing in the pig's hurt cooldown: the no-damage sound, muted in the window
        host.tick(3);
        player.attack(bare);
        assertEquals(1, host.level.standInEvents().stream().filter(e -> e.startsWith("sound minecraft:entity.player.attack.nodamage players")).count());
    }

    @Test
    void strengthBecomesAMultiplierAndLosesItsModifier() {
        Mob plain = spawn("minecraft:iron_golem", 0.5, 2.5);
        Mob strong = spawn("minecraft:iron_golem", 2.5, 0.5);
        hold(Items.f_42383_);
        player.attack(plain);
        double base = last().getBodyDamage();
        player.m_7292_(new MobEffectInstance(MobEffects.f_19600_, 600, 1));
        hold(Items.f_42383_);
        // With the effect at amplifier 1, the attribute still reads 6.0, so the effect leaves no
        // modifier on it. Its strength shows only in the body damage, which is 1.4 times the plain
        // hit.
        assertEquals(6.0, player.m_21133_(Attributes.f_22281_), 1e-9);
        player.attack(strong);
        assertEquals(1.4, last().getBodyDamage() / base, 1e-9);
    }

    @Test
    void crossbowBoltCarriesTheLauncherStats() {
        Mob zombie = spawn("minecraft:zombie", 0.5, 4.5);
        player.m_8061_(EquipmentSlot.MAINHAND, new ItemStack(Items.f_42717_));
        // The ammo item is placed in inventory slot 5, not in the hand, so the launcher has to
        // take it from the inventory.
        player.m_150109_().f_35974_.set(5, new ItemStack(Items.f_42412_));
        player.m_21120_(InteractionHand.MAIN_HAND).m_41682_(host.level, player, InteractionHand.MAIN_HAND);
        // The item is used, held for 26 ticks, released, then used again; the 5 further ticks let
        // the shot reach the zombie so that a hit event exists.
        host.tick(26);
        player.releaseUsingItem();
        player.m_21120_(InteractionHand.MAIN_HAND).m_41682_(host.level, player, InteractionHand.MAIN_HAND);
        host.tick(5);
        ObviLinDamageEvent hit = last();
        assertEquals(WeaponCategory.CROSSBOW, hit.getWeaponCategory());
        // The damage source is the projectile's "arrow", yet the category and the attacker come
        // from the launcher and the player using it.
        assertEquals("arrow", hit.getDamageSource().getMsgId());
        assertEquals(player, hit.getAttacker());
    }

    @Test
    void lavaGetsTheStandardizedDamage() {
        Mob zombie = spawn("minecraft:zombie", 0.5, 2.5);
        zombie.m_6469_(host.level.m_269111_().lava(), 4.0F);
        // A lava damage of 4.0 is rewritten to 3.936, and the zombie's health falls from 20 by
        // exactly that amount, so nothing changes the amount afterwards.
        assertEquals(3.936F, FINAL.get(0), 1e-4);
        assertEquals(20.0F - FINAL.get(0), zombie.m_21223_(), 1e-4);
    }

    @Test
    void spawnedMobMaxHealthIsCurved() {
        Mob golem = spawn("minecraft:iron_golem", 4.5, 4.5);
        // The expected value follows 20 × (x / 20)^0.65. With 100, that is 20 × 5^0.65 ≈ 56.93.
        // After the attribute is set to 40 and 40 ticks pass, it is 20 × 2^0.65 ≈ 31.38.
        double curved = 20.0 * Math.pow(100.0 / 20.0, 0.65);
        assertEquals(curved, golem.m_21233_(), 1e-4);
        // Current health equals the curved maximum, so the mob starts at full curved health.
        assertEquals(golem.m_21233_(), golem.m_21223_());
        golem.m_21051_(Attributes.f_22276_).m_22100_(40.0);
        // The 40 ticks give the mod time to apply the curve to the changed base before the maximum
        // is checked.
        host.tick(40);
        assertEquals(20.0 * Math.pow(40.0 / 20.0, 0.65), golem.m_21233_(), 1e-4);
    }

    @Test
    void listenerChangesHpDamageAndHitLocation() {
        Mob zombie = spawn("minecraft:zombie", 0.5, 2.5);
        hold(Items.f_42383_);
        otherMod = true;
        try {
            player.attack(zombie);
        } finally {
            // The flag is reset in finally so that a failed attack cannot leave the rewriting
            // listeners active for later tests.
            otherMod = false;
        }
        assertEquals("LEFT_ARM", last().getHitBodyPart());
        // The other listener's 1.0 HP damage reaches the damage event, and the zombie drops from
        // 20 to 19.
        assertEquals(1.0F, FINAL.get(FINAL.size() - 1));
        assertEquals(19.0F, zombie.m_21223_());
    }
}
