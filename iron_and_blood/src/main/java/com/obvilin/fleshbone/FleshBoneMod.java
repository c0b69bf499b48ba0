/*
 * Wires up the mod at startup. bootstrap registers two listeners on the given mod event bus, then
 * runs the bootstrap step of HitLocationResolvers, OptionalIntegrations, RecoveryFoodBridge and
 * EpicFightBodyCompat, in that order. The config listener only logs a warning, when this mod's
 * server config loads while the mod with id legendarysurvivaloverhaul is present and the warning
 * option is on.
 */
package com.obvilin.fleshbone;

import com.obvilin.fleshbone.config.FleshBoneServerConfig;
import com.obvilin.fleshbone.damage.HitLocationResolvers;
import com.obvilin.fleshbone.data.BodyCapabilities;
import com.obvilin.fleshbone.integration.OptionalIntegrations;
import com.obvilin.fleshbone.integration.epicfight.EpicFightBodyCompat;
import com.obvilin.fleshbone.recovery.RecoveryFoodBridge;
import com.mojang.logging.LogUtils;

import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.event.config.ModConfigEvent;

import org.slf4j.Logger;

public final class FleshBoneMod {
    public static final String MOD_ID = "iron_and_blood";
    public static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Set by the first bootstrap call and never reset, so later calls return at once and no
     * listener is registered twice.
     */
    private static boolean bootstrapped;

    private FleshBoneMod() {
    }

    public static void bootstrap(IEventBus modBus) {
        if (bootstrapped) {
            return;
        }
        bootstrapped = true;
        modBus.addListener(BodyCapabilities::register);
        modBus.addListener(FleshBoneMod::onConfigLoading);
        HitLocationResolvers.bootstrap();
        OptionalIntegrations.bootstrap();
        RecoveryFoodBridge.bootstrap();
        EpicFightBodyCompat.bootstrap();
    }

    private static void onConfigLoading(ModConfigEvent event) {
        // Comparing the spec by identity limits the warning to this mod's server config. Other
        // config events reaching the listener are ignored.
        if (event.getConfig().getSpec() == FleshBoneServerConfig.SPEC
                && ModList.get().isLoaded("legendarysurvivaloverhaul")
                && FleshBoneServerConfig.WARN_LSO_LOCALIZED_BODY_DAMAGE.get()) {
            LOGGER.warn("Legendary Survival Overhaul detected. Only one player anatomy system should be active."
                    + " Set Iron and Blood body_damage.enable_player_body_damage=false when LSO should own player limb health.");
        }
    }
}
