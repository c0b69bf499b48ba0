package com.obvilin.api;

import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.eventbus.api.Event;

/**
 * Posted for each batch of bleeding damage, before the health loss is attempted. It is
 * informational: the class declares no cancel support, and the amount is fixed at construction.
 */
public final class ObviLinBleedingPulseEvent extends Event {
    private final LivingEntity target;
    private final double amount;

    public ObviLinBleedingPulseEvent(LivingEntity target, double amount) {
        this.target = target;
        this.amount = amount;
    }

    public LivingEntity getTarget() {
        return target;
    }

    /**
     * The HP this pulse is about to remove, whether or not the loss is then applied.
     */
    public double getAmount() {
        return amount;
    }
}
