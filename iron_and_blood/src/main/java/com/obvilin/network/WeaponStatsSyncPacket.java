/*
 * Syncs a list of weapon stat overrides to the client. Each entry carries an item id, melee stats,
 * optional projectile stats and a projectile-capture flag. encode writes a count followed by each
 * entry, and decode reads them back in the same order after checking the count. writeStats and
 * readStats share one fixed field order for WeaponStats, and the client handler receives the
 * decoded packet.
 */
package com.obvilin.network;

import com.obvilin.client.ClientWeaponStatsSyncHandler;
import com.obvilin.combat.WeaponCategory;
import com.obvilin.combat.WeaponStats;
import com.obvilin.data.WeaponStatOverrideLoader;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public record WeaponStatsSyncPacket(List<WeaponStatOverrideLoader.SyncedWeaponStat> entries) {

    /**
     * Upper bound on the entry count that decode accepts, checked before the list is allocated.
     */
    private static final int MAX_ENTRIES = 262_144;

    public WeaponStatsSyncPacket {
        // List.copyOf makes an unmodifiable copy and throws on a null list or on any null entry.
        entries = List.copyOf(entries);
    }

    public static void encode(WeaponStatsSyncPacket packet, FriendlyByteBuf buffer) {
        // The count goes first so that decode knows how many entries follow.
        buffer.m_130130_(packet.entries().size());
        for (WeaponStatOverrideLoader.SyncedWeaponStat entry : packet.entries()) {
            buffer.m_130085_(entry.itemId());
            writeStats(buffer, entry.meleeStats());
            // A presence flag comes before the projectile stats. True is followed by the stat
            // fields, and false is followed by nothing, which decode turns back into null.
            buffer.writeBoolean(entry.projectileStats() != null);
            if (entry.projectileStats() != null) {
                writeStats(buffer, entry.projectileStats());
            }
            buffer.writeBoolean(entry.capturesProjectiles());
        }
    }

    public static WeaponStatsSyncPacket decode(FriendlyByteBuf buffer) {
        int size = buffer.m_130242_();
        // A negative or oversized count, such as 300000, throws before the ArrayList is created,
        // so a bad buffer cannot make the decoder reserve a huge list.
        if (size < 0 || size > MAX_ENTRIES) {
            throw new IllegalArgumentException("Invalid weapon stat sync entry count: " + size);
        }

        List<WeaponStatOverrideLoader.SyncedWeaponStat> entries = new ArrayList<>(size);
        for (int index = 0; index < size; index++) {
            ResourceLocation itemId = buffer.m_130281_();
            WeaponStats meleeStats = readStats(buffer);
            // The flag is read first, and readStats runs only when the flag is true, which mirrors
            // encode.
            WeaponStats projectileStats = buffer.readBoolean() ? readStats(buffer) : null;
            boolean capturesProjectiles = buffer.readBoolean();
            entries.add(new WeaponStatOverrideLoader.SyncedWeaponStat(
                    itemId,
                    meleeStats,
                    projectileStats,
                    capturesProjectiles
            ));
        }
        return new WeaponStatsSyncPacket(entries);
    }

    /**
     * The fields are written as two doubles, a boolean, the category, a boolean and two doubles.
     * readStats must read them in exactly this order, because the WeaponStats constructor is
     * positional.
     */
    private static void writeStats(FriendlyByteBuf buffer, WeaponStats stats) {
        buffer.writeDouble(stats.bodyDamage());
        buffer.writeDouble(stats.defenseDamage());
        buffer.writeBoolean(stats.bleedingCapable());
        buffer.m_130068_(stats.category());
        buffer.writeBoolean(stats.bleedingExplicitlyDisabled());
        buffer.writeDouble(stats.staminaDamageMultiplier());
        buffer.writeDouble(stats.stunMultiplier());
    }

    private static WeaponStats readStats(FriendlyByteBuf buffer) {
        // Java evaluates arguments left to right, so these reads happen in the constructor's
        // parameter order, which matches writeStats.
        return new WeaponStats(
                buffer.readDouble(),
                buffer.readDouble(),
                buffer.readBoolean(),
                buffer.m_130066_(WeaponCategory.class),
                buffer.readBoolean(),
                buffer.readDouble(),
                buffer.readDouble()
        );
    }

    public static void handle(WeaponStatsSyncPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        // The client-only handler runs on the main thread and only on the client side.
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(
                Dist.CLIENT,
                () -> () -> ClientWeaponStatsSyncHandler.handle(packet)
        ));
        context.setPacketHandled(true);
    }
}
