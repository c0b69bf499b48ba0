/*
 * Follows one body through four paths: a full player save loaded into a new ServerPlayer, a
 * respawn that keeps the body and one that resets it, an entity loaded from an old entity_data
 * capability tag, and a missing-mapping event for an old item id. Checks compare capability data
 * directly, either by summed leg damage or by the whole serialized tag.
 */
package com.obvilin.anatomy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import com.obvilin.TestHost;
import com.obvilin.fleshbone.anatomy.BodyPart;
import com.obvilin.fleshbone.data.IBodyData;
import com.obvilin.item.ObviLinItems;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.MissingMappingsEvent;
import org.junit.jupiter.api.Test;

import standin.StandInHost;

/** The body survives save and load and a respawn, is reset by death, an old-format body is imported, and old ids are remapped. */
class BodyPersistenceJobTest {

    @Test
    void aBodySurvivesSaveLoadAndRespawnAndAnOldBodyIsImported() {
        StandInHost host = TestHost.world();
        ServerPlayer victim = host.player();
        ServerPlayer attacker = Anatomy.swordsman(host, "Attacker", 30.0F);
        host.tick(20);
        // One swing from the attacker set up at pitch 30 must damage the legs; saved is taken
        // right after, for the whole-tag comparison on return.
        attacker.attack(victim);
        CompoundTag saved = Anatomy.body(victim).serializeNBT();
        double legs = legDamage(Anatomy.body(victim));
        assertTrue(legs > 0.0);

        // Saved with the player and loaded into a fresh one.
        CompoundTag nbt = victim.saveWithoutId(new CompoundTag());
        // A new ServerPlayer with the same profile loads the saved compound, so the body must come
        // back through the capability's own deserialize.
        ServerPlayer loaded = new ServerPlayer(host.server, host.level, victim.m_36316_());
        loaded.load(nbt);
        assertEquals(legs, legDamage(Anatomy.body(loaded)), 1.0e-9);

        // Back from the End: copied; respawn after death: reset.
        ServerPlayer returned = host.respawn(victim, false);
        assertEquals(saved, Anatomy.body(returned).serializeNBT());
        ServerPlayer respawned = host.respawn(returned, true);
        assertEquals(0.0, legDamage(Anatomy.body(respawned)));

        // A zombie saved by an older version: its body in the legacy entity_data capability.
        CompoundTag part = new CompoundTag();
        part.m_128405_("DamageDeciHp", 30);
        part.m_128405_("MaxHealthDeciHp", 120);
        CompoundTag parts = new CompoundTag();
        parts.m_128365_("LEFT_LEG", part);
        CompoundTag legacy = new CompoundTag();
        legacy.m_128365_("BodyParts", parts);
        CompoundTag caps = new CompoundTag();
        caps.m_128365_("iron_and_blood:entity_data", legacy);
        CompoundTag zombieNbt = new CompoundTag();
        zombieNbt.m_128365_("ForgeCaps", caps);
        LivingEntity zombie = EntityType.f_20501_.m_20615_(host.level);
        zombie.load(zombieNbt);
        host.level.m_7967_(zombie);
        // 30 of 120 is 25 percent, so the import must turn the deci values into injuryPercent 25.0
        // and mark itself done; the zombie is added to the level before this check.
        assertEquals(25.0, Anatomy.body(zombie).part(BodyPart.LEFT_LEG).injuryPercent(), 1.0e-9);
        assertTrue(Anatomy.body(zombie).legacyImportComplete());

        // An item id under the flesh_and_bone namespace must remap to the current LINEN_BANDAGE
        // item.
        MissingMappingsEvent missing = host.missingMappings(ForgeRegistries.Keys.ITEMS,
                List.of(new ResourceLocation("flesh_and_bone", "linen_bandage")));
        assertSame(ObviLinItems.LINEN_BANDAGE.get(), missing.getAllMappings().get(0).remapTarget());
    }

    /**
     * Sums LEFT_LEG and RIGHT_LEG damage; 0.0 means neither leg holds any.
     */
    private static double legDamage(IBodyData body) {
        return body.part(BodyPart.LEFT_LEG).damage() + body.part(BodyPart.RIGHT_LEG).damage();
    }
}
