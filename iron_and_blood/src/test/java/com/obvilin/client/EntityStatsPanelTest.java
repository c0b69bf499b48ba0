package com.obvilin.client;

import static com.obvilin.client.ScreenInput.click;
import static com.obvilin.client.ScreenInput.fields;
import static com.obvilin.client.ScreenInput.search;
import static com.obvilin.client.ScreenInput.type;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import com.obvilin.TestHost;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import org.junit.jupiter.api.Test;

import standin.StandInHost;

class EntityStatsPanelTest {

    // A zombie's max health saved from the Entity stats panel (size variants off) applies to a zombie without a reload.
    @Test
    void maxHealthSavedFromPanelApplies() throws Exception {
        StandInHost host = ConfigScreenTest.openConfigScreen();
        click("Entity stats");
        type(fields().get(0), "minecraft:zombie");
        type(fields().get(1), "40");
        click("SIZE: INHERIT");
        click("SIZE: ON");
        click("SAVE");
        try {
            assertTrue(Files.readString(TestHost.RUN_DIR.resolve(Path.of("config", "iron_and_blood", "entity_stats.json")))
                    .contains("minecraft:zombie"));
            LivingEntity zombie = (LivingEntity) host.spawn(new ResourceLocation("minecraft", "zombie"), 3.5, 64, 0.5);
            host.tick(20);
            // The saved max health is the base; the creature health curve then scales it as for any mob.
            assertEquals(40.0D, zombie.m_21051_(Attributes.f_22276_).m_22115_());
        } finally {
            type(fields().get(0), "minecraft:zombie");
            click("DELETE");
        }
    }

    // Humanoids panel: the entity picker's search takes keys as it opens and after each rebuild; the pick fills the field.
    @Test
    void entityPickedFromSearchFillsTheHumanoidForm() {
        ConfigScreenTest.openConfigScreen();
        click("Humanoids");
        click("BROWSE ENTITIES");
        search("zombie");
        click("minecraft:zombie");
        assertEquals("minecraft:zombie", fields().get(0).m_94155_());
    }
}
