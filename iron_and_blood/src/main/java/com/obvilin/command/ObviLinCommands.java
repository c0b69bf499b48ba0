/*
 * Registers the /obvilin command tree when the command-registration event fires, and turns each
 * subcommand into chat text that shows how the combat system rates an entity's gear. The inspect
 * subcommands resolve either the executing player or a chosen entity. They then share inspectHand
 * and inspectArmor, which query the weapon, material, durability and defense resolvers and print
 * each result beside the raw attribute numbers it came from. The debug size subcommand passes a
 * scale to OptionalFoesBridge. All text goes out through header and line, and numbers go through
 * fmt and pct, so the output reads the same under any locale.
 */
package com.obvilin.command;

import com.google.common.collect.Multimap;
import com.obvilin.api.OptionalFoesBridge;
import com.obvilin.combat.ArmorResponse;
import com.obvilin.combat.DefenseResolver;
import com.obvilin.combat.DurabilityUtil;
import com.obvilin.combat.MaterialProfile;
import com.obvilin.combat.NaturalAttackType;
import com.obvilin.combat.WeaponCategory;
import com.obvilin.combat.WeaponStats;
import com.obvilin.combat.WeaponStatsResolver;
import com.obvilin.data.ArmorStatOverrideLoader;
import com.obvilin.data.ArmorStats;
import com.obvilin.data.WeaponStatOverrideLoader;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import java.util.Locale;
import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * The annotation makes the static register(RegisterCommandsEvent) method an event listener, so no
 * instance is needed, and the private constructor keeps the class from being instantiated.
 */
@Mod.EventBusSubscriber(modid = "iron_and_blood")
public final class ObviLinCommands {
    private ObviLinCommands() {
    }

    @SubscribeEvent
    public static void register(RegisterCommandsEvent event) {
        register(event.getDispatcher());
    }

