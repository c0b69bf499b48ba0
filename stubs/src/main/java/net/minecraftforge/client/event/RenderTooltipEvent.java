// Stand-in for the host (Minecraft/Forge), not the game: written from the mod's calls.
package net.minecraftforge.client.event;

import com.mojang.datafixers.util.Either;
import java.util.List;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.world.inventory.tooltip.TooltipComponent;
import net.minecraftforge.eventbus.api.Event;

public abstract class RenderTooltipEvent extends Event {
    protected RenderTooltipEvent() {
    }

    /** Posted while a tooltip's elements are collected; the list is live and listeners edit it. */
    public static class GatherComponents extends Event {
        private final List<Either<FormattedText, TooltipComponent>> tooltipElements;

        public GatherComponents(List<Either<FormattedText, TooltipComponent>> tooltipElements) {
            this.tooltipElements = tooltipElements;
        }

        public boolean isCancelable() { return true; }

        public List<Either<FormattedText, TooltipComponent>> getTooltipElements() { return tooltipElements; }
    }
}
