package com.obvilin.compat;

import net.minecraftforge.fml.ModList;

/**
 * Central access point for third-party mod compatibility checks.
 */
public final class CompatManager {

    private CompatManager() {}

    /** Epic Fight. */
    public static boolean isEpicFightLoaded() {
        // Nothing is cached, so every call queries the mod list again. Each ID must match the
        // mod's declared ID exactly.
        return ModList.get().isLoaded("epicfight");
    }

    /** ParCool. */
    public static boolean isParCoolLoaded() {
        return ModList.get().isLoaded("parcool");
    }

    /** EpicParCool. */
    public static boolean isEpicParCoolLoaded() {
        return ModList.get().isLoaded("epicparcool");
    }

    /** Paraglider. */
    public static boolean isParagliderLoaded() {
        return ModList.get().isLoaded("paraglider");
    }

    /** EpicFight Paraglider Compat. */
    public static boolean isEpicFightParagliderCompatLoaded() {
        return ModList.get().isLoaded("epicfightparaglidercompat");
    }

    /** Better Combat. */
    public static boolean isBetterCombatLoaded() {
        return ModList.get().isLoaded("bettercombat");
    }

    /** Epic Knights (Magistu's Armory), checked under either of its mod IDs. */
    public static boolean isEpicKnightsLoaded() {
        // Either ID is enough, so this is true when at least one of the two is present.
        return ModList.get().isLoaded("magistuarmory") || ModList.get().isLoaded("epicknights");
    }

    /** Legendary Survival Overhaul. */
    public static boolean isLegendarySurvivalOverhaulLoaded() {
        return ModList.get().isLoaded("legendarysurvivaloverhaul");
    }

    /** Thirst Was Taken. */
    public static boolean isThirstWasTakenLoaded() {
        return ModList.get().isLoaded("thirst");
    }

    /** TacZ. */
    public static boolean isTaczLoaded() {
        return ModList.get().isLoaded("tacz");
    }

    /** Ragdoll Corpses. */
    public static boolean isRagdollCorpsesLoaded() {
        return ModList.get().isLoaded("ragdollcorpses");
    }

    // ── Tinker's Emergence & Devotion Integrations ───────────────────────────────────────────────────────────────────────────────────────────────────────────────

    /** Tinker's Devotion. */
    public static boolean isTinkersDevotionLoaded() {
        return ModList.get().isLoaded("tinkersdevotion");
    }

    /** Tinker's Emergence. */
    public static boolean isTinkersEmergenceLoaded() {
        // The ID used here is "tconstruct_emergence", which is not the same form as the other
        // names in this class.
        return ModList.get().isLoaded("tconstruct_emergence");
    }
}