    /**
     * Builds "obvilin inspect" with optional hand, armor or "entity <target>" children; a bare
     * inspect runs inspectAll. It also builds "obvilin debug size <target> <scale>". Both branches
     * hang off a single root literal registered once.
     */
    private static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        LiteralArgumentBuilder<CommandSourceStack> inspect = Commands.m_82127_("inspect")
                .executes(context -> inspectAll(context.getSource()))
                .then(Commands.m_82127_("hand").executes(context -> inspectHand(context.getSource())))
                .then(Commands.m_82127_("armor").executes(context -> inspectArmor(context.getSource())))
                .then(Commands.m_82127_("entity")
                        .then(Commands.m_82129_("target", EntityArgument.m_91449_())
                                .executes(context -> inspectEntity(context.getSource(), EntityArgument.m_91452_(context, "target")))));
        // The requires predicate with argument 2 hides and blocks the whole debug branch for
        // sources that fail it. The scale argument is bounded to 0.25–8.0, so the parser rejects
        // values outside that range before debugSize ever runs.
        LiteralArgumentBuilder<CommandSourceStack> debug = Commands.m_82127_("debug")
                .requires(source -> source.m_6761_(2))
                .then(Commands.m_82127_("size")
                        .then(Commands.m_82129_("target", EntityArgument.m_91449_())
                        .then(Commands.m_82129_("scale", DoubleArgumentType.doubleArg(0.25D, 8.0D))
                        .executes(context -> debugSize(
                                context.getSource(),
                                EntityArgument.m_91452_(context, "target"),
                                DoubleArgumentType.getDouble(context, "scale"))))));
        dispatcher.register(Commands.m_82127_("obvilin")
                .then(inspect)
                .then(debug));
    }

    /**
     * Returns 1 on success and 0 on failure, as Brigadier command results. It fails for non-living
     * targets and whenever the bridge reports that it could not apply the scale.
     */
    private static int debugSize(CommandSourceStack source, Entity target, double scale) {
        if (!(target instanceof LivingEntity living)) {
            source.m_81352_(Component.m_237113_("Target is not a living entity."));
            return 0;
        }
        if (!OptionalFoesBridge.forceSizeScale(living, scale)) {
            source.m_81352_(Component.m_237113_("Worthy Adversaries is required, or this entity cannot use size variants."));
            return 0;
        }
        // Passes true as the feedback flag, while every header and line call passes false.
        source.m_288197_(() -> Component.m_237113_("Set " + living.m_7755_().getString() + " to " + fmt(scale) + "x size."), true);
        return 1;
    }

    /**
     * Shows the hand section first, then the armor section, under one header. A source with no
     * player (the lookup returns null) gets an error and the result 0.
     */
    private static int inspectAll(CommandSourceStack source) {
        LivingEntity player = source.m_230896_();
        if (player == null) {
            source.m_81352_(Component.m_237113_("Iron and Blood inspect requires a player."));
            return 0;
        }
        header(source, "Iron and Blood Inspect");
        inspectHand(source, player);
        inspectArmor(source, player);
        return 1;
    }

    private static int inspectHand(CommandSourceStack source) {
        LivingEntity player = source.m_230896_();
        if (player == null) {
            source.m_81352_(Component.m_237113_("Iron and Blood hand inspect requires a player."));
            return 0;
        }
        header(source, "Iron and Blood Hand");
        inspectHand(source, player);
        return 1;
    }

    /**
     * Reads only the main-hand stack. An empty stack prints a single "Hand: empty" line and skips
     * every resolver call.
     */
    private static void inspectHand(CommandSourceStack source, LivingEntity entity) {
        ItemStack stack = entity.m_21205_();
        if (stack.m_41619_()) {
            line(source, "Hand: empty");
            return;
        }
        // Both WeaponStatsResolver calls pass 1.0F, so the printed stats and raw_attack come from
        // the same input.
        WeaponStats stats = WeaponStatsResolver.resolve(stack, 1.0F);
        Optional<WeaponStats> datapackOverride = WeaponStatOverrideLoader.resolve(stack);
        Optional<WeaponStatOverrideLoader.NumericOverride> configOverride = WeaponStatOverrideLoader.resolveConfig(stack);
        WeaponCategory category = stats.category();
        MaterialProfile material = MaterialProfile.resolve(stack);
        double condition = DurabilityUtil.condition(stack);
        double effectiveness = DurabilityUtil.effectiveness(stack);
        double rawAttack = WeaponStatsResolver.resolveItemAttackDamage(stack, 1.0F);
        // Uses 4.0 as the base before the stack's modifiers are applied. For example, a single
        // ADDITION of -2.4 gives raw_attack_speed 1.60.
        double rawAttackSpeed = attributeValue(stack, EquipmentSlot.MAINHAND, Attributes.f_22283_, 4.0D);
        // The label follows a fixed precedence: a TOML config override wins over a datapack
        // override, which wins over a resolved material. With none of these, the nonlinear
        // fallback label is used. The label only describes the source; the numbers printed are
        // still those from WeaponStatsResolver.resolve.
        String sourceText = configOverride.isPresent()
                ? "TOML weapon_damage_overrides"
                : datapackOverride.isPresent()
                ? "datapack weapon_stats override"
                : material != null
                ? "tag category + material + raw attack correction"
                : "tag category + raw attack nonlinear fallback";

        line(source, "Hand: " + itemId(stack));
        line(source, "  source=" + sourceText);
        line(source, "  category=" + category + ", material=" + (material == null ? "unknown" : material));
        line(source, "  raw_attack=" + fmt(rawAttack) + ", raw_attack_speed=" + fmt(rawAttackSpeed));
        line(source, "  condition=" + pct(condition) + ", effectiveness=" + pct(effectiveness)
                + ", synthetic_durability=" + DurabilityUtil.syntheticMaxDurability(stack));
        // The "base" figures divide the durability effectiveness back out of the resolved damage.
        // For example, BD 6.00 at 75% effectiveness shows 8.00 base.
        line(source, "  BD=" + fmt(stats.bodyDamage()) + " (" + fmt(stats.bodyDamage() / effectiveness)
                + " base), DD=" + fmt(stats.defenseDamage()) + " (" + fmt(stats.defenseDamage() / effectiveness)
                + " base), bleeding=" + stats.bleedingCapable());
        line(source, "  stamina_damage_multiplier=" + fmt(stats.staminaDamageMultiplier())
                + ", stun_multiplier=" + fmt(stats.stunMultiplier()));
    }

    private static int inspectArmor(CommandSourceStack source) {
        LivingEntity player = source.m_230896_();
        if (player == null) {
            source.m_81352_(Component.m_237113_("Iron and Blood armor inspect requires a player."));
            return 0;
        }
        header(source, "Iron and Blood Armor");
        inspectArmor(source, player);
        return 1;
    }

    /**
     * Prints one block per occupied armor slot, in the order head, chest, legs, feet. The totals
     * line is printed in every case, because DefenseResolver computes it from the entity rather
     * than from the pieces listed here.
     */
    private static void inspectArmor(CommandSourceStack source, LivingEntity entity) {
        boolean anyArmor = false;
        for (EquipmentSlot slot : armorSlots()) {
            ItemStack stack = entity.m_6844_(slot);
            if (stack.m_41619_()) {
                continue;
            }
            anyArmor = true;
            inspectArmorPiece(source, stack, slot);
        }
        if (!anyArmor) {
            line(source, "Armor: empty");
        }
        double totalDefense = DefenseResolver.resolveBaseDefense(entity);
        double floorBase = DefenseResolver.resolveDefenseFloorBase(entity);
        line(source, "Armor total: defense=" + fmt(totalDefense) + ", floor_base=" + fmt(floorBase));
    }

    private static void inspectArmorPiece(CommandSourceStack source, ItemStack stack, EquipmentSlot slot) {
        Optional<ArmorStats> profile = ArmorStatOverrideLoader.resolve(stack, slot);
        double rawArmor = attributeValue(stack, slot, Attributes.f_22284_, 0.0D);
        double rawToughness = attributeValue(stack, slot, Attributes.f_22285_, 0.0D);
        // Weights armor by 2 and toughness by 1.5 to show the input the unknown-item conversion
        // works from. For example, armor 6 and toughness 2 give 12 + 3 = 15.00.
        double rawInput = rawArmor * 2.0D + rawToughness * 1.5D;
        // Always computed and printed as converted_if_unknown, even when a profile or the built-in
        // list supplies the real defense.
        double converted = DefenseResolver.convertUnknownItemDefense(stack, slot);
        double condition = DurabilityUtil.condition(stack);
        double effectiveness = DurabilityUtil.effectiveness(stack);
        double defense = DefenseResolver.resolveItemDefense(stack, slot);
        ArmorResponse response = DefenseResolver.resolveItemArmorResponse(stack, slot);
        String sourceText;
        // A datapack or config profile takes precedence over the built-in list, so an item in both
        // lists is labelled as profile-driven.
        if (profile.isPresent()) {
            sourceText = "datapack/config defense profile";
        } else if (isVanillaKnownArmor(stack)) {
            sourceText = "built-in vanilla armor profile";
        } else {
            sourceText = "raw Armor/Toughness fallback";
        }

        line(source, slotName(slot) + ": " + itemId(stack));
        line(source, "  source=" + sourceText + ", response=" + response);
        line(source, "  raw_armor=" + fmt(rawArmor) + ", toughness=" + fmt(rawToughness)
                + ", raw_defense_input=" + fmt(rawInput) + ", converted_if_unknown=" + fmt(converted));
        line(source, "  condition=" + pct(condition) + ", effectiveness=" + pct(effectiveness)
                + ", defense=" + fmt(defense) + " (" + fmt(defense / effectiveness)
                + " base), synthetic_durability=" + DurabilityUtil.syntheticMaxDurability(stack));
    }

    /**
     * Unlike the other inspect commands, this works on any living target, not just the executing
     * player. It prints the registry id, then reuses the same hand and armor sections.
     */
    private static int inspectEntity(CommandSourceStack source, Entity entity) {
        if (!(entity instanceof LivingEntity living)) {
            source.m_81352_(Component.m_237113_("Target is not a living entity."));
            return 0;
        }
        header(source, "Iron and Blood Entity: " + living.m_7755_().getString());
        line(source, "Entity id: " + ForgeRegistries.ENTITY_TYPES.getKey(living.m_6095_()));
        // The direct-contact line appears only for non-players whose main hand is empty, since an
        // armed mob is covered by the hand section instead.
        if (!(living instanceof Player) && living.m_21205_().m_41619_()) {
            // A negative attack attribute is clamped to 0 before it reaches the resolver.
            float rawAttack = (float) Math.max(0.0D, living.m_21133_(Attributes.f_22281_));
            WeaponStats contact = WeaponStatsResolver.resolveDirectCreatureContact(living, rawAttack);
            // A creature with a natural attack type shows that type's name. Otherwise it shows the
            // contact stats' weapon category prefixed with "VIRTUAL_", for example VIRTUAL_
            // followed by the category name.
            String standard = contact.naturalAttackType() != NaturalAttackType.NONE
                    ? contact.naturalAttackType().name()
                    : "VIRTUAL_" + contact.category().name();
            line(source, "Direct-contact standard: " + standard
                    + ", raw_attack=" + fmt(rawAttack)
                    + ", BD=" + fmt(contact.bodyDamage())
                    + ", DD=" + fmt(contact.defenseDamage())
                    + ", bleeding=" + contact.bleedingCapable());
        }
        inspectHand(source, living);
        inspectArmor(source, living);
        return 1;
    }

    // Combines the stack's modifiers for the slot the same way an attribute instance does.
    private static double attributeValue(ItemStack stack, EquipmentSlot slot, Attribute attribute, double base) {
        // Worked example: base 4, ADDITION -1.6 gives 2.4. MULTIPLY_BASE 0.5 adds 1.2 for 3.6.
        // MULTIPLY_TOTAL 0.1 scales that by 1.1 to 3.96. Several MULTIPLY_BASE values add
        // together, while several MULTIPLY_TOTAL values multiply together.
        double addition = 0.0D;
        double multiplyBase = 0.0D;
        double multiplyTotal = 1.0D;
        Multimap<Attribute, AttributeModifier> modifiers = stack.m_41638_(slot);
        for (AttributeModifier modifier : modifiers.get(attribute)) {
            switch (modifier.m_22217_()) {
                case ADDITION -> addition += modifier.m_22218_();
                case MULTIPLY_BASE -> multiplyBase += modifier.m_22218_();
                case MULTIPLY_TOTAL -> multiplyTotal *= 1.0D + modifier.m_22218_();
            }
        }
        double withAdditions = base + addition;
        return (withAdditions + withAdditions * multiplyBase) * multiplyTotal;
    }

    /**
     * Matches the stack against a fixed set of 25 item constants. This only chooses the source
     * label printed by inspectArmorPiece.
     */
    private static boolean isVanillaKnownArmor(ItemStack stack) {
        return stack.m_150930_(Items.f_42354_)
                || stack.m_150930_(Items.f_42407_)
                || stack.m_150930_(Items.f_42408_)
                || stack.m_150930_(Items.f_42462_)
                || stack.m_150930_(Items.f_42463_)
                || stack.m_150930_(Items.f_42476_)
                || stack.m_150930_(Items.f_42477_)
                || stack.m_150930_(Items.f_42478_)
                || stack.m_150930_(Items.f_42479_)
                || stack.m_150930_(Items.f_42464_)
                || stack.m_150930_(Items.f_42465_)
                || stack.m_150930_(Items.f_42466_)
                || stack.m_150930_(Items.f_42467_)
                || stack.m_150930_(Items.f_42468_)
                || stack.m_150930_(Items.f_42469_)
                || stack.m_150930_(Items.f_42470_)
                || stack.m_150930_(Items.f_42471_)
                || stack.m_150930_(Items.f_42472_)
                || stack.m_150930_(Items.f_42473_)
                || stack.m_150930_(Items.f_42474_)
                || stack.m_150930_(Items.f_42475_)
                || stack.m_150930_(Items.f_42480_)
                || stack.m_150930_(Items.f_42481_)
                || stack.m_150930_(Items.f_42482_)
                || stack.m_150930_(Items.f_42483_);
    }

    /**
     * Returns a fresh array on each call, so callers cannot change a shared copy. The order sets
     * the order of the printed armor lines.
     */
    private static EquipmentSlot[] armorSlots() {
        return new EquipmentSlot[]{EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET};
    }

    /**
     * Falls back to the item's own toString when the registry has no key for it, so an
     * unregistered item still gets a printable name.
     */
    private static String itemId(ItemStack stack) {
        ResourceLocation key = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
        return key == null ? stack.m_41720_().toString() : key.toString();
    }

    /**
     * Any slot other than the four armor slots uses the string from m_20751_.
     */
    private static String slotName(EquipmentSlot slot) {
        return switch (slot) {
            case HEAD -> "Head";
            case CHEST -> "Chest";
            case LEGS -> "Legs";
            case FEET -> "Feet";
            default -> slot.m_20751_();
        };
    }

    /**
     * Headers are gold, and plain lines have no formatting. Both are built lazily through a
     * supplier.
     */
    private static void header(CommandSourceStack source, String text) {
        source.m_288197_(() -> Component.m_237113_(text).m_130940_(ChatFormatting.GOLD), false);
    }

    private static void line(CommandSourceStack source, String text) {
        source.m_288197_(() -> Component.m_237113_(text), false);
    }

    /**
     * Always two decimals with a dot separator regardless of locale, so 3.14159 prints as 3.14.
     */
    private static String fmt(double value) {
        return String.format(Locale.ROOT, "%.2f", value);
    }

    /**
     * Expects a fraction and prints a whole-number percentage, so 0.75 prints as 75%.
     */
    private static String pct(double value) {
        return String.format(Locale.ROOT, "%.0f%%", value * 100.0D);
    }
}
