// Stand-in for the optional size-variant mod's API, not that mod: written from this mod's reflective calls.
package com.obvilin.foesfortune.api;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraftforge.fml.ModList;

/** A size scale per mob (1.0 until forced); a variant's body and defense damage scale with its size.
 *  Players have no size variants. */
public final class FoesFortuneApi {
    public static final String MOD_ID = "foes_and_fortune";
    private static final Map<LivingEntity, Double> SCALES = new WeakHashMap<>();

    private FoesFortuneApi() {
    }

    public static synchronized void install() {
        ModList.get().addLoadedMod(MOD_ID);
    }

    public static synchronized void uninstall() {
        SCALES.clear();
        ModList.get().standInRemoveLoadedMod(MOD_ID);
    }

    public static synchronized double bodyDamageMultiplier(LivingEntity entity) {
        return SCALES.getOrDefault(entity, 1.0D);
    }

    public static synchronized double defenseDamageMultiplier(LivingEntity entity) {
        return SCALES.getOrDefault(entity, 1.0D);
    }

    /** Records the scale for a mob; false for an entity without size variants. */
    public static synchronized boolean forceSizeScale(LivingEntity entity, double scale) {
        if (!(entity instanceof Mob)) return false;
        SCALES.put(entity, scale);
        return true;
    }
}
