/*
 * Render layer that draws blood overlays on humanoid entities within 64 blocks of the camera, for
 * each of the six body parts. The per-frame pass reads injury and bleeding from
 * ClientHumanoidBloodStates, turns them into a tier, color and alpha through
 * HumanoidBloodVisualPolicy, draws a skin stain on the carrier model's base and outer parts, then
 * draws a stain on the armor piece covering that part. Armor stains also depend on exposure and
 * washed-clean data stored on the item stack. Textures come from HumanoidBloodTextures and render
 * types from HumanoidBloodRenderTypes.
 */
package com.obvilin.fleshbone.client;

import com.obvilin.fleshbone.anatomy.BodyPart;
import com.obvilin.fleshbone.config.FleshBoneClientConfig;
import com.obvilin.fleshbone.visual.ArmorBloodStainData;
import com.obvilin.fleshbone.visual.HumanoidBloodVisualPolicy;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.Model;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.client.ForgeHooksClient;

public final class HumanoidBloodLayer<T extends LivingEntity, M extends HumanoidModel<T>> extends RenderLayer<T, M> {
    /**
     * Compared against a squared distance, so no square root is needed; 64 × 64 = 4096 means 64
     * blocks.
     */
    private static final double MAX_DISTANCE_SQUARED = 64.0 * 64.0;
    /**
     * Built once in the constructor and reused every frame; innerArmor is the fallback model for
     * the LEGS slot, outerArmor for every other slot.
     */
    private final HumanoidModel<T> innerArmor;
    private final HumanoidModel<T> outerArmor;

    public HumanoidBloodLayer(RenderLayerParent<T, M> parent, EntityModelSet models) {
        super(parent);
        this.innerArmor = new HumanoidModel<>(models.m_171103_(ModelLayers.f_171164_));
        this.outerArmor = new HumanoidModel<>(models.m_171103_(ModelLayers.f_171165_));
    }

    /**
     * Returns before drawing when the compat check claims this pass, when both overlay options are
     * off, when m_20145_ is true, or when the entity is too far away. After that each BodyPart is
     * processed independently, so one part's missing texture or bare armor slot does not affect
     * the others.
     */
    @Override
    public void m_6494_(
            PoseStack poseStack,
            MultiBufferSource bufferSource,
            int packedLight,
            T entity,
            float limbSwing,
            float limbSwingAmount,
            float partialTick,
            float ageInTicks,
            float netHeadYaw,
            float headPitch
    ) {
        if (EpicFightHumanoidBloodCompat.isPatchedHumanoidPass(entity)) {
            return;
        }
        boolean skinOverlay = FleshBoneClientConfig.HUMANOID_WOUND_OVERLAYS.get();
        boolean armorOverlay = FleshBoneClientConfig.HUMANOID_ARMOR_BLOOD.get();
        if ((!skinOverlay && !armorOverlay)
                || entity.m_20145_()
                || entity.m_20238_(Minecraft.m_91087_().f_91063_.m_109153_().m_90583_()) > MAX_DISTANCE_SQUARED) {
            return;
        }
        // With no stored state every part reads zero injury and bleeding, but the armor pass still
        // runs so stains on the stack can show.
        ClientHumanoidBloodStates.State state = ClientHumanoidBloodStates.get(entity).orElse(null);
        HumanoidModel<T> carrier = m_117386_();
        // The identity is derived from m_20148_ on the entity and passed to every texture
        // selection, so stain variants stay tied to that entity.
        HumanoidBloodTextures.LivingIdentity identity = HumanoidBloodTextures.LivingIdentity.of(entity.m_20148_());
        for (BodyPart part : BodyPart.values()) {
            double injury = state == null ? 0.0 : state.injury(part);
            double bleeding = state == null ? 0.0 : state.bleeding(part);
            int tier = HumanoidBloodVisualPolicy.tier(injury, bleeding);
            boolean active = HumanoidBloodVisualPolicy.activelyBleeding(bleeding);
            // Active bleeding uses a bright red; otherwise red is exactly half (0.46 against 0.92)
            // and green and blue are lower still, giving a darker stain.
            float red = active ? 0.92F : 0.46F;
            float green = active ? 0.025F : 0.012F;
            float blue = active ? 0.018F : 0.012F;
            if (skinOverlay && tier > 0) {
                ResourceLocation texture = HumanoidBloodTextures.selectSkin(tier, identity, part);
                if (texture != null) {
                    float alpha = HumanoidBloodVisualPolicy.alpha(injury, bleeding);
                    // One consumer serves both the base part and its outer-layer twin, since both
                    // use the same texture and color.
                    VertexConsumer consumer = bufferSource.m_6299_(HumanoidBloodRenderTypes.blood(texture));
                    renderPart(partFor(carrier, part), poseStack, consumer, packedLight, red, green, blue, alpha);
                    renderPlayerOuterSkin(carrier, part, poseStack, consumer, packedLight, red, green, blue, alpha);
                }
            }
            renderStandardArmor(entity, carrier, part, poseStack, bufferSource, packedLight, red, green, blue, injury, bleeding, identity);
        }
    }

