package com.obvilin.migration;

import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.ICapabilitySerializable;
import net.minecraftforge.common.util.LazyOptional;

import org.jetbrains.annotations.Nullable;

/**
 * Gives each living entity a LegacyObviLinData under LegacyObviLinDataCapability.CAPABILITY.
 * Being serializable is what lets an old entity_data payload saved on the entity be read back.
 */
public final class LegacyObviLinDataProvider implements ICapabilitySerializable<CompoundTag> {
    private final LegacyObviLinData data = new LegacyObviLinData();
    private final LazyOptional<LegacyObviLinData> optional = LazyOptional.of(() -> data);

    /**
     * Every other capability, and any side, gets an empty optional.
     */
    @Override
    public <T> LazyOptional<T> getCapability(Capability<T> capability, @Nullable Direction side) {
        return capability == LegacyObviLinDataCapability.CAPABILITY ? optional.cast() : LazyOptional.empty();
    }

    @Override
    public CompoundTag serializeNBT() {
        return data.serializeNBT();
    }

    @Override
    public void deserializeNBT(CompoundTag tag) {
        data.deserializeNBT(tag);
    }
}
