// Stand-in for the optional stamina mod's API, not that mod: written from this mod's reflective calls.
package com.obvilin.endurance.api;

import java.util.Map;
import java.util.WeakHashMap;

import com.obvilin.endurance.physiology.EnduranceFoodExhaustionGuard;

import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.fml.ModList;

/** Stamina per living entity: full (100 of 100) when first asked; spending it all breaks the entity.
 *  Both quality factors follow the stamina left: 1.0 when full, down to 0.5 when empty. */
public final class EnduranceApi {
    public static final String MOD_ID = "endurance_and_stamina";
    private static final double DEFAULT_MAX = 100.0D;
    private static final Map<LivingEntity, Pool> POOLS = new WeakHashMap<>();
    private static boolean installed;

    private EnduranceApi() {
    }

    private static final class Pool {
        double stamina = DEFAULT_MAX;
        double max = DEFAULT_MAX;
        boolean broken;
    }

    /** Stand-in: the mod is in the mod list from now on. */
    public static synchronized void install() {
        installed = true;
        ModList.get().addLoadedMod(MOD_ID);
    }

    /** Stand-in: the mod leaves the mod list and forgets every entity. */
    public static synchronized void uninstall() {
        installed = false;
        POOLS.clear();
        EnduranceFoodExhaustionGuard.standInClear();
        ModList.get().standInRemoveLoadedMod(MOD_ID);
    }

    /** Stand-in: sets an entity's stamina (clamped to 0..max); none left breaks it. */
    public static synchronized void standInSetStamina(LivingEntity entity, double stamina) {
        Pool pool = pool(entity);
        pool.stamina = Math.max(0.0D, Math.min(pool.max, stamina));
        pool.broken = pool.stamina <= 0.0D;
    }

    // An entity the mod is not running for has no stamina.
    private static Pool pool(LivingEntity entity) {
        return installed ? POOLS.computeIfAbsent(entity, e -> new Pool()) : null;
    }

    public static synchronized double stamina(LivingEntity entity) {
        Pool pool = pool(entity);
        return pool == null ? 0.0D : pool.stamina;
    }

    public static synchronized double maxStamina(LivingEntity entity) {
        Pool pool = pool(entity);
        return pool == null ? 0.0D : pool.max;
    }

    public static synchronized boolean isBroken(LivingEntity entity) {
        Pool pool = pool(entity);
        return pool != null && pool.broken;
    }

    public static synchronized double bodyDamageQuality(LivingEntity entity) {
        return quality(entity);
    }

    public static synchronized double defenseDamageQuality(LivingEntity entity) {
        return quality(entity);
    }

    private static double quality(LivingEntity entity) {
        Pool pool = pool(entity);
        return pool == null ? 1.0D : 0.5D + 0.5D * pool.stamina / pool.max;
    }

    /** Spends the amount when that much is left; a broken entity can spend nothing. */
    public static synchronized boolean tryConsume(LivingEntity entity, double amount, int recoveryDelayTicks) {
        Pool pool = pool(entity);
        if (pool == null || pool.broken || pool.stamina < amount) return false;
        pool.stamina -= amount;
        pool.broken = pool.stamina <= 0.0D;
        return true;
    }
}
