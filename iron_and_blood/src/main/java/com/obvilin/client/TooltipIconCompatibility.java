package com.obvilin.client;

import com.mojang.datafixers.util.Either;

import java.util.List;
import java.util.Set;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentContents;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.world.inventory.tooltip.TooltipComponent;
import net.minecraftforge.fml.ModList;

/**
 * Moves the icon glyph of this mod's own tooltip lines to the front when the icon_leading_tooltip
 * mod is loaded. Only lines with a known translation key and no Component arguments are changed.
 */
public final class TooltipIconCompatibility {
    static final String ICON_LEADING_TOOLTIP_MOD_ID = "icon_leading_tooltip";

    private static final Set<String> OWNED_KEYS = Set.of(
            "tooltip.iron_and_blood.body_damage",
            "tooltip.iron_and_blood.defense_damage",
            "tooltip.iron_and_blood.defense",
            "tooltip.iron_and_blood.bloodstain"
    );
    /**
     * Evaluated once at class load. If ModList.get() returns null then, relocation stays off for
     * the whole session.
     */
    private static final boolean ENABLED = isOptionalModLoaded();

    private TooltipIconCompatibility() {}

    private static boolean isOptionalModLoaded() {
        ModList modList = ModList.get();
        return modList != null && modList.isLoaded(ICON_LEADING_TOOLTIP_MOD_ID);
    }

    public static void relocateOwnedLines(List<Either<FormattedText, TooltipComponent>> elements) {
        if (!ENABLED || elements == null || elements.isEmpty()) return;

        for (int index = 0; index < elements.size(); index++) {
            Either<FormattedText, TooltipComponent> element = elements.get(index);
            FormattedText text = element.left().orElse(null);
            // Only Component text lines are considered; TooltipComponent entries and other
            // FormattedText are skipped.
            if (!(text instanceof Component component)) continue;
            Component relocated = relocateComponent(component, ENABLED);
            // An identity check: relocateComponent returns the same instance whenever nothing
            // changed.
            if (relocated != component) elements.set(index, Either.left(relocated));
        }
    }

    static Component relocateComponent(Component original, boolean optionalModLoaded) {
        if (!optionalModLoaded || !isSafeOwnedLine(original)) return original;
        // Works on the resolved text, so translated wording and any plain arguments are already
        // filled in.
        return relocateResolvedComponent(original, original.getString());
    }

    /** Reorders an already resolved line while preserving its style. */
    static Component relocateResolvedComponent(Component original, String resolvedText) {
        RelocatedText relocation = relocateText(resolvedText);
        if (relocation == null) return original;

        // Only the remainder keeps the original style. The icon and its following space are
        // unstyled literals.
        MutableComponent text = Component.m_237113_(relocation.remainder()).m_6270_(original.m_7383_());
        return Component.m_237119_()
                .m_7220_(Component.m_237113_(relocation.icon() + " "))
                .m_7220_(text);
    }

    /**
     * Requires a known translation key, no siblings and no Component-valued argument, so nested or
     * customized messages are left alone.
     */
    static boolean isSafeOwnedLine(Component component) {
        if (component == null || !component.m_7360_().isEmpty()) return false;
        ComponentContents contents = component.m_214077_();
        if (!(contents instanceof TranslatableContents translated)
                || !OWNED_KEYS.contains(translated.m_237508_())) {
            return false;
        }

        for (Object argument : translated.m_237523_()) {
            // A Component argument could carry its own styling or nesting, which flattening into
            // the remainder would lose.
            if (argument instanceof Component) return false;
        }
        return true;
    }

    static RelocatedText relocateText(String text) {
        if (text == null || text.isEmpty()) return null;
        int[] span = firstIconSpan(text);
        if (span[0] < 0) return null;

        // Only lines with visible text before the icon are changed; the icon span is cut out and
        // the remaining whitespace collapsed.
        String prefix = stripSectionCodes(text.substring(0, span[0]));
        // Nothing is moved when only whitespace or formatting comes before the icon, since it
        // already leads.
        if (prefix.trim().isEmpty()) return null;
        String icon = text.substring(span[0], span[1]);
        // Example: "Defense: " + glyph + " 5" becomes remainder "Defense: 5", which the caller
        // outputs as glyph, space, remainder.
        String remainder = stripSectionCodes(text.substring(0, span[0]) + text.substring(span[1]))
                .replaceAll("\\s+", " ")
                .trim();
        // A line holding only the icon is left unchanged.
        return remainder.isEmpty() ? null : new RelocatedText(icon, remainder);
    }

    /**
     * {@code int[2]} containing start (including leading formatting) and end char indexes of the
     * first icon, or {@code {-1, -1}} if there is none.
     */
    private static int[] firstIconSpan(String text) {
        int formattingStart = -1;
        for (int index = 0; index < text.length(); ) {
            int codePoint = text.codePointAt(index);
            int length = Character.charCount(codePoint);
            if (codePoint == '\u00a7') {
                // Only the first code in a run is remembered, so every code directly before the
                // icon moves with it.
                if (formattingStart < 0) formattingStart = index;
                index = skipSectionCode(text, index);
                continue;
            }
            if (isIconGlyph(codePoint)) {
                return new int[] { formattingStart >= 0 ? formattingStart : index, index + length };
            }
            // Keep any formatting before an intervening text character bound to that text.
            formattingStart = -1;
            index += length;
        }
        return new int[] { -1, -1 };
    }

    private static int skipSectionCode(String text, int index) {
        // A trailing lone section sign is skipped by itself.
        if (index + 1 >= text.length()) return index + 1;
        char format = text.charAt(index + 1);
        int next = index + 2;
        // Every other format code is two chars long.
        if (format != 'x' && format != 'X') return next;
        // Hex formatting is "§x" followed by six "§digit" pairs.
        for (int digit = 0; digit < 6 && next + 1 < text.length()
                && text.charAt(next) == '\u00a7'; digit++, next += 2) {
            // Consume the payload instead of treating each hex digit as a normal glyph.
        }
        return next;
    }

    private static boolean isIconGlyph(int codePoint) {
        // Accepts the three Private Use Areas plus three further blocks. Any other code point
        // counts as ordinary text.
        return (codePoint >= 0xE000 && codePoint <= 0xF8FF)
                || (codePoint >= 0xF900 && codePoint <= 0xFAFF)
                || (codePoint >= 0x1CD00 && codePoint <= 0x1CDFF)
                || (codePoint >= 0x1FB00 && codePoint <= 0x1FBFF)
                || (codePoint >= 0xF0000 && codePoint <= 0xFFFFD)
                || (codePoint >= 0x100000 && codePoint <= 0x10FFFD);
    }

    private static String stripSectionCodes(String text) {
        StringBuilder clean = new StringBuilder(text.length());
        for (int index = 0; index < text.length(); ) {
            int codePoint = text.codePointAt(index);
            if (codePoint == '\u00a7') {
                // Hex codes are removed together with their whole payload.
                index = skipSectionCode(text, index);
                continue;
            }
            clean.appendCodePoint(codePoint);
            index += Character.charCount(codePoint);
        }
        return clean.toString();
    }

    record RelocatedText(String icon, String remainder) {}
}
