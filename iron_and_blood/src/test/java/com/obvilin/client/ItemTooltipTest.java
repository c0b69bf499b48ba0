/*
 * Checks the tooltip of the sword item on a joined client. The tooltip is flattened to plain
 * strings and must list the name key, a blank line, the main-hand header, and the two damage lines
 * that replace the attribute lines. The expected values come from WeaponStatsResolver.
 */
package com.obvilin.client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Locale;

import com.mojang.datafixers.util.Either;
import com.obvilin.TestHost;
import com.obvilin.combat.WeaponStats;
import com.obvilin.combat.WeaponStatsResolver;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.world.inventory.tooltip.TooltipComponent;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;

class ItemTooltipTest {

    // The hovered iron sword's attribute lines give way to Body Damage and Defense Damage.
    @Test
    void ironSwordTooltipShowsBodyAndDefenseDamage() {
        TestHost.world().joinClient();

        List<String> lines = text(Screen.standInItemTooltip(new ItemStack(Items.f_42383_)));

        WeaponStats stats = WeaponStatsResolver.resolve(new ItemStack(Items.f_42383_), 1.0F);
        // Locale.ROOT keeps the decimal separator a dot whatever the default locale is, so the
        // expected strings can match the tooltip's two-decimal values.
        assertEquals(List.of("item.minecraft.iron_sword", "", "When in Main Hand:",
                String.format(Locale.ROOT, "Body Damage: %.2f", stats.bodyDamage()),
                String.format(Locale.ROOT, "Defense Damage: %.2f", stats.defenseDamage())), lines);
    }

    private static List<String> text(List<Either<FormattedText, TooltipComponent>> elements) {
        // Text entries become their string and any non-text component becomes "<icon>", so an
        // image in the tooltip still counts as a line and shifts the comparison.
        return elements.stream().map(e -> e.left().map(FormattedText::getString).orElse("<icon>")).toList();
    }
}
