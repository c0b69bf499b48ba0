/*
 * Remembers attack swing sounds per nearby living entity so they can be stopped when that entity's
 * attack makes contact. track filters sounds by id, assigns each to the closest living entity and
 * records a start time from level.m_46467_(). stopForContact stops that entity's recent sounds,
 * and tick prunes stale entries. All per-entity state is static and tied to one level instance,
 * and it is cleared when the level changes or is null.
 */
package com.obvilin.client;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class ClientAttackSoundController {

  private static final long MAX_TRACKED_AGE_TICKS = 60L;
  /**
   * Keyed by entity id; each list holds at most 8 sounds, oldest first, since track drops index 0
   * on overflow.
   */
  private static final Map<Integer, List<TrackedSound>> ACTIVE_SWINGS = new HashMap<>();
  /**
   * Classification results per sound id, kept across level changes because they depend only on the
   * id.
   */
  private static final Map<ResourceLocation, Boolean> ATTACK_SWING_SOUND_CACHE = new HashMap<>();
  private static ClientLevel trackedLevel;

  private ClientAttackSoundController() {
  }

  public static void track(SoundInstance sound) {
    Minecraft minecraft = Minecraft.m_91087_();
    ClientLevel level = minecraft.f_91073_;
    if (level == null || sound == null || sound.m_7796_()) {
      return;
    }
    if (!isAttackSwing(sound.m_7904_())) {
      return;
    }

    LivingEntity source = nearestLivingEntity(
        level,
        sound.m_7772_(),
        sound.m_7780_(),
        sound.m_7778_()
    );
    if (source == null) {
      return;
    }

    // Runs before storing so an entity id from a previous level is never mixed with ids in the new
    // one.
    resetForLevel(level);
    List<TrackedSound> sounds = ACTIVE_SWINGS
        .computeIfAbsent(source.m_19879_(), ignored -> new ArrayList<>());
    sounds.add(new TrackedSound(sound, level.m_46467_()));
    if (sounds.size() > 8) {
      sounds.remove(0);
    }
  }

  public static void stopForContact(int attackerEntityId, long contactGameTime) {
    Minecraft minecraft = Minecraft.m_91087_();
    ClientLevel level = minecraft.f_91073_;
    if (level == null) {
      ACTIVE_SWINGS.clear();
      trackedLevel = null;
      return;
    }

    resetForLevel(level);
    List<TrackedSound> sounds = ACTIVE_SWINGS.get(attackerEntityId);
    if (sounds == null) {
      return;
    }

    Iterator<TrackedSound> iterator = sounds.iterator();
    while (iterator.hasNext()) {
      TrackedSound tracked = iterator.next();
      long ageAtContact = contactGameTime - tracked.startedGameTime();
      // A sound started within 60 ticks before contact is stopped. One started after contact has
      // negative age and is kept for a later contact.
      if (ageAtContact >= 0L && ageAtContact <= MAX_TRACKED_AGE_TICKS) {
        minecraft.m_91106_().m_120399_(tracked.sound());
        iterator.remove();
      } else if (ageAtContact > MAX_TRACKED_AGE_TICKS) {
        iterator.remove();
      }
    }
    if (sounds.isEmpty()) {
      ACTIVE_SWINGS.remove(attackerEntityId);
    }
  }

  public static void tick() {
    Minecraft minecraft = Minecraft.m_91087_();
    ClientLevel level = minecraft.f_91073_;
    if (level == null) {
      ACTIVE_SWINGS.clear();
      trackedLevel = null;
      return;
    }

    resetForLevel(level);
    long now = level.m_46467_();
    ACTIVE_SWINGS.values().removeIf(sounds -> {
      // Drops entries older than 60 ticks, and entries older than 2 ticks for which
      // minecraft.m_91106_().m_120403_ returns false. An entry's first 2 ticks are exempt from
      // that second check.
      sounds.removeIf(tracked ->
          now - tracked.startedGameTime() > MAX_TRACKED_AGE_TICKS
              || (now - tracked.startedGameTime() > 2L
              && !minecraft.m_91106_().m_120403_(tracked.sound()))
      );
      return sounds.isEmpty();
    });
  }

  private static void resetForLevel(ClientLevel level) {
    if (trackedLevel != level) {
      ACTIVE_SWINGS.clear();
      trackedLevel = level;
    }
  }

  private static LivingEntity nearestLivingEntity(ClientLevel level, double x, double y, double z) {
    Vec3 soundPosition = new Vec3(x, y, z);
    // The box reaches 2 blocks up and down, but a candidate must also score below 1.5 × 1.5 = 2.25
    // from candidate.m_20182_().m_82557_. The comparison is strict, so a score of exactly 2.25 is
    // rejected.
    AABB searchArea = new AABB(x - 1.5D, y - 2.0D, z - 1.5D, x + 1.5D, y + 2.0D, z + 1.5D);
    LivingEntity nearest = null;
    double nearestDistance = 1.5D * 1.5D;

    for (LivingEntity candidate : level.m_6443_(LivingEntity.class, searchArea, LivingEntity::m_6084_)) {
      double distance = candidate.m_20182_().m_82557_(soundPosition);
      if (distance < nearestDistance) {
        nearest = candidate;
        nearestDistance = distance;
      }
    }
    return nearest;
  }

  private static boolean isAttackSwing(ResourceLocation soundId) {
    return ATTACK_SWING_SOUND_CACHE
        .computeIfAbsent(soundId, ClientAttackSoundController::computeIsAttackSwing);
  }

  private static boolean computeIsAttackSwing(ResourceLocation soundId) {
    String id = soundId.toString().toLowerCase(Locale.ROOT);
    String path = soundId.m_135815_().toLowerCase(Locale.ROOT);
    // The full id is matched exactly for one sound, and the rest are judged by path. For example,
    // "item.sword_swing" matches through the _swing suffix, while "swing" in the middle of a path
    // matches only inside weapon.swing or weapon_swing.
    if (id.equals("epicfight:skill.swordmaster")) {
      return true;
    }
    return path.contains("whoosh")
        || path.contains("swoosh")
        || path.endsWith(".swing")
        || path.endsWith("_swing")
        || path.contains("weapon.swing")
        || path.contains("weapon_swing");
  }

  private record TrackedSound(SoundInstance sound, long startedGameTime) {
  }
}
