/*
 * Reads Epic Fight combat state through reflection, so the code runs whether or not Epic Fight is
 * installed. On the first call of any query, resolve() looks up the needed classes, fields and
 * methods once and stores them in static fields. If the mod is absent or the lookup fails, those
 * handles stay unusable and the queries answer false or NONE. playingAttack() goes from the
 * entity's capability patch to its animator, then to the playing animation, and keeps it only if
 * it is an AttackAnimation. attackVulnerability() compares that animation's elapsed time with its
 * phase timings to choose WINDUP, RECOVERY or NONE.
 */
package com.obvilin.compat;

import com.obvilin.ObviLinMod;
import com.mojang.datafixers.util.Pair;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.common.capabilities.Capability;

/**
 * Reads animation state owned by optional combat mods without hard-linking to them.
 *
 * <p><b>Epic Fight integration</b>: Uses reflection to detect when player is in Epic Fight mode
 * and to inspect the phases of attack animations that are currently playing.</p>
 */
public final class ExternalStaminaCompat {

    /**
     * Reflective handles filled by resolve(). A null handle means that part of Epic Fight could
     * not be reached, and the query methods check for it before use.
     */
    private static Capability<Object> entityCapability;
    private static Class<?> playerPatchClass;
    private static Class<?> livingPatchClass;
    private static Class<?> attackAnimationClass;
    private static Class<?> assetAccessorClass;
    private static Field animatorField;
    private static Method findAttackAnimation;
    private static Method animationElapsedTime;
    private static Method animationRealAccessor;
    private static Method accessorGet;
    private static Method isEpicFightMode;
    private static Field phasesField;
    private static Field phaseStart;
    private static Field phaseAntic;
    private static Field phasePreDelay;
    private static Field phaseContact;
    private static Field phaseRecovery;
    private static Field phaseEnd;
    /**
     * Becomes true on the first resolve() call, even when the lookup fails, so the lookup is
     * attempted only once.
     */
    private static boolean resolved;

    private ExternalStaminaCompat() {
    }

    /**
     * Returns true while Epic Fight has the player in combat mode.
     *
     * <p>Uses reflection to avoid hard compile-time dependency on Epic Fight.</p>
     *
     * @param player the player to check
     * @return true if Epic Fight mode is active for this player
     */
    public static boolean isEpicFightMode(Player player) {
        // The handles must be resolved before the null check below can tell whether the
        // integration is usable.
        resolve();
        if (player == null || isEpicFightMode == null) {
            return false;
        }
        try {
            // patch() returns null unless the entity's capability value is a PlayerPatch.
            Object patch = patch(player, playerPatchClass);
            // Boolean.TRUE.equals turns a null or non-Boolean result into false rather than
            // throwing.
            return patch != null && Boolean.TRUE.equals(isEpicFightMode.invoke(patch));
        } catch (ReflectiveOperationException | RuntimeException exception) {
            return false;
        }
    }

    /**
     * True only when playingAttack() finds an AttackAnimation playing on the entity. Any failure
     * or missing handle counts as no attack.
     */
    public static boolean isEpicFightMobAttackActive(LivingEntity entity) {
        return playingAttack(entity) != null;
    }

