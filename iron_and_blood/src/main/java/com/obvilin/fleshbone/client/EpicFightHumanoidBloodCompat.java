/*
 * Draws blood wound and armor-stain overlays on humanoids that Epic Fight renders, reaching Epic
 * Fight only through reflection so that nothing happens when its classes cannot be resolved. Api
 * resolves the needed classes and methods once, and register subscribes capturePreparedModel to
 * Epic Fight's prepare-model event. That handler stores a Pass (mesh, armature, pose matrices, a
 * copied pose stack, buffers, light) in a thread-local. A later finishPatchedRender call for the
 * same entity draws skin and per-slot armor overlays from each body part's injury and bleeding
 * values, then clears the Pass. Reflective and runtime failures are caught and logged once by
 * warnOnce.
 */
package com.obvilin.fleshbone.client;

import com.obvilin.ObviLinMod;
import com.obvilin.fleshbone.anatomy.BodyPart;
import com.obvilin.fleshbone.config.FleshBoneClientConfig;
import com.obvilin.fleshbone.visual.ArmorBloodStainData;
import com.obvilin.fleshbone.visual.HumanoidBloodVisualPolicy;
import com.mojang.blaze3d.vertex.PoseStack;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;

public final class EpicFightHumanoidBloodCompat {
    /**
     * Squared cutoff of 4096 that render compares against the m_20238_ value for the camera
     * position; past it, no overlays are drawn.
     */
    private static final double MAX_DISTANCE_SQUARED = 64.0 * 64.0;
    /**
     * At most one pending Pass per rendering thread; capturePreparedModel clears it before
     * capturing and finishPatchedRender clears it in its finally block, so a pass is never carried
     * to a later capture.
     */
    private static final ThreadLocal<Pass> ACTIVE_PASS = new ThreadLocal<>();
    /**
     * Volatile so the double-checked initialisation in api() publishes a fully built Api to other
     * threads.
     */
    private static volatile Api api;
    /**
     * Set by the first warnOnce call, after which further failures are not logged.
     */
    private static boolean warned;
    /**
     * Read and written only inside the synchronized register, so the listener is added at most
     * once.
     */
    private static boolean registered;

    private EpicFightHumanoidBloodCompat() {
    }

    /**
     * Idempotent hook-up; when Epic Fight cannot be resolved it returns without registering, and
     * since api() caches the unavailable result every later call returns early too.
     */
    public static synchronized void register() {
        if (registered) {
            return;
        }
        Api resolved = api();
        if (resolved == null) {
            return;
        }

        // Cancelled prepare-model events are not delivered (receiveCanceled is false), so they
        // never produce a Pass.
        MinecraftForge.EVENT_BUS.addListener(EventPriority.NORMAL, false,
                resolved.prepareModelEvent,
                EpicFightHumanoidBloodCompat::capturePreparedModel);
        registered = true;
    }

    /**
     * Runs for every prepare-model event and records the data needed to draw blood later with Epic
     * Fight's own skinned mesh, armature and pose matrices.
     */
    private static void capturePreparedModel(Event rawEvent) {
        // Cleared first so an event that fails any check below cannot leave an earlier entity's
        // pass pending.
        ACTIVE_PASS.remove();
        Api resolved = api();
        if (resolved == null) {
            return;
        }

        try {
            Object mesh = resolved.eventGetMesh.invoke(rawEvent);
            // Only humanoid meshes get overlays; any other mesh leaves no pass.
            if (mesh == null || !resolved.humanoidMesh.isInstance(mesh)) {
                return;
            }

            Object entityPatch = resolved.eventGetEntityPatch.invoke(rawEvent);
            Object original = resolved.getOriginal.invoke(entityPatch);
            if (!(original instanceof LivingEntity entity)) {
                return;
            }

            Object armature = resolved.getArmature.invoke(entityPatch);
            Object poseMatrices = armature == null ? null : resolved.getPoseMatrices.invoke(armature);
            Object rawPoseStack = resolved.eventGetPoseStack.invoke(rawEvent);
            Object rawBuffers = resolved.eventGetBuffer.invoke(rawEvent);
            Object rawLight = resolved.eventGetPackedLight.invoke(rawEvent);
            // Every piece must be present and of the expected type, including a pose array whose
            // component type is exactly OpenMatrix4f; otherwise nothing is captured.
            if (armature == null || !validPoseArray(resolved, poseMatrices)
                    || !(rawPoseStack instanceof PoseStack sourcePose)
                    || !(rawBuffers instanceof MultiBufferSource buffers)
                    || !(rawLight instanceof Integer packedLight)) {
                return;
            }

            // Copies the two matrices reached through m_85850_ into a separate PoseStack, so later
            // pushes or pops on the event's stack do not change what the stored pass draws with.
            PoseStack copiedPose = new PoseStack();
            copiedPose.m_85850_().m_252922_().set(sourcePose.m_85850_().m_252922_());
            copiedPose.m_85850_().m_252943_().set(sourcePose.m_85850_().m_252943_());
            // Stores the m_19879_ id rather than the entity, and finishPatchedRender and
            // isPatchedHumanoidPass match against it.
            ACTIVE_PASS.set(new Pass(resolved, mesh, armature, entity.m_19879_(), poseMatrices, copiedPose,
                    buffers, packedLight));
        } catch (ReflectiveOperationException | RuntimeException | LinkageError failure) {
            warnOnce(failure);
        }
    }

