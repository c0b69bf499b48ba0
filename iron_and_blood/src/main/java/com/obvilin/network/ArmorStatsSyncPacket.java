/*
 * Carries armor stat entries from the network to ClientArmorStatsSyncHandler on the client. Each
 * entry has an item id, an equipment slot, a defense value and an ArmorResponse. encode writes a
 * count and then the four fields of each entry, and decode must read them back in exactly that
 * order. decode rejects a count outside 0 to 1 << 18 before allocating, and handle defers the
 * client call to the main thread and runs it only on the client side.
 */
package com.obvilin.network;

import com.obvilin.client.ClientArmorStatsSyncHandler;
import com.obvilin.combat.ArmorResponse;
import com.obvilin.data.ArmorStatOverrideLoader;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public record ArmorStatsSyncPacket(List<ArmorStatOverrideLoader.SyncedArmorStat> entries) {
    /**
     * 1 << 18 is 262144 entries; it bounds the list size that decode will allocate.
     */
    private static final int MAX_ENTRIES = 1 << 18;

    public ArmorStatsSyncPacket {
        // The immutable copy keeps later edits to the caller's list out of the packet; List.copyOf
        // also throws on null elements.
        entries = List.copyOf(entries);
    }

    public static void encode(ArmorStatsSyncPacket packet, FriendlyByteBuf buffer) {
        // This write sequence is the wire format; decode reads the same sequence, so adding or
        // reordering a field means changing both.
        buffer.m_130130_(packet.entries.size());
        for (ArmorStatOverrideLoader.SyncedArmorStat entry : packet.entries) {
            buffer.m_130085_(entry.itemId());
            buffer.m_130068_(entry.slot());
            buffer.writeDouble(entry.defense());
            buffer.m_130068_(entry.response());
        }
    }

    public static ArmorStatsSyncPacket decode(FriendlyByteBuf buffer) {
        int count = buffer.m_130242_();
        // Checked before new ArrayList(count), so a bad count fails with a message instead of
        // sizing the list.
        if (count < 0 || count > MAX_ENTRIES) {
            throw new IllegalArgumentException("Invalid armor stat sync entry count: " + count);
        }
        List<ArmorStatOverrideLoader.SyncedArmorStat> entries = new ArrayList<>(count);
        for (int index = 0; index < count; ++index) {
            ResourceLocation itemId = buffer.m_130281_();
            EquipmentSlot slot = buffer.m_130066_(EquipmentSlot.class);
            double defense = buffer.readDouble();
            ArmorResponse response = buffer.m_130066_(ArmorResponse.class);
            entries.add(new ArmorStatOverrideLoader.SyncedArmorStat(itemId, slot, defense, response));
        }
        return new ArmorStatsSyncPacket(entries);
    }

    public static void handle(ArmorStatsSyncPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(
                Dist.CLIENT,
                () -> () -> ClientArmorStatsSyncHandler.handle(packet)
        ));
        // Marked handled right away; the enqueued work still runs later on the main thread.
        context.setPacketHandled(true);
    }
}
