/*
 * Single startup hook for optional integrations: it registers a new body-damage bridge instance on
 * the Forge event bus, then runs the ParCool bootstrap.
 */
package com.obvilin.fleshbone.integration;

import com.obvilin.fleshbone.integration.iab.ObviLinBodyDamageBridge;

import net.minecraftforge.common.MinecraftForge;

public final class OptionalIntegrations {
    private OptionalIntegrations() {
    }

    public static void bootstrap() {
        MinecraftForge.EVENT_BUS.register(new ObviLinBodyDamageBridge());
        ParCoolFastRunCompat.bootstrap();
    }
}