    /**
     * True only while a pass captured for an entity with the same m_19879_ id is pending on this
     * thread; false for a null entity.
     */
    public static boolean isPatchedHumanoidPass(LivingEntity entity) {
        Pass pass = ACTIVE_PASS.get();
        return pass != null && entity != null && pass.entityId == entity.m_19879_();
    }

    /**
     * Second half of the pair begun by capturePreparedModel; epicFightReplacedVanilla comes from
     * whether the living render event was cancelled.
     */
    public static void finishPatchedRender(LivingEntity entity, boolean epicFightReplacedVanilla) {
        Pass pass = ACTIVE_PASS.get();
        try {
            // Draws only when the ids match and the vanilla render was replaced; in every other
            // case the pass is simply discarded.
            if (pass != null && pass.entityId == entity.m_19879_() && epicFightReplacedVanilla) {
                render(pass, entity, pass.poseMatrices, pass.poseStack, pass.buffers, pass.packedLight);
            }
        } catch (ReflectiveOperationException | RuntimeException | LinkageError failure) {
            warnOnce(failure);
        } finally {
            // Always clears, even after a failed draw, so each captured pass is used at most once.
            ACTIVE_PASS.remove();
        }
    }

    /**
     * Loops over every BodyPart and draws a skin overlay and, where enabled, armor overlays for
     * the matching equipment slots, all with the captured armature and poses.
     */
    private static void render(Pass pass, LivingEntity entity, Object poseMatrices, PoseStack poseStack,
            MultiBufferSource buffers, int packedLight) throws ReflectiveOperationException {
        boolean skinEnabled = FleshBoneClientConfig.HUMANOID_WOUND_OVERLAYS.get();
        boolean armorEnabled = FleshBoneClientConfig.HUMANOID_ARMOR_BLOOD.get();
        // Returns early when both config toggles are off, when m_20145_ is true, when the pose
        // array is invalid, or when the distance value exceeds MAX_DISTANCE_SQUARED.
        if ((!skinEnabled && !armorEnabled) || entity.m_20145_()
                || !validPoseArray(pass.api, poseMatrices)
                || entity.m_20238_(Minecraft.m_91087_().f_91063_.m_109153_().m_90583_())
                        > MAX_DISTANCE_SQUARED) {
            return;
        }

        // With no client state every part reads injury and bleeding as 0.0, but the loop still
        // runs so armor stains can come from the item's own exposure data.
        var state = ClientHumanoidBloodStates.get(entity).orElse(null);
        try {
            HumanoidBloodTextures.LivingIdentity identity = HumanoidBloodTextures.LivingIdentity
                    .of(entity.m_20148_());
            for (BodyPart part : BodyPart.values()) {
                double injury = state == null ? 0.0 : state.injury(part);
                double bleeding = state == null ? 0.0 : state.bleeding(part);
                boolean wet = HumanoidBloodVisualPolicy.activelyBleeding(bleeding);
                // Actively bleeding parts get a brighter tint (0.92, 0.025, 0.018) and the others
                // a darker one (0.46, 0.012, 0.012); this tint is shared by the skin and armor
                // draws for the part.
                float red = wet ? 0.92F : 0.46F;
                float green = wet ? 0.025F : 0.012F;
                float blue = wet ? 0.018F : 0.012F;
                int tier = HumanoidBloodVisualPolicy.tier(injury, bleeding);

                // Tier 0 means no skin overlay; a null texture from selectSkin also skips the
                // draw.
                if (skinEnabled && tier > 0) {
                    ResourceLocation texture = HumanoidBloodTextures.selectSkin(tier, identity, part);
                    if (texture != null) {
                        draw(pass, pass.mesh, poseMatrices, poseStack, buffers, packedLight, texture,
                                red, green, blue, HumanoidBloodVisualPolicy.alpha(injury, bleeding));
                    }
                }

                if (armorEnabled) {
                    renderArmor(pass, entity, part, injury, bleeding, identity, poseMatrices, poseStack,
                            buffers, packedLight, red, green, blue);
                }
            }
        } catch (ReflectiveOperationException failure) {
            // Rethrown unchecked; finishPatchedRender catches it as a RuntimeException and passes
            // it to warnOnce.
            throw new CompatRenderException(failure);
        }
    }

