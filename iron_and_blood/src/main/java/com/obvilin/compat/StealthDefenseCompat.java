/*
 * Turns a hostile mob's awareness, read by reflection from an optional stealth mod, into a defense
 * multiplier and a backstab damage floor for player attacks. observe is the shared step. It works
 * out whether the mob counts as targeting and feeds that into StealthDefensePolicy.observe
 * together with the state stored in the mob's persistent data under KEY. It writes the result back
 * only when it changed. tick, opening, multiplier and consumeBackstab all go through observe, so
 * every call may advance the stored state.
 */
package com.obvilin.compat;

import com.obvilin.combat.StealthDefensePolicy;
import com.obvilin.config.ObviLinConfig;

import java.lang.reflect.Method;
import java.util.Optional;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.fml.ModList;

/** Adapter reading Stealth and Detection awareness to derive defense and backstab openings. */
public final class StealthDefenseCompat {
    /**
     * Name of the compound in the mob's persistent data that holds Locked, GraceUntil and
     * CooldownUntil between observations.
     */
    private static final String KEY = "ObviLinStealthDefense";
    /**
     * resolved makes the reflective lookup happen once; the four Methods below stay unusable when
     * the mod or a class is missing, and observe then returns null.
     */
    private static boolean resolved;
    private static Method hostile;
    private static Method awareness;
    private static Method alerted;
    private static Method stage;

    /**
     * NONE, with multiplier 1.0 and ratio 0.0, is returned whenever the target, attacker or
     * awareness checks rule an opening out; its zero ratio also makes consumeBackstab do nothing.
     */
    public record Opening(double defenseMultiplier, double minimumDamageRatio) {
        private static final Opening NONE = new Opening(1.0D, 0.0D);
    }

    private StealthDefenseCompat() {}

    public static void tick(LivingEntity entity) {
        // Advances the stored state for mobs each tick, not only when they are hit; it is skipped
        // when m_9236_().f_46443_ is true.
        if (entity instanceof Mob mob && !mob.m_9236_().f_46443_) observe(mob);
    }

    public static double multiplier(LivingEntity target, LivingEntity attacker) {
        // Defense-only query with all three flags false; the backstab ratio is dropped, but
        // observe still runs and may update the stored state.
        return opening(target, attacker, false, false, false).defenseMultiplier();
    }

    /** Returns the defense and backstab result determined from one awareness update. */
    public static Opening opening(LivingEntity target, LivingEntity attacker, boolean weapon,
                                  boolean unconsumedBlock, boolean forceActive) {
        // Applies only from a Player to a Mob, and is ruled out when m_9236_().f_46443_,
        // m_7307_(player), player.m_5833_() or m_150110_().f_35937_ is true.
        if (!(target instanceof Mob mob) || !(attacker instanceof Player player)
                || mob.m_9236_().f_46443_ || mob.m_7307_(player)
                || player.m_5833_() || player.m_150110_().f_35937_) return Opening.NONE;
        Observation observed = observe(mob);
        if (observed == null) return Opening.NONE;
        long tick = mob.m_9236_().m_46467_();
        // The behind test uses only the horizontal plane: it compares the x and z parts of the
        // facing built from f_20883_ with the offset from mob to player.
        Vec3 facing = Vec3.m_82498_(0.0F, mob.f_20883_);
        Vec3 attack = player.m_20182_().m_82546_(mob.m_20182_());
        double backstabRatio = StealthDefensePolicy.backstabRatio(observed.state(), tick,
                observed.stage(), StealthDefensePolicy.behind(facing.f_82479_, facing.f_82481_,
                        attack.f_82479_, attack.f_82481_),
                weapon, unconsumedBlock, forceActive,
                ObviLinConfig.STEALTH_BACKSTAB_MINIMUM_DAMAGE_RATIO.get());
        double defense = StealthDefensePolicy.multiplier(observed.state(), tick, observed.stage(),
                ObviLinConfig.STEALTH_UNAWARE_DEFENSE_REDUCTION.get(),
                ObviLinConfig.STEALTH_WARY_DEFENSE_REDUCTION.get(),
                ObviLinConfig.STEALTH_ACQUIRED_DEFENSE_REDUCTION.get());
        return new Opening(defense, backstabRatio);
    }