    /**
     * Classifies the current moment of an attack by its first phase whose window contains the
     * elapsed time. Example: for a phase with start 0, antic 0.2, preDelay 0.4, contact 0.5,
     * recovery 0.8 and end 1.0, the committed wind-up begins at 0.2 + 0.2 × 0.65 = 0.33. Elapsed
     * 0.35 gives WINDUP, 0.6 gives RECOVERY and 0.45 gives NONE.
     */
    public static EpicFightAttackVulnerability attackVulnerability(LivingEntity entity) {
        resolve();
        if (entity == null || entity.m_9236_().f_46443_ || phasesField == null || animationElapsedTime == null) {
            return EpicFightAttackVulnerability.NONE;
        }

        try {
            PlayingAttack playing = playingAttack(entity);
            if (playing == null) {
                return EpicFightAttackVulnerability.NONE;
            }
            // The animation object is reached through the accessor that playingAttack() already
            // checked is an AttackAnimation.
            Object animation = accessorGet.invoke(playing.realAccessor());
            Object phasesValue = phasesField.get(animation);
            // Anything other than an array of phases is ignored.
            if (!(phasesValue instanceof Object[] phases)) {
                return EpicFightAttackVulnerability.NONE;
            }
            // Elapsed time is read from the animation player, which is the first element of the
            // animator's pair, and widened through Number.
            float elapsed = ((Number) animationElapsedTime.invoke(playing.animationPlayer())).floatValue();
            if (!Float.isFinite(elapsed)) {
                return EpicFightAttackVulnerability.NONE;
            }

            // Null phases and phases with invalid timings are skipped, so a malformed phase cannot
            // end the search early.
            for (Object phase : phases) {
                if (phase == null) {
                    continue;
                }
                float start = phaseStart.getFloat(phase);
                float antic = phaseAntic.getFloat(phase);
                float preDelay = phasePreDelay.getFloat(phase);
                float contact = phaseContact.getFloat(phase);
                float recovery = phaseRecovery.getFloat(phase);
                float end = phaseEnd.getFloat(phase);
                if (!validPhase(start, antic, preDelay, contact, recovery, end)) {
                    continue;
                }
                // The window is half-open, [start, end), with a 0.0001 slack on each side so that
                // float rounding at a boundary does not drop a frame.
                if (elapsed + 0.0001F < start || elapsed >= end - 0.0001F) {
                    continue;
                }
                // The last 35% of the span from anticipation to pre-delay counts as the
                // committed wind-up.
                float committedWindup = antic + (preDelay - antic) * 0.65F;
                // The wind-up window stops just before preDelay. The span from preDelay up to
                // contact is never classified.
                if (elapsed + 0.0001F >= committedWindup && elapsed < preDelay - 0.0001F) {
                    return EpicFightAttackVulnerability.WINDUP;
                }
                // From contact until recovery the attack is vulnerable.
                if (elapsed + 0.0001F >= contact && elapsed < recovery - 0.0001F) {
                    return EpicFightAttackVulnerability.RECOVERY;
                }
                // The first phase that contains the elapsed time decides the result. Later phases
                // are not checked, even if they overlap.
                return EpicFightAttackVulnerability.NONE;
            }
        } catch (ReflectiveOperationException | RuntimeException exception) {
            // Reflection failures are logged only at debug level and fall through to NONE.
            ObviLinMod.LOGGER.debug("Iron and Blood could not inspect an Epic Fight attack phase", exception);
        }
        return EpicFightAttackVulnerability.NONE;
    }

    /**
     * Returns the animation player and real accessor of the attack the entity is playing, or null
     * when there is none or any reflective step fails.
     */
    private static PlayingAttack playingAttack(LivingEntity entity) {
        resolve();
        if (entity == null || entity.m_9236_().f_46443_ || animatorField == null || findAttackAnimation == null) {
            return null;
        }

        try {
            Object entityPatch = patch(entity, livingPatchClass);
            if (entityPatch == null) {
                return null;
            }
            Object animator = animatorField.get(entityPatch);
            // findFor is given the AssetAccessor class, and its result is expected to be a Pair.
            Object result = findAttackAnimation.invoke(animator, assetAccessorClass);
            // The animator returns a pair whose first element is the animation player.
            if (!(result instanceof Pair<?, ?> pair) || pair.getFirst() == null) {
                return null;
            }

            Object realAccessor = animationRealAccessor.invoke(pair.getFirst());
            // An accessor that resolves to anything other than an AttackAnimation counts as no
            // attack being played.
            if (realAccessor == null || !attackAnimationClass.isInstance(accessorGet.invoke(realAccessor))) {
                return null;
            }
            return new PlayingAttack(pair.getFirst(), realAccessor);
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return null;
        }
    }

    /**
     * Returns the entity's Epic Fight capability value only when it is an instance of the expected
     * patch class. This lets the same capability serve both the player query and the living-entity
     * queries.
     */
    private static Object patch(Entity entity, Class<?> expected) {
        if (entityCapability == null || entity == null) {
            return null;
        }
        // LazyOptional.orElse(null) yields null when the entity does not carry the capability.
        Object value = entity.getCapability(entityCapability).orElse(null);
        return value != null && expected.isInstance(value) ? value : null;
    }

