/*
 * Caps the trail and wall quads the client spends per rendered frame. Both counters reset at the
 * start of each render tick.
 */
package com.obvilin.client;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "iron_and_blood", value = Dist.CLIENT)
public final class BloodDetailBudget {
    private static final int TRAIL_QUADS = 2048;
    private static final int WALL_QUADS = 2048;
    private static int trails;
    private static int walls;
    private BloodDetailBudget() {}
    @SubscribeEvent public static void beginFrame(TickEvent.RenderTickEvent e) {
        if (e.phase == TickEvent.Phase.START) { trails = 0; walls = 0; }
    }
    public static boolean hasTrails() { return trails < TRAIL_QUADS; }
    public static boolean trail() {
        if (!hasTrails()) return false;
        trails++;
        return true;
    }
    /**
     * Refused requests still count, so walls can pass WALL_QUADS until the next reset.
     */
    public static boolean wall() { return walls++ < WALL_QUADS; }
    public static int walls(int requested) {
        // Grants what remains, never a negative amount: with 2000 used and 100 requested, 48 are
        // granted.
        int amount = Math.min(Math.max(0, requested), Math.max(0, WALL_QUADS - walls));
        walls += amount;
        return amount;
    }
}
