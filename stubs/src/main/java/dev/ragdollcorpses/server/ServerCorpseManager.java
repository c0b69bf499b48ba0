// Stand-in for the optional corpse mod's API, not that mod: written from this mod's reflective calls.
package dev.ragdollcorpses.server;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.fml.ModList;

/** A corpse for every living entity that dies while installed: its own id, the dead entity's id, the
 *  spot it died at (its anchor) and the server tick it appeared on. */
public final class ServerCorpseManager {
    public static final String MOD_ID = "ragdollcorpses";
    private static final List<Corpse> CORPSES = new ArrayList<>();
    private static boolean installed;
    private static boolean listening;

    private ServerCorpseManager() {
    }

    private record Corpse(UUID id, UUID owner, Vec3 anchor, MinecraftServer server, int createdTick) {
    }

    public static synchronized void install() {
        installed = true;
        ModList.get().addLoadedMod(MOD_ID);
        if (!listening) {
            listening = true;
            MinecraftForge.EVENT_BUS.addListener(EventPriority.LOWEST, false, LivingDeathEvent.class, ServerCorpseManager::onDeath);
        }
    }

    public static synchronized void uninstall() {
        installed = false;
        CORPSES.clear();
        ModList.get().standInRemoveLoadedMod(MOD_ID);
    }

    private static synchronized void onDeath(LivingDeathEvent event) {
        MinecraftServer server = event.getEntity().m_20194_();
        if (!installed || server == null) return;
        CORPSES.add(new Corpse(UUID.randomUUID(), event.getEntity().m_20148_(), event.getEntity().m_20182_(), server, server.m_129921_()));
    }

    /** The newest corpse of that entity no older than maxAgeTicks, or null. */
    public static synchronized UUID findNewCorpseId(MinecraftServer server, UUID entityId, int maxAgeTicks) {
        for (int i = CORPSES.size() - 1; i >= 0; i--) {
            Corpse corpse = CORPSES.get(i);
            if (corpse.server == server && corpse.owner.equals(entityId) && server.m_129921_() - corpse.createdTick <= maxAgeTicks) {
                return corpse.id;
            }
        }
        return null;
    }

    public static synchronized Vec3 findCorpseAnchor(MinecraftServer server, UUID corpseId) {
        for (Corpse corpse : CORPSES) {
            if (corpse.server == server && corpse.id.equals(corpseId)) return corpse.anchor;
        }
        return null;
    }
}
