/*
 * Decides which living entities take part in localized body damage and in humanoid-only effects.
 * eligible checks the master damage switch first, then one of three config switches: one for
 * players, one for humanoids and one for the rest. humanoid prefers an explicit per-entity value
 * from ObviLinStandards and falls back to a class-name heuristic only when that value is null.
 * Bleeding is delegated to ObviLinStatusManager.
 */
package com.obvilin.fleshbone.anatomy;

import com.obvilin.api.ObviLinStandards;
import com.obvilin.fleshbone.config.FleshBoneServerConfig;
import com.obvilin.status.ObviLinStatusManager;

import java.util.Locale;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.AbstractGolem;
import net.minecraft.world.entity.animal.IronGolem;
import net.minecraft.world.entity.animal.horse.AbstractHorse;
import net.minecraft.world.entity.monster.Ravager;
import net.minecraft.world.entity.monster.Slime;
import net.minecraft.world.entity.player.Player;

public final class BodyEligibility {
    private BodyEligibility() {
    }

    /**
     * With the master switch off, every entity is ineligible, players included, whatever the
     * per-category switches say.
     */
    public static boolean eligible(LivingEntity entity) {
        if (entity == null) {
            return false;
        }
        if (!FleshBoneServerConfig.USE_IRON_BLOOD_DAMAGE.get()) {
            return false;
        }
        // Players are checked before humanoid, so only the player switch applies to them, even
        // though humanoid also returns true for players.
        if (entity instanceof Player) {
            return FleshBoneServerConfig.PLAYER_BODY_DAMAGE.get();
        }
        if (humanoid(entity)) {
            return FleshBoneServerConfig.HUMANOID_BODY_DAMAGE.get();
        }
        return FleshBoneServerConfig.NON_HUMANOID_BODY_DAMAGE.get();
    }

    public static boolean canBleed(LivingEntity entity) {
        return ObviLinStatusManager.canBleed(entity);
    }

    /**
     * Golems and slimes are excluded even when detected as humanoid. An iron golem, which
     * likelyHumanoid accepts, therefore never gets headshot audio.
     */
    public static boolean supportsHeadshotAudio(LivingEntity entity) {
        return entity != null
                && !(entity instanceof AbstractGolem)
                && !(entity instanceof Slime)
                && humanoid(entity);
    }

    public static boolean humanoid(LivingEntity entity) {
        if (entity == null) {
            return false;
        }
        if (entity instanceof Player) {
            return true;
        }
        // The Boolean has three states. A true or false from the standards entry wins outright,
        // while null means no setting, so the heuristic decides.
        Boolean configured = configuredHumanoid(entity);
        return configured != null ? configured : likelyHumanoid(entity);
    }

    private static Boolean configuredHumanoid(LivingEntity entity) {
        return ObviLinStandards.entity(entity).humanoid();
    }

    /**
     * Walks the class chain, excluding Object, and matches lowercase simple names by substring.
     * Subclasses of a matching class therefore match too; for example, "PiglinBrute" matches
     * through "piglin". Locale.ROOT keeps the lowercasing independent of the system locale.
     * Horses, zombie and skeleton horses too, and ravagers never match.
     */
    private static boolean likelyHumanoid(LivingEntity entity) {
        // Both instance checks run before the name scan, so a horse subclass whose name contains
        // "knight" is still rejected.
        if (entity instanceof IronGolem) {
            return true;
        }
        if (entity instanceof AbstractHorse || entity instanceof Ravager) {
            return false;
        }
        for (Class<?> type = entity.getClass(); type != null && type != Object.class; type = type.getSuperclass()) {
            String name = type.getSimpleName().toLowerCase(Locale.ROOT);
            if (name.contains("zombie")
                    || name.contains("skeleton")
                    || name.contains("illager")
                    || name.contains("piglin")
                    || name.contains("villager")
                    || name.contains("witch")
                    || name.contains("enderman")
                    || name.contains("humanoid")
                    || name.contains("human")
                    || name.contains("knight")
                    || name.contains("soldier")
                    || name.contains("recruit")
                    || name.contains("bandit")
                    || name.contains("mercenary")
                    || name.contains("warrior")
                    || name.contains("cultist")
                    || name.contains("raider")) {
                return true;
            }
        }
        return false;
    }
}