    /**
     * For a PlayerModel each body part maps to its outer-layer part, so the stain also covers
     * those parts. Any other humanoid model has only the hat part, so only HEAD gets a second draw
     * there.
     */
    private static void renderPlayerOuterSkin(
            HumanoidModel<?> carrier,
            BodyPart part,
            PoseStack poseStack,
            VertexConsumer consumer,
            int packedLight,
            float red,
            float green,
            float blue,
            float alpha
    ) {
        if (carrier instanceof PlayerModel<?> player) {
            ModelPart outer = switch (part) {
                case HEAD -> player.f_102809_;
                case TORSO -> player.f_103378_;
                case RIGHT_ARM -> player.f_103375_;
                case LEFT_ARM -> player.f_103374_;
                case RIGHT_LEG -> player.f_103377_;
                case LEFT_LEG -> player.f_103376_;
            };
            renderPart(outer, poseStack, consumer, packedLight, red, green, blue, alpha);
            return;
        }
        if (part == BodyPart.HEAD) {
            renderPart(carrier.f_102809_, poseStack, consumer, packedLight, red, green, blue, alpha);
        }
    }

    private void renderStandardArmor(
            T entity,
            HumanoidModel<T> carrier,
            BodyPart part,
            PoseStack poseStack,
            MultiBufferSource bufferSource,
            int packedLight,
            float red,
            float green,
            float blue,
            double injury,
            double bleeding,
            HumanoidBloodTextures.LivingIdentity identity
    ) {
        if (!FleshBoneClientConfig.HUMANOID_ARMOR_BLOOD.get()) {
            return;
        }
        // Torso and both arms share the CHEST slot; each leg is checked against both LEGS and
        // FEET, so one leg can receive two armor stains.
        switch (part) {
            case HEAD -> renderArmorSlot(entity, carrier, part, EquipmentSlot.HEAD, poseStack, packedLight,
                    red, green, blue, injury, bleeding, bufferSource, identity);
            case TORSO, LEFT_ARM, RIGHT_ARM -> renderArmorSlot(entity, carrier, part, EquipmentSlot.CHEST, poseStack, packedLight,
                    red, green, blue, injury, bleeding, bufferSource, identity);
            case LEFT_LEG, RIGHT_LEG -> {
                renderArmorSlot(entity, carrier, part, EquipmentSlot.LEGS, poseStack, packedLight,
                        red, green, blue, injury, bleeding, bufferSource, identity);
                renderArmorSlot(entity, carrier, part, EquipmentSlot.FEET, poseStack, packedLight,
                        red, green, blue, injury, bleeding, bufferSource, identity);
            }
        }
    }

