// Stand-in for the host (Minecraft/Forge), not the game: written from the mod's calls.
package net.minecraft.world.item.alchemy;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.chat.Component;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.item.ItemStack;

/** No potion registry in the stand-in: stacks carry no potion effects. */
public class PotionUtils {
    /** getMobEffects(stack) */
    public static List<MobEffectInstance> m_43547_(ItemStack stack) {
        return new ArrayList<>();
    }

    /** addPotionTooltip(effects, lines, durationFactor) */
    public static void m_257410_(List<MobEffectInstance> effects, List<Component> lines, float durationFactor) {
        if (effects.isEmpty()) {
            lines.add(Component.m_237115_("effect.none"));
            return;
        }
        for (MobEffectInstance effect : effects) {
            int ticks = effect.m_267577_() ? -1 : (int) (effect.m_19557_() * durationFactor);
            lines.add(Component.m_237113_(effect.m_19544_() + " " + (effect.m_19564_() + 1)
                    + (ticks < 0 ? "" : " (" + ticks / 20 + "s)")));
        }
    }
}