    /** Consume the opening only if the caller actually removed Health Points. */
    public static void consumeBackstab(LivingEntity target, Opening opening, double hitPointsRemoved) {
        // The negated comparison also rejects NaN; an Opening whose ratio is 0, such as NONE,
        // never consumes anything.
        if (!(target instanceof Mob mob) || opening.minimumDamageRatio() <= 0.0D
                || !(hitPointsRemoved > 0.0D)) return;
        Observation observed = observe(mob);
        if (observed == null) return;
        // observe runs first so consumption applies to the freshly updated state, and the result
        // is written even if it equals that state.
        write(mob, StealthDefensePolicy.consumeBackstab(observed.state(), mob.m_9236_().m_46467_(),
                ObviLinConfig.STEALTH_ACQUIRED_DEFENSE_TICKS.get(),
                ObviLinConfig.STEALTH_DEFENSE_COOLDOWN_TICKS.get()));
    }

    private static void write(Mob mob, StealthDefensePolicy.State next) {
        CompoundTag tag = mob.getPersistentData().m_128469_(KEY);
        tag.m_128379_("Locked", next.locked());
        tag.m_128356_("GraceUntil", next.graceUntil());
        tag.m_128356_("CooldownUntil", next.cooldownUntil());
        mob.getPersistentData().m_128365_(KEY, tag);
    }

    private static Observation observe(Mob mob) {
        // Null means no usable awareness: the config switch is off, reflection is unresolved, the
        // mod's isHostile is not TRUE, or a reflective call or cast failed.
        if (!ObviLinConfig.ENABLE_STEALTH_DEFENSE.get() || !resolve()) return null;
        try {
            if (!Boolean.TRUE.equals(hostile.invoke(null, mob))) return null;
            Optional<?> snapshot = (Optional<?>) awareness.invoke(null, mob);
            // A mob counts as targeted if m_5448_ is non-null, or the snapshot says alerted, or
            // its stage is 3 or more; stage 3 with alerted false still counts, and with no
            // snapshot the stage stays 0.
            boolean targeted = mob.m_5448_() != null;
            int awarenessStage = 0;
            if (snapshot.isPresent()) {
                Object value = snapshot.get();
                awarenessStage = ((Number) stage.invoke(value)).intValue();
                targeted |= Boolean.TRUE.equals(alerted.invoke(value))
                        || awarenessStage >= 3;
            }
            CompoundTag root = mob.getPersistentData();
            CompoundTag tag = root.m_128469_(KEY);
            StealthDefensePolicy.State current = new StealthDefensePolicy.State(
                    tag.m_128471_("Locked"), tag.m_128454_("GraceUntil"),
                    tag.m_128454_("CooldownUntil"));
            StealthDefensePolicy.State next = StealthDefensePolicy.observe(current, targeted,
                    mob.m_9236_().m_46467_(), ObviLinConfig.STEALTH_ACQUIRED_DEFENSE_TICKS.get(),
                    ObviLinConfig.STEALTH_DEFENSE_COOLDOWN_TICKS.get());
            // Unchanged state is not rewritten, which spares a tag write on each tick; the
            // returned Observation carries the new state either way.
            if (!next.equals(current)) write(mob, next);
            return new Observation(next, awarenessStage);
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return null;
        }
    }

    private static boolean resolve() {
        // Ready only when all four Methods were found; a missing class or LinkageError clears
        // awareness, which keeps this false from then on, and an unloaded mod is never checked
        // again either.
        if (resolved) return awareness != null && hostile != null && alerted != null && stage != null;
        resolved = true;
        if (!ModList.get().isLoaded("stealthanddetection")) return false;
        try {
            hostile = Class.forName("com.yourname.stealthanddetection.ai.StealthMobRules")
                    .getMethod("isHostile", Mob.class);
            awareness = Class.forName("com.yourname.stealthanddetection.api.StealthApi")
                    .getMethod("getAwareness", Mob.class);
            Class<?> state = Class.forName("com.yourname.stealthanddetection.api.StealthApi$Awareness");
            alerted = state.getMethod("alerted");
            stage = state.getMethod("stage");
        } catch (ReflectiveOperationException | LinkageError ignored) {
            awareness = null;
        }
        return awareness != null && hostile != null && alerted != null && stage != null;
    }

    /**
     * The policy state after this update plus the raw awareness stage, which opening passes on to
     * StealthDefensePolicy.
     */
    private record Observation(StealthDefensePolicy.State state, int stage) {}
}