    private static void renderArmor(Pass pass, LivingEntity entity, BodyPart part, double injury, double bleeding,
            HumanoidBloodTextures.LivingIdentity identity, Object poseMatrices, PoseStack poseStack,
            MultiBufferSource buffers, int packedLight, float red, float green, float blue)
            throws ReflectiveOperationException {
        // Head maps to the HEAD slot, torso and both arms to CHEST, and each leg to both LEGS and
        // FEET, so a leg can be stained twice.
        switch (part) {
            case HEAD -> renderArmorSlot(pass, entity, part, EquipmentSlot.HEAD, injury, bleeding,
                    identity, poseMatrices, poseStack, buffers, packedLight, red, green, blue);
            case TORSO, LEFT_ARM, RIGHT_ARM -> renderArmorSlot(pass, entity, part, EquipmentSlot.CHEST,
                    injury, bleeding, identity, poseMatrices, poseStack, buffers, packedLight,
                    red, green, blue);
            case LEFT_LEG, RIGHT_LEG -> {
                renderArmorSlot(pass, entity, part, EquipmentSlot.LEGS, injury, bleeding, identity,
                        poseMatrices, poseStack, buffers, packedLight, red, green, blue);
                renderArmorSlot(pass, entity, part, EquipmentSlot.FEET, injury, bleeding, identity,
                        poseMatrices, poseStack, buffers, packedLight, red, green, blue);
            }
        }
    }

