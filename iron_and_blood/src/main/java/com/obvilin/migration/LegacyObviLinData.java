/*
 * Keeps one CompoundTag payload that starts empty and is never null. The NBT save and load hooks
 * go through snapshot and replace, so stored and restored data both pass through the same m_6426_
 * call.
 */
package com.obvilin.migration;

import net.minecraft.nbt.CompoundTag;
import net.minecraftforge.common.util.INBTSerializable;

/** Holds a copy of the legacy entity_data payload. */
public final class LegacyObviLinData implements INBTSerializable<CompoundTag> {
    private CompoundTag payload = new CompoundTag();

    public CompoundTag snapshot() {
        return payload.m_6426_();
    }

    public void replace(CompoundTag payload) {
        // A null tag resets the payload to a fresh empty tag rather than storing null, so snapshot
        // can always call m_6426_.
        this.payload = payload == null ? new CompoundTag() : payload.m_6426_();
    }

    @Override
    public CompoundTag serializeNBT() {
        return snapshot();
    }

    @Override
    public void deserializeNBT(CompoundTag tag) {
        replace(tag);
    }
}
