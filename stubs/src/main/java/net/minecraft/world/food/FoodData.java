// Stand-in for the host (Minecraft/Forge), not the game: written from the mod's calls.
package net.minecraft.world.food;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.player.Player;

/** Food level 0-20, saturation, exhaustion (4.0 costs one saturation point or food point); regenerates health. */
public class FoodData {
    private int foodLevel = 20;
    private float saturationLevel = 5.0F;
    private float exhaustionLevel;
    private int tickTimer;

    public int m_38702_() { return foodLevel; }
    public void m_38705_(int level) { foodLevel = level; }
    public float m_38722_() { return saturationLevel; }
    public void m_38717_(float saturation) { saturationLevel = saturation; }
    public float m_150380_() { return exhaustionLevel; }
    public void m_150378_(float exhaustion) { exhaustionLevel = exhaustion; }

    public void addExhaustion(float amount) { exhaustionLevel = Math.min(exhaustionLevel + amount, 40.0F); }

    public void eat(int food, float saturationModifier) {
        foodLevel = Math.min(food + foodLevel, 20);
        saturationLevel = Math.min(saturationLevel + food * saturationModifier * 2.0F, foodLevel);
    }

    public boolean needsFood() { return foodLevel < 20; }

    /** One server tick for the player (normal difficulty, natural regeneration on). */
    public void tick(Player player) {
        // The game reads the difficulty here and on peaceful never lowers the food level; this
        // stub always takes the point once saturation is gone.
        if (exhaustionLevel > 4.0F) {
            exhaustionLevel -= 4.0F;
            if (saturationLevel > 0.0F) saturationLevel = Math.max(saturationLevel - 1.0F, 0.0F);
            else foodLevel = Math.max(foodLevel - 1, 0);
        }
        boolean hurt = player.m_21223_() > 0.0F && player.m_21223_() < player.m_21233_();
        if (saturationLevel > 0.0F && hurt && foodLevel >= 20) {
            if (++tickTimer >= 10) {
                float spent = Math.min(saturationLevel, 6.0F);
                player.m_5634_(spent / 6.0F);
                addExhaustion(spent);
                tickTimer = 0;
            }
        } else if (foodLevel >= 18 && hurt) {
            if (++tickTimer >= 80) {
                player.m_5634_(1.0F);
                addExhaustion(6.0F);
                tickTimer = 0;
            }
        } else if (foodLevel <= 0) {
            if (++tickTimer >= 80) {
                // The game stops starving at 10 health on easy and goes on to 0 on hard; this stub
                // keeps the normal floor of 1 health.
                if (player.m_21223_() > 1.0F) player.m_6469_(player.m_269291_().starve(), 1.0F);
                tickTimer = 0;
            }
        } else {
            tickTimer = 0;
        }
    }

    public void readAdditionalSaveData(CompoundTag tag) {
        if (tag.m_128441_("foodLevel")) {
            foodLevel = tag.m_128451_("foodLevel");
            tickTimer = tag.m_128451_("foodTickTimer");
            saturationLevel = tag.m_128457_("foodSaturationLevel");
            exhaustionLevel = tag.m_128457_("foodExhaustionLevel");
        }
    }

    public void addAdditionalSaveData(CompoundTag tag) {
        tag.m_128405_("foodLevel", foodLevel);
        tag.m_128405_("foodTickTimer", tickTimer);
        tag.m_128350_("foodSaturationLevel", saturationLevel);
        tag.m_128350_("foodExhaustionLevel", exhaustionLevel);
    }
}
