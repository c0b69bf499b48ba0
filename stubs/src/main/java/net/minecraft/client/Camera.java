// Stand-in for the host (Minecraft/Forge), not the game: written from the mod's calls.
package net.minecraft.client;

import net.minecraft.world.phys.Vec3;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/** Camera position and orientation (yaw/pitch in degrees), set by the stand-in driver. */
public class Camera {
    private Vec3 position = new Vec3(0.0D, 0.0D, 0.0D);
    private float yaw;
    private float pitch;
    private final Quaternionf rotation = new Quaternionf();
    private final Vector3f up = new Vector3f(0.0F, 1.0F, 0.0F);
    private final Vector3f left = new Vector3f(1.0F, 0.0F, 0.0F);

    public Vec3 m_90583_() {
        return position;
    }

    public Vector3f m_253028_() {
        return up;
    }

    public Vector3f m_252775_() {
        return left;
    }

    public Quaternionf m_253121_() {
        return rotation;
    }

    /** Stand-in: place the camera. */
    public void standInSet(Vec3 position, float yaw, float pitch) {
        this.position = position;
        this.yaw = yaw;
        this.pitch = pitch;
        rotation.rotationYXZ((float) Math.PI - yaw * ((float) Math.PI / 180F), -pitch * ((float) Math.PI / 180F), 0.0F);
        up.set(0.0F, 1.0F, 0.0F).rotate(rotation);
        left.set(1.0F, 0.0F, 0.0F).rotate(rotation);
    }

    public float standInYaw() {
        return yaw;
    }

    public float standInPitch() {
        return pitch;
    }
}