    /**
     * Draws one stain on the armor in one slot, covering only the given body part. The armor's own
     * model is posed and then hidden except for that part, and its visibility flags are put back
     * afterwards whatever happens during drawing.
     */
    private void renderArmorSlot(
            T entity,
            HumanoidModel<T> carrier,
            BodyPart part,
            EquipmentSlot slot,
            PoseStack poseStack,
            int packedLight,
            float red,
            float green,
            float blue,
            double injury,
            double bleeding,
            MultiBufferSource bufferSource,
            HumanoidBloodTextures.LivingIdentity identity
    ) {
        ItemStack stack = entity.m_6844_(slot);
        // Only an ArmorItem whose m_40402_() equals the slot being drawn qualifies; anything else
        // in the slot gets no stain.
        if (!(stack.m_41720_() instanceof ArmorItem armorItem) || armorItem.m_40402_() != slot) {
            return;
        }
        double exposure = ArmorBloodStainData.exposurePercent(stack, part);
        boolean cleaned = ArmorBloodStainData.washedClean(stack);
        int tier = HumanoidBloodVisualPolicy.armorTier(injury, bleeding, exposure, cleaned);
        float alpha = HumanoidBloodVisualPolicy.armorAlpha(injury, bleeding, exposure, cleaned);
        if (tier == 0 || alpha <= 0.0F) {
            return;
        }
        HumanoidModel<T> defaultModel = slot == EquipmentSlot.LEGS ? innerArmor : outerArmor;
        Model model;
        // The Forge armor-model hook can run code from other mods; a failure there skips this slot
        // instead of aborting the whole layer.
        try {
            model = ForgeHooksClient.getArmorModel(entity, stack, slot, defaultModel);
        } catch (RuntimeException | LinkageError ignored) {
            return;
        }
        if (!(model instanceof HumanoidModel<?> humanoidArmor)) {
            return;
        }
        // The salt is 31 × the item id's hash plus the slot ordinal, so the same item id in two
        // different slots yields different salts.
        int itemIdHash = BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_()).hashCode();
        int salt = 31 * itemIdHash + slot.ordinal();
        ResourceLocation armorTexture = resolveArmorTexture(entity, stack, armorItem, slot);
        ResourceLocation texture = HumanoidBloodTextures.selectArmor(tier, identity, part, salt, armorTexture);
        if (texture == null) {
            return;
        }
        VertexConsumer consumer = bufferSource.m_6299_(HumanoidBloodRenderTypes.blood(texture));
        // The unchecked cast is needed because getArmorModel returns a plain Model; the instanceof
        // check above guarantees it is a HumanoidModel.
        @SuppressWarnings("unchecked") HumanoidModel<T> armorModel = (HumanoidModel<T>) humanoidArmor;
        carrier.m_102872_(armorModel);
        // The snapshot is taken after m_102872_ and before hiding parts, so the finally block
        // restores the model's flags even if drawing throws.
        VisibilitySnapshot visibility = VisibilitySnapshot.capture(armorModel);
        try {
            armorModel.m_8009_(false);
            ModelPart armorPart = partFor(armorModel, part);
            armorPart.f_104207_ = true;
            renderPart(armorPart, poseStack, consumer, packedLight, red, green, blue, alpha);
        } finally {
            visibility.restore(armorModel);
        }
    }

    /**
     * Rebuilds the armor texture path from the material name, splitting any namespace prefix:
     * "iron" in CHEST gives "minecraft:textures/models/armor/iron_layer_1.png", and "mymod:steel"
     * in LEGS gives "mymod:textures/models/armor/steel_layer_2.png". Forge may substitute its own
     * path; any exception yields null.
     */
    private static ResourceLocation resolveArmorTexture(LivingEntity entity, ItemStack stack, ArmorItem item, EquipmentSlot slot) {
        try {
            String material = item.m_40401_().m_6082_();
            String namespace = "minecraft";
            int separator = material.indexOf(':');
            if (separator >= 0) {
                namespace = material.substring(0, separator);
                material = material.substring(separator + 1);
            }
            String vanillaPath = String.format(
                    Locale.ROOT,
                    "%s:textures/models/armor/%s_layer_%d.png",
                    namespace,
                    material,
                    slot == EquipmentSlot.LEGS ? 2 : 1
            );
            String override = ForgeHooksClient.getArmorTexture(
                    entity,
                    stack,
                    vanillaPath,
                    slot,
                    null
            );
            // A null or blank override falls back to the vanilla path, and a null parse result
            // leads to one more parse of that path.
            ResourceLocation texture = ResourceLocation.m_135820_(override == null || override.isBlank()
                    ? vanillaPath
                    : override);
            return texture == null ? ResourceLocation.m_135820_(vanillaPath) : texture;
        } catch (RuntimeException | LinkageError ignored) {
            return null;
        }
    }

    private static ModelPart partFor(HumanoidModel<?> model, BodyPart part) {
        return switch (part) {
            case HEAD -> model.f_102808_;
            case TORSO -> model.f_102810_;
            case RIGHT_ARM -> model.f_102811_;
            case LEFT_ARM -> model.f_102812_;
            case RIGHT_LEG -> model.f_102813_;
            case LEFT_LEG -> model.f_102814_;
        };
    }

    private static void renderPart(
            ModelPart part,
            PoseStack poseStack,
            VertexConsumer consumer,
            int packedLight,
            float red,
            float green,
            float blue,
            float alpha
    ) {
        // Skips null parts, parts whose f_104207_ flag is false and parts where m_171326_ returns
        // true, so hidden parts never get a stain.
        if (part == null || !part.f_104207_ || part.m_171326_()) {
            return;
        }
        part.m_104306_(poseStack, consumer, packedLight, OverlayTexture.f_118083_, red, green, blue, alpha);
    }

    /**
     * Holds the seven visibility flags renderArmorSlot changes, head and hat included, so it can
     * put back exactly what the model had before.
     */
    private record VisibilitySnapshot(
            boolean head,
            boolean hat,
            boolean body,
            boolean leftArm,
            boolean rightArm,
            boolean leftLeg,
            boolean rightLeg
    ) {
        private static VisibilitySnapshot capture(HumanoidModel<?> model) {
            return new VisibilitySnapshot(
                    model.f_102808_.f_104207_,
                    model.f_102809_.f_104207_,
                    model.f_102810_.f_104207_,
                    model.f_102812_.f_104207_,
                    model.f_102811_.f_104207_,
                    model.f_102814_.f_104207_,
                    model.f_102813_.f_104207_
            );
        }

        private void restore(HumanoidModel<?> model) {
            model.f_102808_.f_104207_ = head;
            model.f_102809_.f_104207_ = hat;
            model.f_102810_.f_104207_ = body;
            model.f_102812_.f_104207_ = leftArm;
            model.f_102811_.f_104207_ = rightArm;
            model.f_102814_.f_104207_ = leftLeg;
            model.f_102813_.f_104207_ = rightLeg;
        }
    }
}
