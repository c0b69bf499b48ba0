/*
 * Tracks, per target, which source entities are mid-hit, so a later toxin check can tell whether
 * that contact wounded the target or was blocked. The intended order is recordAttempt when damage
 * starts, recordFinalDamage once final body damage is known, and consume within
 * CONTACT_WINDOW_TICKS of the record's tick. One ContactRecord is shared under both the direct and
 * the owner UUID. Every access goes through records(), which prunes expired entries first. Targets
 * are held weakly, and clear drops a target's table explicitly.
 */
package com.obvilin.combat;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

/**
 * Correlates a just-traversed damage transaction with toxins that were about to
 * be delivered. The table is keyed weakly by target entity.
 */
public final class ToxinDeliveryTracker {
    /**
     * The window is inclusive: a record made at tick 100 still matches at 104 and is pruned at
     * 105, because 105 - 100 = 5 > 4.
     */
    private static final long CONTACT_WINDOW_TICKS = 4L;
    private static final Map<LivingEntity, Map<UUID, ContactRecord>> CONTACTS = new WeakHashMap<>();

    private ToxinDeliveryTracker() {}

    public enum Status {
        NONE,
        BLOCKED,
        WOUNDED
    }

    public record ContactResult(Status status, double bodyDamage) {
        private static final ContactResult NONE = new ContactResult(Status.NONE, 0.0D);
    }

    private static final class ContactRecord {
        private final long tick;
        /**
         * Stays 0 unless recordFinalDamage raises it; consume reports a 0 value as BLOCKED.
         */
        private double bodyDamage;

        private ContactRecord(long tick) {
            this.tick = tick;
        }
    }

    public static void recordAttempt(LivingEntity target, DamageSource source) {
        if (invalid(target, source)) {
            return;
        }
        Entity direct = source.m_7640_();
        Entity owner = source.m_7639_();
        // With neither entity there is no UUID to key the record on.
        if (direct == null && owner == null) {
            return;
        }
        long now = target.m_9236_().m_46467_();
        Map<UUID, ContactRecord> records = records(target, now);
        // The same object goes under both keys, so updates and identity-based removal reach both
        // entries.
        ContactRecord record = new ContactRecord(now);
        put(records, direct, record);
        put(records, owner, record);
    }

    public static void recordFinalDamage(LivingEntity target, DamageSource source, double finalBodyDamage) {
        if (invalid(target, source) || !Double.isFinite(finalBodyDamage) || finalBodyDamage <= 0.0D) {
            return;
        }
        Entity direct = source.m_7640_();
        Entity owner = source.m_7639_();
        if (direct == null && owner == null) {
            return;
        }
        long now = target.m_9236_().m_46467_();
        Map<UUID, ContactRecord> records = records(target, now);
        ContactRecord record = find(records, direct, owner);
        // If no attempt matched, or the match has aged out, a fresh record is created so the final
        // damage is still kept.
        if (record == null || now - record.tick > CONTACT_WINDOW_TICKS) {
            record = new ContactRecord(now);
            put(records, direct, record);
            put(records, owner, record);
        }
        // Several hits in one window keep the largest value; for example, 3 then 2 leaves 3.
        record.bodyDamage = Math.max(record.bodyDamage, finalBodyDamage);
    }

    /** Removal of the matched record makes the result one-shot. */
    public static ContactResult consume(LivingEntity target, Entity effectSource) {
        if (target == null || effectSource == null || target.m_9236_().f_46443_) {
            return ContactResult.NONE;
        }
        long now = target.m_9236_().m_46467_();
        Map<UUID, ContactRecord> records = records(target, now);
        // The lookup uses only the effect source's UUID, so it matches whether that entity was
        // recorded as direct or as owner.
        ContactRecord record = records.get(effectSource.m_20148_());
        if (record == null || now - record.tick > CONTACT_WINDOW_TICKS) {
            return ContactResult.NONE;
        }
        // Removing by identity deletes every key that shares this record, so a paired key cannot
        // produce a second result.
        records.entrySet().removeIf(entry -> entry.getValue() == record);
        // Values at or below 1e-9 count as blocked rather than wounded.
        return record.bodyDamage > 0.000000001D
                ? new ContactResult(Status.WOUNDED, record.bodyDamage)
                : new ContactResult(Status.BLOCKED, 0.0D);
    }

    public static void clear(LivingEntity target) {
        if (target != null) {
            CONTACTS.remove(target);
        }
    }

    private static boolean invalid(LivingEntity target, DamageSource source) {
        return target == null || source == null || target.m_9236_().f_46443_;
    }

    private static Map<UUID, ContactRecord> records(LivingEntity target, long now) {
        // Creates an empty table even for plain lookups, then drops entries older than the window
        // relative to now.
        Map<UUID, ContactRecord> records = CONTACTS.computeIfAbsent(target, ignored -> new HashMap<>());
        Iterator<Map.Entry<UUID, ContactRecord>> iterator = records.entrySet().iterator();
        while (iterator.hasNext()) {
            if (now - iterator.next().getValue().tick > CONTACT_WINDOW_TICKS) {
                iterator.remove();
            }
        }
        return records;
    }

    private static ContactRecord find(Map<UUID, ContactRecord> records, Entity direct, Entity owner) {
        ContactRecord record = direct == null ? null : records.get(direct.m_20148_());
        // The direct entity's key wins; the owner key is tried only when the direct key misses.
        return record != null || owner == null ? record : records.get(owner.m_20148_());
    }

    private static void put(Map<UUID, ContactRecord> records, Entity entity, ContactRecord record) {
        if (entity != null) {
            records.put(entity.m_20148_(), record);
        }
    }
}
