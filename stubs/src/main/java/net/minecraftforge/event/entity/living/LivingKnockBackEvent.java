// Stand-in for the host (Minecraft/Forge), not the game: written from the mod's calls.
package net.minecraftforge.event.entity.living;

import net.minecraft.world.entity.LivingEntity;

/**
 * Forge also keeps the original strength and ratios; here the setters overwrite the only copy.
 */
public class LivingKnockBackEvent extends LivingEvent {
    private float strength;
    private double ratioX;
    private double ratioZ;

    public LivingKnockBackEvent(LivingEntity target, float strength, double ratioX, double ratioZ) {
        super(target);
        this.strength = strength;
        this.ratioX = ratioX;
        this.ratioZ = ratioZ;
    }

    public boolean isCancelable() { return true; }

    public float getStrength() { return strength; }
    public void setStrength(float strength) { this.strength = strength; }
    public double getRatioX() { return ratioX; }
    public void setRatioX(double ratioX) { this.ratioX = ratioX; }
    public double getRatioZ() { return ratioZ; }
    public void setRatioZ(double ratioZ) { this.ratioZ = ratioZ; }
}