    private static void resolve() {
        if (resolved) {
            return;
        }
        resolved = true;
        if (!CompatManager.isEpicFightLoaded()) {
            return;
        }

        try {
            ClassLoader loader = ExternalStaminaCompat.class.getClassLoader();
            // Passing false to Class.forName loads each class without running its static
            // initialisers.
            Class<?> capabilities = Class.forName("yesman.epicfight.world.capabilities.EpicFightCapabilities", false, loader);
            Object capability = capabilities.getField("CAPABILITY_ENTITY").get(null);
            // If the constant is not a Forge Capability, the method stops with every handle left
            // null, which disables all queries.
            if (!(capability instanceof Capability<?> forgeCapability)) {
                return;
            }
            entityCapability = (Capability<Object>) forgeCapability;
            playerPatchClass = Class.forName("yesman.epicfight.world.capabilities.entitypatch.player.PlayerPatch", false, loader);
            livingPatchClass = Class.forName("yesman.epicfight.world.capabilities.entitypatch.LivingEntityPatch", false, loader);
            Class<?> serverAnimator = Class.forName("yesman.epicfight.api.animation.ServerAnimator", false, loader);
            Class<?> animationPlayer = Class.forName("yesman.epicfight.api.animation.AnimationPlayer", false, loader);
            attackAnimationClass = Class.forName("yesman.epicfight.api.animation.types.AttackAnimation", false, loader);
            assetAccessorClass = Class.forName("yesman.epicfight.api.asset.AssetAccessor", false, loader);
            Class<?> phaseClass = Class.forName("yesman.epicfight.api.animation.types.AttackAnimation$Phase", false, loader);

            // getDeclaredMethod finds only a method declared on PlayerPatch itself, not one it
            // inherits.
            isEpicFightMode = playerPatchClass.getDeclaredMethod("isEpicFightMode");
            // field() also searches superclasses, so a field inherited by the patch class is still
            // found.
            animatorField = field(livingPatchClass, "animator");
            findAttackAnimation = serverAnimator.getMethod("findFor", Class.class);
            animationElapsedTime = animationPlayer.getMethod("getElapsedTime");
            animationRealAccessor = animationPlayer.getMethod("getRealAnimation");
            accessorGet = assetAccessorClass.getMethod("get");
            phasesField = field(attackAnimationClass, "phases");
            phaseStart = field(phaseClass, "start");
            phaseAntic = field(phaseClass, "antic");
            phasePreDelay = field(phaseClass, "preDelay");
            phaseContact = field(phaseClass, "contact");
            phaseRecovery = field(phaseClass, "recovery");
            phaseEnd = field(phaseClass, "end");
        } catch (ReflectiveOperationException | LinkageError exception) {
            // Clearing the capability makes patch() return null, so every query is disabled even
            // if some handles were set before the failure.
            entityCapability = null;
            ObviLinMod.LOGGER.warn("Iron and Blood could not initialize its Epic Fight combat reader", exception);
        }
    }

    /**
     * Walks from the given type up through its superclasses and returns the first declared field
     * with that name, made accessible. Throws NoSuchFieldException naming Type#name when no class
     * in the chain has it.
     */
    private static Field field(Class<?> type, String name) throws ReflectiveOperationException {
        Class<?> current = type;
        while (current != null) {
            try {
                Field result = current.getDeclaredField(name);
                result.setAccessible(true);
                return result;
            } catch (NoSuchFieldException ignored) {
                current = current.getSuperclass();
            }
        }
        throw new NoSuchFieldException(type.getName() + "#" + name);
    }

    /**
     * A phase is usable only when all six times are finite, they do not decrease in the order
     * given, and the phase lasts more than 0.0001.
     */
    private static boolean validPhase(
            float start,
            float antic,
            float preDelay,
            float contact,
            float recovery,
            float end) {
        return Float.isFinite(start)
                && Float.isFinite(antic)
                && Float.isFinite(preDelay)
                && Float.isFinite(contact)
                && Float.isFinite(recovery)
                && Float.isFinite(end)
                && start <= antic
                && antic <= preDelay
                && preDelay <= contact
                && contact <= recovery
                && recovery <= end
                && end - start > 0.0001F;
    }

    /**
     * Keeps the animation player, which supplies the elapsed time, together with the accessor of
     * the animation it is playing.
     */
    private record PlayingAttack(Object animationPlayer, Object realAccessor) {
    }

    /**
     * Each value carries a floorRatio that this class stores but does not read: 0 for NONE, 0.02
     * for WINDUP and 0.03 for RECOVERY.
     */
    public enum EpicFightAttackVulnerability {
        NONE(0.0D),
        WINDUP(0.02D),
        RECOVERY(0.03D);

        private final double floorRatio;

        EpicFightAttackVulnerability(double floorRatio) {
            this.floorRatio = floorRatio;
        }

        public double floorRatio() {
            return floorRatio;
        }
    }
}