    private static void renderArmorSlot(Pass pass, LivingEntity entity, BodyPart part, EquipmentSlot slot,
            double injury, double bleeding, HumanoidBloodTextures.LivingIdentity identity,
            Object poseMatrices, PoseStack poseStack, MultiBufferSource buffers, int packedLight,
            float red, float green, float blue) throws ReflectiveOperationException {
        ItemStack stack = entity.m_6844_(slot);
        // Skips empty or non-armor stacks and armor whose m_40402_ slot differs from the slot
        // being checked.
        if (!(stack.m_41720_() instanceof ArmorItem armor) || armor.m_40402_() != slot) {
            return;
        }

        double exposure = ArmorBloodStainData.exposurePercent(stack, part);
        boolean washedClean = ArmorBloodStainData.washedClean(stack);
        int tier = HumanoidBloodVisualPolicy.armorTier(injury, bleeding, exposure, washedClean);
        float alpha = HumanoidBloodVisualPolicy.armorAlpha(injury, bleeding, exposure, washedClean);
        // Both tier and alpha must be positive; washedClean and a low exposure can suppress the
        // stain even on a badly hurt part.
        if (tier <= 0 || alpha <= 0.0f) {
            return;
        }

        // Static call on Epic Fight's layer class, hence the null receiver; only SkinnedMesh
        // results are drawn because draw is resolved on SkinnedMesh.
        Object armorMesh = pass.api.getCachedArmorMesh.invoke(null, stack.m_41720_());
        if (armorMesh == null || !pass.api.skinnedMesh.isInstance(armorMesh)) {
            return;
        }
        ResourceLocation sourceTexture = armorTexture(pass.api, entity, stack, slot, armorMesh);
        // Mixes the item's registry key hash with the slot ordinal so different items and slots
        // pick different stain variants; for example a key hash of 100 and ordinal 3 give 31*100+3
        // = 3103.
        int salt = 31 * BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_()).hashCode() + slot.ordinal();
        ResourceLocation texture = HumanoidBloodTextures.selectArmor(tier, identity, part, salt, sourceTexture);
        if (texture != null) {
            draw(pass, armorMesh, poseMatrices, poseStack, buffers, packedLight, texture,
                    red, green, blue, alpha);
        }
    }

    /**
     * Prefers a custom texture path from the mesh's render properties; otherwise uses the vanilla
     * armor resource, replaced by an epicfight/ variant when one exists; null when neither yields
     * a ResourceLocation.
     */
    private static ResourceLocation armorTexture(Api api, LivingEntity entity, ItemStack stack,
            EquipmentSlot slot, Object armorMesh) throws ReflectiveOperationException {
        Object properties = api.getRenderProperties.invoke(armorMesh);
        if (properties != null) {
            Object custom = api.customTexturePath.invoke(properties);
            if (custom instanceof ResourceLocation location) {
                return location;
            }
        }

        // A null final argument asks for the resource with no layer suffix.
        Object value = api.getArmorResource.invoke(null, entity, stack, slot, null);
        if (!(value instanceof ResourceLocation base)) {
            return null;
        }
        // Inserts epicfight/ before the last path segment, e.g.
        // textures/models/armor/iron_layer_1.png becomes
        // textures/models/armor/epicfight/iron_layer_1.png, and a path with no slash such as
        // foo.png becomes epicfight/foo.png, keeping the same namespace.
        String path = base.m_135815_();
        int slash = path.lastIndexOf('/');
        ResourceLocation epicOverride = new ResourceLocation(base.m_135827_(),
                (slash < 0 ? "epicfight/" : path.substring(0, slash + 1) + "epicfight/")
                        + (slash < 0 ? path : path.substring(slash + 1)));
        // The override is used only when the m_213713_ lookup returns a present value; otherwise
        // the base texture is kept.
        return Minecraft.m_91087_().m_91098_().m_213713_(epicOverride).isPresent()
                ? epicOverride : base;
    }

    private static void draw(Pass pass, Object mesh, Object poseMatrices, PoseStack poseStack,
            MultiBufferSource buffers, int packedLight, ResourceLocation texture,
            float red, float green, float blue, float alpha) throws ReflectiveOperationException {
        // Argument order must match the draw signature resolved in Api.create: pose stack,
        // buffers, blood render type, light, RGBA, overlay, armature and pose array.
        pass.api.draw.invoke(mesh, poseStack, buffers, HumanoidBloodRenderTypes.blood(texture), packedLight,
                red, green, blue, alpha,
                OverlayTexture.f_118083_, pass.armature, poseMatrices);
    }

    /**
     * Requires an exact OpenMatrix4f[] (not a subclass array), because draw was resolved with that
     * array type as its last parameter.
     */
    private static boolean validPoseArray(Api api, Object poses) {
        return poses != null && poses.getClass().isArray()
                && poses.getClass().getComponentType() == api.openMatrix;
    }

    /**
     * Lazily resolves Api once under the class lock with a double check; a failed resolution is
     * cached too, so Api.create is not retried and callers get null.
     */
    private static Api api() {
        Api current = api;
        if (current != null) {
            return current.available ? current : null;
        }
        synchronized (EpicFightHumanoidBloodCompat.class) {
            current = api;
            if (current == null) {
                current = Api.create();
                api = current;
            }
        }
        return current.available ? current : null;
    }

    /**
     * Only the first failure is logged; an InvocationTargetException is unwrapped so the message
     * shows the exception thrown inside Epic Fight.
     */
    private static void warnOnce(Throwable failure) {
        if (warned) {
            return;
        }
        warned = true;
        Throwable cause = failure instanceof InvocationTargetException && failure.getCause() != null
                ? failure.getCause() : failure;
        ObviLinMod.LOGGER.warn(
                "Epic Fight humanoid blood rendering was disabled safely: {}", cause.toString());
    }

    /**
     * Snapshot of one prepare-model event, matched to a later render by entityId.
     */
    private record Pass(Api api, Object mesh, Object armature, int entityId, Object poseMatrices,
            PoseStack poseStack, MultiBufferSource buffers, int packedLight) {
    }

    /**
     * Unchecked wrapper that lets render rethrow a reflective failure from inside its per-part
     * loop.
     */
    private static final class CompatRenderException extends RuntimeException {
        private CompatRenderException(Throwable cause) {
            super(cause);
        }
    }

    /**
     * Reflective handles into Epic Fight; when available is false every other field is null and
     * api() hides the instance.
     */
    private static final class Api {
        private final boolean available;
        private final Class<?> openMatrix;
        private final Class<?> humanoidMesh;
        private final Class<?> skinnedMesh;
        private final Class<? extends Event> prepareModelEvent;
        private final Method eventGetMesh;
        private final Method eventGetEntityPatch;
        private final Method eventGetPoseStack;
        private final Method eventGetBuffer;
        private final Method eventGetPackedLight;
        private final Method getOriginal;
        private final Method getArmature;
        private final Method getPoseMatrices;
        private final Method draw;
        private final Method getCachedArmorMesh;
        private final Method getArmorResource;
        private final Method getRenderProperties;
        private final Method customTexturePath;

        private Api(boolean available, Class<?> openMatrix, Class<?> humanoidMesh, Class<?> skinnedMesh,
                Class<? extends Event> prepareModelEvent, Method eventGetMesh,
                Method eventGetEntityPatch, Method eventGetPoseStack, Method eventGetBuffer,
                Method eventGetPackedLight, Method getOriginal, Method getArmature,
                Method getPoseMatrices, Method draw, Method getCachedArmorMesh, Method getArmorResource,
                Method getRenderProperties, Method customTexturePath) {
            this.available = available;
            this.openMatrix = openMatrix;
            this.humanoidMesh = humanoidMesh;
            this.skinnedMesh = skinnedMesh;
            this.prepareModelEvent = prepareModelEvent;
            this.eventGetMesh = eventGetMesh;
            this.eventGetEntityPatch = eventGetEntityPatch;
            this.eventGetPoseStack = eventGetPoseStack;
            this.eventGetBuffer = eventGetBuffer;
            this.eventGetPackedLight = eventGetPackedLight;
            this.getOriginal = getOriginal;
            this.getArmature = getArmature;
            this.getPoseMatrices = getPoseMatrices;
            this.draw = draw;
            this.getCachedArmorMesh = getCachedArmorMesh;
            this.getArmorResource = getArmorResource;
            this.getRenderProperties = getRenderProperties;
            this.customTexturePath = customTexturePath;
        }

        /**
         * Any missing class or method makes the whole Api unavailable, so either all overlays are
         * possible or none.
         */
        private static Api create() {
            try {
                ClassLoader loader = EpicFightHumanoidBloodCompat.class.getClassLoader();
                // Looks classes up with initialize set to false, so resolving them does not run
                // their static initialisers.
                Class<?> patch = Class.forName(
                        "yesman.epicfight.world.capabilities.entitypatch.LivingEntityPatch", false, loader);
                Class<?> armature = Class.forName("yesman.epicfight.api.model.Armature", false, loader);
                Class<?> openMatrix = Class.forName(
                        "yesman.epicfight.api.utils.math.OpenMatrix4f", false, loader);
                Class<?> skinnedMesh = Class.forName("yesman.epicfight.api.client.model.SkinnedMesh", false, loader);
                Class<?> humanoidMesh = Class.forName("yesman.epicfight.client.mesh.HumanoidMesh", false, loader);
                Class<?> wearable = Class.forName(
                        "yesman.epicfight.client.renderer.patched.layer.WearableItemLayer", false, loader);
                Class<?> renderProperties = Class.forName(
                        "yesman.epicfight.api.client.model.Mesh$RenderProperties", false, loader);
                Class<?> prepareEvent = Class.forName(
                        "yesman.epicfight.api.client.forgeevent.PrepareModelEvent", false, loader);
                // The array class is looked up by its binary name because draw takes an
                // OpenMatrix4f[] parameter.
                Class<?> poseArray = Class.forName(
                        "[Lyesman.epicfight.api.utils.math.OpenMatrix4f;", false, loader);
                return new Api(true, openMatrix, humanoidMesh, skinnedMesh,
                        prepareEvent.asSubclass(Event.class),
                        prepareEvent.getMethod("getMesh"), prepareEvent.getMethod("getEntityPatch"),
                        prepareEvent.getMethod("getPoseStack"), prepareEvent.getMethod("getBuffer"),
                        prepareEvent.getMethod("getPackedLight"), patch.getMethod("getOriginal"),
                        patch.getMethod("getArmature"), armature.getMethod("getPoseMatrices"),
                        skinnedMesh.getMethod("draw", PoseStack.class, MultiBufferSource.class, RenderType.class,
                                int.class, float.class, float.class, float.class, float.class,
                                int.class, armature, poseArray),
                        wearable.getMethod("getCachedModel", Item.class),
                        wearable.getMethod("getArmorResource", Entity.class, ItemStack.class,
                                EquipmentSlot.class, String.class),
                        skinnedMesh.getMethod("getRenderProperties"), renderProperties.getMethod("customTexturePath"));
            } catch (ReflectiveOperationException | RuntimeException | LinkageError failure) {
                // Logs the failure and returns a placeholder that api() treats as unavailable.
                warnOnce(failure);
                return new Api(false, null, null, null, null, null, null, null, null, null,
                        null, null, null, null, null, null, null, null);
            }
        }
    }
}
