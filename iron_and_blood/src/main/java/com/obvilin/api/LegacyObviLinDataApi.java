package com.obvilin.api;

import com.obvilin.migration.LegacyObviLinDataCapability;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.LivingEntity;

/** Read-only access to an installed Iron and Blood predecessor ledger for migration tools. */
public final class LegacyObviLinDataApi {
    private LegacyObviLinDataApi() {
    }

    /** Returns the legacy data snapshot, or an empty tag when none is attached. */
    public static CompoundTag snapshot(LivingEntity entity) {
        // With no capability attached, each call builds a fresh empty tag, so callers test
        // isEmpty() rather than null.
        return LegacyObviLinDataCapability.get(entity).map(data -> data.snapshot()).orElseGet(CompoundTag::new);
    }
}
