/*
 * Runs the /obvilin inspect and /obvilin debug size commands through the host's command
 * dispatcher. Each output line is compared with values recomputed by WeaponStatsResolver,
 * DefenseResolver, MaterialProfile and DurabilityUtil, so the expected text follows the stat code
 * instead of fixed numbers. run turns every reply into one string with a "+ " prefix for success
 * or "- " for failure. The tests pick replies by index, so the order of the command's output lines
 * is part of what they check. Each test builds its own world, equips or spawns what it needs, and
 * runs command lines at a chosen permission level.
 */
package com.obvilin.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import com.obvilin.TestHost;
import com.obvilin.combat.DefenseResolver;
import com.obvilin.combat.DurabilityUtil;
import com.obvilin.combat.MaterialProfile;
import com.obvilin.combat.WeaponStats;
import com.obvilin.combat.WeaponStatsResolver;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;

import standin.StandInHost;

/** /obvilin inspect and /obvilin debug size, typed as the player (permission 4) or the console. */
class ObviLinCommandsTest {

    /**
     * The prefix keeps a success and a failure with the same text distinguishable in equality
     * checks. A null source runs the line without a player, which the refusal checks depend on.
     */
    static List<String> run(StandInHost host, String line, Entity source, int permission) {
        List<String> out = new ArrayList<>();
        host.command(line, source, permission, (text, success) -> out.add((success ? "+ " : "- ") + text.getString()));
        return out;
    }

    /**
     * Locale.ROOT keeps the decimal separator a dot under any JVM locale, to match the two-decimal
     * numbers the command prints.
     */
    private static String fmt(double value) {
        return String.format(Locale.ROOT, "%.2f", value);
    }

    @Test
    void inspectHandListsTheResolvedSwordStats() {
        StandInHost host = TestHost.world();
        // The command reports this stack as minecraft:iron_sword.
        ItemStack sword = new ItemStack(Items.f_42383_);
        host.player().m_8061_(EquipmentSlot.MAINHAND, sword);

        List<String> out = run(host, "/obvilin inspect hand", host.player(), 4);

        // Resolved with factor 1.0F, so the expected values are the unscaled ones.
        WeaponStats stats = WeaponStatsResolver.resolve(sword, 1.0F);
        assertEquals("+ Hand: minecraft:iron_sword", out.get(1));
        assertEquals("+   category=" + stats.category() + ", material=" + MaterialProfile.resolve(sword), out.get(3));
        // Only the prefix is checked. Condition is shown as a whole percent, rounded from the 0 to
        // 1 value.
        assertTrue(out.get(5).startsWith("+   condition=" + Math.round(DurabilityUtil.condition(sword) * 100) + "%"), out.get(5));
        // With nothing modifying the sword, BD and DD are each expected to equal their own base,
        // so each formatted number appears twice.
        assertEquals("+   BD=" + fmt(stats.bodyDamage()) + " (" + fmt(stats.bodyDamage()) + " base), DD=" + fmt(stats.defenseDamage())
                + " (" + fmt(stats.defenseDamage()) + " base), bleeding=" + stats.bleedingCapable(), out.get(6));
    }

    @Test
    void inspectArmorListsEachSlotAndTheTotal() {
        StandInHost host = TestHost.world();
        ServerPlayer player = host.player();
        ItemStack helmet = new ItemStack(Items.f_42468_);
        ItemStack chest = new ItemStack(Items.f_42469_);
        player.m_8061_(EquipmentSlot.HEAD, helmet);
        player.m_8061_(EquipmentSlot.CHEST, chest);

        // Runs at permission 0, which the refusal test shows is enough for inspect hand as well.
        List<String> out = run(host, "/obvilin inspect armor", player, 0);

        // Each equipped slot takes four lines: headers at out.get(1) and out.get(5), defense on
        // the fourth line of each block, and the armour total right after the last slot at
        // out.get(9).
        assertEquals("+ Head: minecraft:iron_helmet", out.get(1));
        // The trailing space stops a longer number that starts with the same digits from matching.
        assertTrue(out.get(4).contains("defense=" + fmt(DefenseResolver.resolveItemDefense(helmet, EquipmentSlot.HEAD)) + " "), out.get(4));
        assertEquals("+ Chest: minecraft:iron_chestplate", out.get(5));
        assertTrue(out.get(8).contains("defense=" + fmt(DefenseResolver.resolveItemDefense(chest, EquipmentSlot.CHEST)) + " "), out.get(8));
        assertEquals("+ Armor total: defense=" + fmt(DefenseResolver.resolveBaseDefense(player)) + ", floor_base="
                + fmt(DefenseResolver.resolveDefenseFloorBase(player)), out.get(9));
    }

