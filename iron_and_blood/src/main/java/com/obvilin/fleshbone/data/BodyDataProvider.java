package com.obvilin.fleshbone.data;

import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.ICapabilitySerializable;
import net.minecraftforge.common.util.LazyOptional;

import org.jetbrains.annotations.Nullable;

/**
 * Gives each living entity its own BodyData under BodyCapabilities.DATA and saves it with the
 * entity.
 */
public final class BodyDataProvider implements ICapabilitySerializable<CompoundTag> {
    private final BodyData data = new BodyData();
    private final LazyOptional<IBodyData> optional = LazyOptional.of(() -> data);

    /**
     * Every other capability, and any side, gets an empty optional.
     */
    @Override
    public <T> LazyOptional<T> getCapability(Capability<T> capability, @Nullable Direction side) {
        return capability == BodyCapabilities.DATA ? optional.cast() : LazyOptional.empty();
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
