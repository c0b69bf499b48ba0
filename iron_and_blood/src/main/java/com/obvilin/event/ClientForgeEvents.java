/*
 * Client-only Forge listeners that pass each render, camera, tick, sound and tooltip event to
 * client effect helpers, and that turn a held use key into hemostasis packets for the server. Two
 * static fields, pressureWasDown and pressureRetryTicks, carry the pressure input between client
 * ticks; they are cleared when the player is cloned, logs out, or is absent. The tooltip path
 * first strips vanilla attribute lines and any earlier bloodstain line. It then inserts the
 * resolved weapon and armor figures after the slot's modifier header, and a bloodstain percentage
 * after a weight line or after those figures.
 */
package com.obvilin.event;

import com.google.common.collect.Multimap;
import com.obvilin.client.BloodPoolParticle;
import com.obvilin.client.BloodSplashOverlay;
import com.obvilin.client.ClientAttackSoundController;
import com.obvilin.client.ClientBleedingCameraTingle;
import com.obvilin.client.ClientBloodWipeAnimation;
import com.obvilin.client.ClientCameraShake;
import com.obvilin.client.ClientConnectionSnapshotLifecycle;
import com.obvilin.client.ClientImpactFocusEffect;
import com.obvilin.client.ClientMedicalTreatmentLock;
import com.obvilin.client.ClientToxinTooltipStandards;
import com.obvilin.client.MedicalItemClientExtensions;
import com.obvilin.client.TooltipIconCompatibility;
import com.obvilin.combat.ArmorResponse;
import com.obvilin.combat.DefenseResolver;
import com.obvilin.combat.WeaponCategory;
import com.obvilin.combat.WeaponStats;
import com.obvilin.combat.WeaponStatsResolver;
import com.obvilin.data.ArmorStatOverrideLoader;
import com.obvilin.data.WeaponStatOverrideLoader;
import com.obvilin.fleshbone.visual.ArmorBloodStainData;
import com.obvilin.network.HemostasisPacket;
import com.obvilin.network.ObviLinNetwork;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.Equipable;
import net.minecraft.world.item.HorseArmorItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.HitResult;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderHandEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.event.RenderTooltipEvent;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.client.event.sound.PlaySoundEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.ItemTooltipEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.common.Mod;

/**
 * Client-side feedback listeners: camera effects, overlays, sounds, manual hemostasis input
 * and item tooltips.
 */
@Mod.EventBusSubscriber(modid = "iron_and_blood", value = Dist.CLIENT)
public final class ClientForgeEvents {

    /**
     * Sound id checked in playSound; it is muted only while the mod id efclash_blade is not
     * loaded.
     */
    private static final ResourceLocation EPICFIGHT_BLOCK_SOUND =
            new ResourceLocation("epicfight", "entity.hit.clash");

    /**
     * Whether the previous client tick judged pressure held; the change from true to false sends
     * exactly one release packet.
     */
    private static boolean pressureWasDown;
    /**
     * Ticks left before the press packet is sent again while pressure stays held; set back to 0 on
     * release so the next press sends at once.
     */
    private static int pressureRetryTicks;

    private ClientForgeEvents() {}

    @SubscribeEvent
    public static void playerClone(ClientPlayerNetworkEvent.Clone event) {
        // The reset is handed over as a callback instead of being called directly here.
        ClientConnectionSnapshotLifecycle.onPlayerClone(ClientForgeEvents::resetTransientFeedback);
    }

