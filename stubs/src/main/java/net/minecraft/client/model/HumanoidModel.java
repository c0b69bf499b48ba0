// Stand-in for the host (Minecraft/Forge), not the game: written from the mod's calls.
package net.minecraft.client.model;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.client.IArmPoseTransformer;

public class HumanoidModel<T extends LivingEntity> extends EntityModel<T> {
    public final ModelPart f_102808_ = new ModelPart();
    public final ModelPart f_102809_ = new ModelPart();
    public final ModelPart f_102810_ = new ModelPart();
    public final ModelPart f_102811_ = new ModelPart();
    public final ModelPart f_102812_ = new ModelPart();
    public final ModelPart f_102813_ = new ModelPart();
    public final ModelPart f_102814_ = new ModelPart();

    /**
     * Root is ignored and every part is a new empty ModelPart; the game reads the head, hat, body
     * and limbs from root's children.
     */
    public HumanoidModel(ModelPart root) {
    }

    public void m_102872_(HumanoidModel<T> other) {
        // The game also copies arm poses and crouching; only the parts are copied here.
        other.f_102808_.m_104315_(f_102808_);
        other.f_102809_.m_104315_(f_102809_);
        other.f_102810_.m_104315_(f_102810_);
        other.f_102811_.m_104315_(f_102811_);
        other.f_102812_.m_104315_(f_102812_);
        other.f_102813_.m_104315_(f_102813_);
        other.f_102814_.m_104315_(f_102814_);
    }

    public void m_8009_(boolean visible) {
        f_102808_.f_104207_ = visible;
        f_102809_.f_104207_ = visible;
        f_102810_.f_104207_ = visible;
        f_102811_.f_104207_ = visible;
        f_102812_.f_104207_ = visible;
        f_102813_.f_104207_ = visible;
        f_102814_.f_104207_ = visible;
    }

    /** Arm poses; Forge lets mods add more with create(...), so this is a class rather than an enum. */
    public static final class ArmPose {
        private final String name;
        private final boolean twoHanded;
        private final IArmPoseTransformer transformer;

        private ArmPose(String name, boolean twoHanded, IArmPoseTransformer transformer) {
            this.name = name;
            this.twoHanded = twoHanded;
            this.transformer = transformer;
        }

        public static ArmPose create(String name, boolean twoHanded, IArmPoseTransformer transformer) {
            return new ArmPose(name, twoHanded, transformer);
        }

        @Override
        public String toString() {
            return name;
        }
    }
}
