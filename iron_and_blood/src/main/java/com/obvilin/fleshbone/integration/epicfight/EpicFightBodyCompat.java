/*
 * Lets Epic Fight code ask whether an entity patch's combat behaviour should be blocked, answering
 * true when the patch's wrapped living entity is downed according to BodyDownedManager. bootstrap
 * must run first: it reflectively locates the 'original' field on Epic Fight's EntityPatch class
 * once. If that lookup fails, the field stays null and every query returns false.
 */
package com.obvilin.fleshbone.integration.epicfight;

import com.obvilin.fleshbone.anatomy.BodyDownedManager;
import com.obvilin.fleshbone.data.BodyCapabilities;
import com.obvilin.fleshbone.data.IBodyData;
import com.mojang.logging.LogUtils;

import java.lang.reflect.Field;

import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.fml.ModList;

import org.slf4j.Logger;

public final class EpicFightBodyCompat {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Set before the lookup, so a failed bootstrap is not attempted again.
     */
    private static boolean initialized;
    private static Field patchOriginal;

    private EpicFightBodyCompat() {
    }

    public static void bootstrap() {
        if (initialized || !ModList.get().isLoaded("epicfight")) return;
        initialized = true;
        try {
            Class<?> entityPatch = Class.forName("yesman.epicfight.world.capabilities.entitypatch.EntityPatch");
            patchOriginal = accessibleField(entityPatch, "original");
        } catch (ReflectiveOperationException | LinkageError exception) {
            clear();
            LOGGER.warn("Could not initialize Epic Fight body compatibility", exception);
        }
    }

    /**
     * Returns false for a null patch, a non-living original, an entity without body capability
     * data, or any access failure, so callers keep their normal behaviour.
     */
    public static boolean shouldBlockCombatBehavior(Object entityPatch) {
        if (entityPatch == null || patchOriginal == null) return false;
        try {
            Object original = patchOriginal.get(entityPatch);
            if (!(original instanceof LivingEntity entity)) return false;
            return BodyCapabilities.get(entity)
                    .map((IBodyData data) -> BodyDownedManager.isDowned(entity, data))
                    .orElse(false);
        } catch (IllegalAccessException | RuntimeException exception) {
            return false;
        }
    }

    /**
     * Searches the class and then each superclass, because getDeclaredField does not see inherited
     * fields; the first match is made accessible and returned.
     */
    private static Field accessibleField(Class<?> owner, String name) throws NoSuchFieldException {
        for (Class<?> type = owner; type != null; type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException ignored) {
                // Try the superclass next.
            }
        }
        throw new NoSuchFieldException(owner.getName() + "#" + name);
    }

    private static void clear() {
        patchOriginal = null;
    }
}