    @SubscribeEvent
    public static void playerLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        // On logout the three clearServerSnapshot callbacks are handed over along with the
        // transient reset.
        ClientConnectionSnapshotLifecycle.onPlayerLogout(ClientForgeEvents::resetTransientFeedback,
                ArmorStatOverrideLoader::clearServerSnapshot,
                WeaponStatOverrideLoader::clearServerSnapshot,
                ClientToxinTooltipStandards::clearServerSnapshot);
    }

    /**
     * Clears every client effect helper and the pressure state; pressureWasDown becomes false here
     * without a release packet being sent.
     */
    private static void resetTransientFeedback() {
        ClientCameraShake.reset();
        ClientImpactFocusEffect.reset();
        BloodSplashOverlay.clear();
        BloodPoolParticle.clearServerPools();
        ClientBleedingCameraTingle.reset();
        ClientBloodWipeAnimation.reset();
        ClientMedicalTreatmentLock.clear();
        pressureWasDown = false;
        pressureRetryTicks = 0;
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void renderStage(RenderLevelStageEvent event) {
        ClientImpactFocusEffect.render(event);
    }

    /**
     * LOWEST priority runs after higher-priority listeners, so shake and tingle are applied on top
     * of angles they set.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void camera(ViewportEvent.ComputeCameraAngles event) {
        // Shake is applied before tingle; both change the same event's angles.
        ClientCameraShake.apply(event);
        ClientBleedingCameraTingle.apply(event);
    }

    @SubscribeEvent
    public static void clientTick(TickEvent.ClientTickEvent event) {
        // ClientTickEvent fires in both START and END phases, so filtering to END runs each helper
        // once per tick.
        if (event.phase != TickEvent.Phase.END) return;
        ClientAttackSoundController.tick();
        BloodSplashOverlay.tick();
        BloodPoolParticle.tickServerPools();
        BloodPoolParticle.flushPendingServerPools();
        ClientBleedingCameraTingle.tick();
        ClientBloodWipeAnimation.tick();
        tickManualHemostasisInput();
    }

    private static void tickManualHemostasisInput() {
        final Minecraft minecraft = Minecraft.getInstance();
        // With no player (menus, loading) the state is reset and nothing is sent, even if pressure
        // was held just before.
        if (minecraft.player == null) {
            pressureWasDown = false;
            pressureRetryTicks = 0;
            return;
        }

        // One empty hand is enough.
        final boolean freeHand = minecraft.player.getMainHandItem().isEmpty()
                || minecraft.player.getOffhandItem().isEmpty();
        // Pressure needs no open screen, the use key held, crouching, a free hand and a crosshair
        // that hits nothing (MISS), so using the key on a block or entity never counts.
        final boolean pressureDown = minecraft.screen == null
                && minecraft.options.keyUse.isDown()
                && minecraft.player.isCrouching()
                && freeHand
                && minecraft.hitResult != null
                && minecraft.hitResult.getType() == HitResult.Type.MISS;

        // Held: send true on the press edge, then again every sixth tick; a press at tick 0 sends
        // and sets 5, ticks 1 to 5 see 5,4,3,2,1 and only decrement, tick 6 sees 0, sends and sets
        // 5 again. On the press edge the short-circuit skips the decrement.
        if (!pressureDown) {
            if (pressureWasDown) {
                ObviLinNetwork.CHANNEL.sendToServer(new HemostasisPacket(false));
            }
            pressureRetryTicks = 0;
        } else if (!pressureWasDown || pressureRetryTicks-- <= 0) {
            ObviLinNetwork.CHANNEL.sendToServer(new HemostasisPacket(true));
            pressureRetryTicks = 5;
        }
        // Stored for edge detection on the next tick.
        pressureWasDown = pressureDown;
    }

    /**
     * HIGHEST priority runs these hand renderers before other listeners, wipe animation first.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void renderHand(RenderHandEvent event) {
        ClientBloodWipeAnimation.renderFirstPersonHand(event);
        MedicalItemClientExtensions.renderFirstPersonHand(event);
    }

    /**
     * LOWEST priority sees the sound as left by earlier listeners. Sweep sounds pass through
     * untracked, the block sound may be muted by setting null, and every other sound is tracked.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void playSound(PlaySoundEvent event) {
        final SoundInstance sound = event.getSound();
        if (sound == null) return;

        final ResourceLocation soundId = sound.getLocation();
        if (soundId == null || SoundEvents.PLAYER_ATTACK_SWEEP.getLocation().equals(soundId)) return;

        if (EPICFIGHT_BLOCK_SOUND.equals(soundId) && !ModList.get().isLoaded("efclash_blade")) {
            event.setSound(null);
            return;
        }
        ClientAttackSoundController.track(sound);
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void itemTooltip(ItemTooltipEvent event) {
        final ItemStack stack = event.getItemStack();
        if (stack.isEmpty()) return;

        // A stack counts as a weapon if its category is not FALLBACK or its main-hand attack
        // damage is positive.
        final boolean weapon = shouldShowWeaponStats(stack);
        final EquipmentSlot slot = armorSlot(stack);
        // Armor figures need both a slot and a resolved response other than NONE.
        final boolean armor = slot != null
                && DefenseResolver.resolveItemArmorResponse(stack, slot) != ArmorResponse.NONE;
        // Bloodstain applies to weapons and to ArmorItem stacks with a slot, even when their armor
        // response is NONE.
        final boolean bloodstainArmor = slot != null && stack.getItem() instanceof ArmorItem;
        final boolean bloodstainItem = weapon || bloodstainArmor;
        if (!weapon && !armor && !bloodstainArmor) return;

        final List<Component> tooltip = event.getToolTip();
        // Removing old attribute and bloodstain lines first keeps repeated calls from duplicating
        // lines. The item.modifiers header survives both filters, because its key and its text
        // match neither, so it stays usable as the insertion anchor.
        tooltip.removeIf(ClientForgeEvents::isVanillaAttributeLine);
        tooltip.removeIf(ClientForgeEvents::isBloodstainLine);

        final List<Component> standards = new java.util.ArrayList<>(4);
        if (weapon) {
            final WeaponStats stats = WeaponStatsResolver.resolve(stack, 1.0F);
            standards.add(stat("tooltip.iron_and_blood.body_damage", stats.bodyDamage()));
            standards.add(stat("tooltip.iron_and_blood.defense_damage", stats.defenseDamage()));
            final Component doctrine = weaponDoctrine(stats.category());
            if (doctrine != null) standards.add(doctrine);
        }
        if (armor) {
            standards.add(stat("tooltip.iron_and_blood.defense", DefenseResolver.resolveItemDefense(stack, slot)));
        }

        // Weapons without an armor slot are placed under the main-hand header.
        final EquipmentSlot displaySlot = slot != null ? slot : EquipmentSlot.MAINHAND;
        final int standardsIndex = equipmentAttributeHeaderEnd(tooltip, displaySlot);
        tooltip.addAll(standardsIndex, standards);

        if (bloodstainItem) {
            // Weapons read weapon exposure, armor reads armor exposure; Math.round turns 0.4 into
            // 0, which shows no line, and 12.5 into 13.
            final long bloodstain = Math.round(weapon
                    ? ArmorBloodStainData.weaponExposurePercent(stack)
                    : ArmorBloodStainData.exposurePercent(stack));
            if (bloodstain <= 0L) return;
            final Component line = Component.translatable("tooltip.iron_and_blood.bloodstain", bloodstain)
                    .withStyle(ChatFormatting.DARK_RED);
            final int weightIndex = translationIndex(tooltip, "tooltip.endurance_and_stamina.weight");
            // Example without a weight line: header at index 2 gives standardsIndex 3, two
            // standards give insertion at 5, clamped to the list size.
            final int insertionIndex = weightIndex >= 0
                    ? weightIndex + 1
                    : Math.min(standardsIndex + standards.size(), tooltip.size());
            tooltip.add(insertionIndex, line);
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void gatherTooltipComponents(RenderTooltipEvent.GatherComponents event) {
        TooltipIconCompatibility.relocateOwnedLines(event.getTooltipElements());
    }

    /**
     * Blue line whose single argument is the two-decimal text from format.
     */
    private static Component stat(String key, double value) {
        return Component.translatable(key, format(value)).withStyle(ChatFormatting.BLUE);
    }

    /**
     * Only the two dagger categories yield a gray doctrine line; any other returns null, which
     * itemTooltip skips.
     */
    private static Component weaponDoctrine(WeaponCategory category) {
        final String key = switch (category) {
            case DAGGER -> "tooltip.iron_and_blood.dagger_doctrine";
            case PIERCING_DAGGER -> "tooltip.iron_and_blood.piercing_dagger_doctrine";
            default -> null;
        };
        return key == null ? null : Component.translatable(key).withStyle(ChatFormatting.GRAY);
    }

    /**
     * The 1.0E-6 threshold rejects sums of zero or below, such as modifiers adding up to 0.0 or
     * -1.
     */
    private static boolean shouldShowWeaponStats(ItemStack stack) {
        return WeaponStatsResolver.resolveCategory(stack) != WeaponCategory.FALLBACK
                || attackDamage(stack) > 1.0E-6D;
    }

    /**
     * Adds every modifier amount whatever its operation, so a multiplier's amount is summed like a
     * flat bonus.
     */
    private static double attackDamage(ItemStack stack) {
        final Multimap<Attribute, AttributeModifier> modifiers = stack.getAttributeModifiers(EquipmentSlot.MAINHAND);
        return modifiers.get(Attributes.ATTACK_DAMAGE).stream()
                .mapToDouble(AttributeModifier::getAmount)
                .sum();
    }

    /**
     * Horse armor always maps to CHEST; otherwise the equipable slot if it is an armor slot, else
     * the first of head, chest, legs, feet that carries an armor or toughness modifier. Null means
     * not armor.
     */
    private static EquipmentSlot armorSlot(ItemStack stack) {
        if (stack.getItem() instanceof HorseArmorItem) return EquipmentSlot.CHEST;
        final Equipable equipable = Equipable.get(stack);
        if (equipable != null && equipable.getEquipmentSlot().isArmor()) return equipable.getEquipmentSlot();
        for (EquipmentSlot slot : new EquipmentSlot[] {
        EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET}) {
            if (!stack.getAttributeModifiers(slot).get(Attributes.ARMOR).isEmpty()
                    || !stack.getAttributeModifiers(slot).get(Attributes.ARMOR_TOUGHNESS).isEmpty()) {
                return slot;
            }
        }
        return null;
    }

    /**
     * Matches by translation key prefix or by text shape: optional sign, number with '.' or ','
     * decimals, optional %, whitespace, then text containing one of the listed words. "+7 Attack
     * Damage" lowercases to a match; "Sharpness V" does not.
     */
    private static boolean isVanillaAttributeLine(Component component) {
        if (component.getContents() instanceof TranslatableContents translated) {
            final String key = translated.getKey();
            if (key.startsWith("attribute.modifier.") || key.startsWith("attribute.name.generic.")) return true;
        }
        final String text = component.getString().trim().toLowerCase(java.util.Locale.ROOT);
        return text.matches("^[+\\-]?\\d+(?:[.,]\\d+)?%?\\s+.*(attack|armor|armour|toughness|speed).*$");
    }

    private static boolean isBloodstainLine(Component component) {
        return component.getContents() instanceof TranslatableContents value
                && "tooltip.iron_and_blood.bloodstain".equals(value.getKey());
    }

    /**
     * Returns the first matching index, or -1 when none matches.
     */
    private static int translationIndex(List<Component> tooltip, String key) {
        for (int index = 0; index < tooltip.size(); index++) {
            if (tooltip.get(index).getContents() instanceof TranslatableContents value
                    && key.equals(value.getKey())) return index;
        }
        return -1;
    }

    /**
     * Returns the index just after the slot's attribute-modifier header line.
     */
    private static int equipmentAttributeHeaderEnd(List<Component> tooltip, EquipmentSlot slot) {
        // For MAINHAND this builds the key with slot name "mainhand".
        final String headerKey = "item.modifiers." + slot.getName();
        for (int index = 0; index < tooltip.size(); index++) {
            final Component component = tooltip.get(index);
            if (component.getContents() instanceof TranslatableContents translated
                    && headerKey.equals(translated.getKey())) {
                return index + 1;
            }
        }
        // No header found: insert right after the item's name line.
        return Math.min(1, tooltip.size());
    }

    private static String format(double value) {
        // Locale.ROOT keeps '.' as the decimal sign in every locale; 7.0 becomes "7.00".
        return String.format(java.util.Locale.ROOT, "%.2f", value);
    }
}
