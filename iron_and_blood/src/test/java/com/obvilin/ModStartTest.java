/*
 * Boots a test world through TestHost, then checks how many registry entries the mod owns, that
 * one datapack registry holds iron_and_blood:iron_blood, that the network channel has 20 messages,
 * and that the common config file was written with a [combat] section.
 */
package com.obvilin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.Predicate;

import com.obvilin.network.ObviLinNetwork;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.ForgeRegistry;
import net.minecraftforge.registries.IForgeRegistry;
import org.junit.jupiter.api.Test;

class ModStartTest {

    @Test
    void bootRegistersContentPacketsAndConfig() throws Exception {
        TestHost.world();

        // Each count keeps only keys whose m_135827_ is iron_and_blood, so other namespaces never
        // change these numbers; adding or removing an item, effect, sound or particle type means
        // changing the matching expected value.
        assertEquals(4, count(ForgeRegistries.ITEMS));
        assertEquals(2, count(ForgeRegistries.MOB_EFFECTS));
        assertEquals(6, count(ForgeRegistries.SOUND_EVENTS));
        assertEquals(5, count(ForgeRegistries.PARTICLE_TYPES));
        assertTrue(ForgeRegistry.byKey(Registries.f_279569_).containsKey(new ResourceLocation("iron_and_blood", "iron_blood")));
        // 20 is the number of message types registered on ObviLinNetwork.CHANNEL; a new packet
        // class needs this raised.
        assertEquals(20, ObviLinNetwork.CHANNEL.registeredMessages().size());

        // The file is read from the run directory TestHost boots the mod in, so it exists only
        // after world() has run.
        Path config = TestHost.RUN_DIR.resolve("config/iron_and_blood-common.toml");
        assertTrue(Files.isRegularFile(config));
        assertTrue(Files.readString(config).contains("[combat]"));
    }

    private static long count(IForgeRegistry<?> registry) {
        Predicate<ResourceLocation> ours = id -> id.m_135827_().equals("iron_and_blood");
        return registry.getKeys().stream().filter(ours).count();
    }
}