    @Test
    void inspectEntityAnswersForTheNearestZombie() {
        StandInHost host = TestHost.world();
        // Two zombies at different x positions. sort=nearest with limit=1 narrows the selector to
        // a single target for the command.
        host.spawn(new ResourceLocation("minecraft:zombie"), 8.5, 64, 0.5);
        host.spawn(new ResourceLocation("minecraft:zombie"), 3.5, 64, 0.5);

        List<String> out = run(host, "/obvilin inspect entity @e[type=minecraft:zombie,limit=1,sort=nearest]", host.player(), 0);

        assertEquals("+ Entity id: minecraft:zombie", out.get(1));
        // Only the label of the direct-contact line is checked.
        assertTrue(out.get(2).startsWith("+ Direct-contact standard: "), out.get(2));
        assertEquals("+ Hand: empty", out.get(3));
        assertEquals("+ Armor: empty", out.get(4));
    }

    @Test
    void debugSizeWithoutTheSizeVariantModAnswersItsFailure() {
        StandInHost host = TestHost.world();
        host.spawn(new ResourceLocation("minecraft:zombie"), 3.5, 64, 0.5);

        // Permission 2 is enough for debug size. Without the size-variant mod, the whole output is
        // this one failure line.
        List<String> out = run(host, "/obvilin debug size @e[type=minecraft:zombie,limit=1] 2", host.player(), 2);

        assertEquals(List.of("- Worthy Adversaries is required, or this entity cannot use size variants."), out);
    }

    @Test
    void refusalsAndParserErrors() {
        StandInHost host = TestHost.world();
        ServerPlayer player = host.player();
        // The item entity supplies a non-living target for both subcommands that need a living
        // one.
        host.spawn(new ResourceLocation("minecraft:item"), 3.5, 64, 0.5);
        host.spawn(new ResourceLocation("minecraft:zombie"), 3.5, 64, 0.5);

        // With a null source, inspect hand and bare inspect each fail with their own message, even
        // at permission 4.
        assertEquals(List.of("- Iron and Blood hand inspect requires a player."), run(host, "/obvilin inspect hand", null, 4));
        assertEquals(List.of("- Iron and Blood inspect requires a player."), run(host, "/obvilin inspect", null, 4));
        // With nothing held, inspect hand answers a title line and "Hand: empty", both marked as
        // successes.
        assertEquals(List.of("+ Iron and Blood Hand", "+ Hand: empty"), run(host, "/obvilin inspect hand", player, 0));
        assertEquals(List.of("- Target is not a living entity."), run(host, "/obvilin inspect entity @e[type=minecraft:item,limit=1]", player, 0));
        assertEquals(List.of("- Target is not a living entity."), run(host, "/obvilin debug size @e[type=minecraft:item,limit=1] 2", player, 2));

        // 9 is above the argument's bound of 8.0, so Brigadier rejects it during parsing, before
        // the command body runs.
        List<String> tooBig = run(host, "/obvilin debug size @e[type=minecraft:zombie,limit=1] 9", player, 2);
        assertTrue(tooBig.get(0).startsWith("- Double must not be more than 8.0, found 9.0"), tooBig.get(0));
        // At permission 1 the same command fails on its @s argument.
        assertTrue(run(host, "/obvilin debug size @s 2", player, 1).get(0).startsWith("- Incorrect argument for command"));
        // debug on its own is incomplete, so the dispatcher reports that and runs nothing.
        List<String> incomplete = run(host, "/obvilin debug", player, 2);
        assertTrue(incomplete.get(0).startsWith("- Unknown or incomplete command"), incomplete.toString());
    }
}
