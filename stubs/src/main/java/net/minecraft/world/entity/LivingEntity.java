// Stand-in for the host (Minecraft/Forge), not the game: written from the mod's calls.
package net.minecraft.world.entity;

import com.google.common.collect.Multimap;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import javax.annotation.Nullable;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.CombatRules;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeMap;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingDropsEvent;
import net.minecraftforge.event.entity.living.LivingEntityUseItemEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.living.LivingHealEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.living.LivingKnockBackEvent;
import net.minecraftforge.event.entity.living.MobEffectEvent;

public abstract class LivingEntity extends Entity {
    private static final UUID SPEED_MODIFIER_SPRINTING_UUID = UUID.fromString("662A6B8D-DA3E-4C1C-8813-96EA6097278D");
    private static final AttributeModifier SPEED_MODIFIER_SPRINTING =
        new AttributeModifier(SPEED_MODIFIER_SPRINTING_UUID, "Sprinting speed boost", 0.3, AttributeModifier.Operation.MULTIPLY_TOTAL);

    public float f_20883_;  // yBodyRot
    public boolean f_20911_; // swinging
    public int f_20916_;    // hurtTime
    public int f_20917_;    // hurtDuration
    public int deathTime;
    protected float lastHurt;
    protected boolean dead;

    private final AttributeMap attributes;
    private float health;
    private final Map<MobEffect, MobEffectInstance> activeEffects = new LinkedHashMap<>();
    private final EnumMap<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);
    private final EnumMap<EquipmentSlot, ItemStack> lastEquipment = new EnumMap<>(EquipmentSlot.class);
    private final EnumMap<EquipmentSlot, Multimap<Attribute, AttributeModifier>> appliedEquipment = new EnumMap<>(EquipmentSlot.class);
    protected ItemStack useItem = ItemStack.f_41583_;
    protected int useItemRemaining;
    private InteractionHand usedHand = InteractionHand.MAIN_HAND;

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        attributes = new AttributeMap(this::onAttributeUpdated);
        createAttributes(attributes);
        for (Map.Entry<Attribute, Double> e : type.standInAttributeBases().entrySet()) attributes.add(e.getKey(), e.getValue());
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            equipment.put(slot, ItemStack.f_41583_);
            lastEquipment.put(slot, ItemStack.f_41583_);
        }
        health = m_21233_();
        m_6210_();
    }

    /** The attributes this class of entity has, with base values (vanilla createAttributes). */
    protected void createAttributes(AttributeMap map) {
        map.add(Attributes.f_22276_);
        map.add(Attributes.KNOCKBACK_RESISTANCE);
        map.add(Attributes.f_22279_);
        map.add(Attributes.f_22284_);
        map.add(Attributes.f_22285_);
    }

    private void onAttributeUpdated(AttributeInstance inst) {
        if (inst.getAttribute() == Attributes.f_22276_ && attributes != null && health > m_21233_()) health = m_21233_();
    }

    // ---- attributes ----
    public AttributeMap getAttributes() { return attributes; }
    @Nullable public AttributeInstance m_21051_(Attribute attribute) { return attributes.getInstance(attribute); }
    public double m_21133_(Attribute attribute) { return attributes.getValue(attribute); }
    public int m_21230_() { return (int) Math.floor(m_21133_(Attributes.f_22284_)); }

    // ---- health ----
    public float m_21223_() { return health; }
    public float m_21233_() { return (float) m_21133_(Attributes.f_22276_); }
    public void m_21153_(float value) { health = Math.max(0.0F, Math.min(value, m_21233_())); }
    public boolean m_21224_() { return health <= 0.0F; }
    @Override public boolean m_6084_() { return !m_213877_() && health > 0.0F; }
    public boolean isDeadFlag() { return dead; }

    public void m_5634_(float amount) {
        LivingHealEvent event = new LivingHealEvent(this, amount);
        amount = MinecraftForge.EVENT_BUS.post(event) ? 0.0F : event.getAmount();
        if (amount <= 0.0F) return;
        if (health > 0.0F) m_21153_(health + amount);
    }

    public MobType m_6336_() { return MobType.UNDEFINED; }
    public boolean m_6040_() { return m_6336_() == MobType.f_21641_; }
    public HumanoidArm m_5737_() { return HumanoidArm.RIGHT; }
    public boolean m_21255_() { return m_20089_() == Pose.FALL_FLYING; }
    public boolean m_6147_() { return false; }

    @Override
    public void m_6858_(boolean sprinting) {
        super.m_6858_(sprinting);
        AttributeInstance speed = m_21051_(Attributes.f_22279_);
        if (speed == null) return;
        speed.m_22120_(SPEED_MODIFIER_SPRINTING_UUID);
        if (sprinting) speed.m_22118_(SPEED_MODIFIER_SPRINTING);
    }

    public boolean m_142582_(Entity other) {
        if (other.m_9236_() != m_9236_()) return false;
        Vec3 from = m_146892_(), to = other.m_146892_();
        if (to.m_82554_(from) > 128.0) return false;
        HitResult hit = m_9236_().m_45547_(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
        return hit == null || hit.m_6662_() == HitResult.Type.MISS;
    }

    // ---- damage chain ----
    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        if (MinecraftForge.EVENT_BUS.post(new LivingAttackEvent(this, source, amount))) return false;
        if (isInvulnerableTo(source)) return false;
        if (m_9236_().f_46443_) return false;
        if (m_21224_()) return false;
        if (source.standInIsTagged("is_fire") && m_21023_(MobEffects.f_19607_)) return false;
        // Shield blocking is not checked here, unlike Minecraft, where a raised shield facing the
        // attacker can stop the damage and the knockback that follows.
        boolean fresh = true;
        if (invulnerableTime > 10 && !source.standInIsTagged("bypasses_cooldown")) {
            if (amount <= lastHurt) return false;
            actuallyHurt(source, amount - lastHurt);
            lastHurt = amount;
            fresh = false;
        } else {
            lastHurt = amount;
            invulnerableTime = 20;
            actuallyHurt(source, amount);
            f_20917_ = 10;
            f_20916_ = f_20917_;
        }
        if (fresh) {
            f_19864_ = true;
            Entity attacker = source.m_7639_();
            if (attacker != null && !source.standInIsTagged("is_explosion")) {
                double dx = attacker.m_20185_() - m_20185_(), dz = attacker.m_20189_() - m_20189_();
                while (dx * dx + dz * dz < 1.0E-4) {
                    dx = (Math.random() - Math.random()) * 0.01;
                    dz = (Math.random() - Math.random()) * 0.01;
                }
                m_147240_(0.4F, dx, dz);
            }
        }
        if (m_21224_()) die(source);
        return true;
    }

    /** actuallyHurt: LivingHurtEvent, armour, effects, LivingDamageEvent, health. */
    protected void actuallyHurt(DamageSource source, float amount) {
        if (isInvulnerableTo(source)) return;
        LivingHurtEvent hurt = new LivingHurtEvent(this, source, amount);
        amount = MinecraftForge.EVENT_BUS.post(hurt) ? 0.0F : hurt.getAmount();
        if (amount <= 0.0F) return;
        // Absorption is not applied here, unlike Minecraft, where absorption points take damage
        // before health does.
        amount = m_21161_(source, amount);
        amount = getDamageAfterMagicAbsorb(source, amount);
        LivingDamageEvent damage = new LivingDamageEvent(this, source, amount);
        float dealt = MinecraftForge.EVENT_BUS.post(damage) ? 0.0F : damage.getAmount();
        if (dealt != 0.0F) {
            m_21153_(m_21223_() - dealt);
            onDamageTaken(source, dealt);
        }
    }

    /** Stand-in hook after health was lowered (players spend food here). */
    protected void onDamageTaken(DamageSource source, float amount) {}

    /** getDamageAfterArmorAbsorb: armour and toughness via CombatRules unless the type bypasses armour. */
    protected float m_21161_(DamageSource source, float amount) {
        if (!source.standInIsTagged("bypasses_armor")) {
            hurtArmor(source, amount);
            amount = CombatRules.m_19272_(amount, m_21230_(), (float) m_21133_(Attributes.f_22285_));
        }
        return amount;
    }

    protected void hurtArmor(DamageSource source, float amount) {}

    protected float getDamageAfterMagicAbsorb(DamageSource source, float amount) {
        if (source.standInIsTagged("bypasses_effects")) return amount;
        MobEffectInstance resistance = m_21124_(MobEffects.DAMAGE_RESISTANCE);
        if (resistance != null && !source.standInIsTagged("bypasses_resistance")) {
            int reduction = (resistance.m_19564_() + 1) * 5;
            amount = Math.max(amount * (25 - reduction) / 25.0F, 0.0F);
        }
        // Protection enchantments are not counted here, unlike Minecraft, which also lowers the
        // damage by the armour's enchantment protection.
        return amount;
    }

    public void die(DamageSource source) {
        if (MinecraftForge.EVENT_BUS.post(new LivingDeathEvent(this, source))) return;
        if (m_213877_() || dead) return;
        dead = true;
        if (!m_9236_().f_46443_) dropAllDeathLoot(source);
        m_20124_(Pose.DYING);
    }

    protected void dropAllDeathLoot(DamageSource source) {
        List<ItemStack> stacks = new ArrayList<>();
        dropDeathLoot(source, stacks);
        Collection<ItemEntity> drops = new ArrayList<>();
        for (ItemStack stack : stacks) {
            if (!stack.m_41619_()) drops.add(new ItemEntity(m_9236_(), m_20185_(), m_20186_(), m_20189_(), stack));
        }
        // The looting level passed on is always 0, and recentlyHit only asks whether the killer is
        // a player, unlike Minecraft, which reads the killer's looting and how lately a player
        // hit.
        boolean recentlyHit = source.m_7639_() instanceof Player;
        if (!MinecraftForge.EVENT_BUS.post(new LivingDropsEvent(this, source, drops, 0, recentlyHit))) {
            for (ItemEntity item : drops) m_9236_().m_7967_(item);
        }
    }

    /** Stand-in: the stacks this entity drops on death (loot tables are not modelled). */
    protected void dropDeathLoot(DamageSource source, List<ItemStack> drops) {}

    public void m_147240_(double strength, double x, double z) {
        LivingKnockBackEvent event = new LivingKnockBackEvent(this, (float) strength, x, z);
        if (MinecraftForge.EVENT_BUS.post(event)) return;
        strength = event.getStrength();
        x = event.getRatioX();
        z = event.getRatioZ();
        strength *= 1.0 - (m_21051_(Attributes.KNOCKBACK_RESISTANCE) == null ? 0.0 : m_21133_(Attributes.KNOCKBACK_RESISTANCE));
        if (strength <= 0.0) return;
        f_19812_ = true;
        Vec3 v = m_20184_();
        Vec3 push = new Vec3(x, 0.0, z).m_82541_().m_82490_(strength);
        m_20334_(v.f_82479_ / 2.0 - push.f_82479_, m_20096_() ? Math.min(0.4, v.f_82480_ / 2.0 + strength) : v.f_82480_,
            v.f_82481_ / 2.0 - push.f_82481_);
    }

    // ---- jumping ----
    /** Stand-in: make the entity jump now (what the movement input would do). */
    public void standInJump() { jumpFromGround(); }

    protected void jumpFromGround() {
        Vec3 v = m_20184_();
        // The jump speed is fixed at 0.42 here, unlike Minecraft, which scales it by the block's
        // jump factor and adds the Jump Boost effect.
        m_20334_(v.f_82479_, 0.42, v.f_82481_);
        if (m_20142_()) {
            double yawRad = m_146908_() * (Math.PI / 180.0);
            m_20334_(v.f_82479_ - Math.sin(yawRad) * 0.2, 0.42, v.f_82481_ + Math.cos(yawRad) * 0.2);
        }
        f_19812_ = true;
        MinecraftForge.EVENT_BUS.post(new LivingEvent.LivingJumpEvent(this));
    }

    // ---- effects ----
    public boolean m_21023_(MobEffect effect) { return activeEffects.containsKey(effect); }
    @Nullable public MobEffectInstance m_21124_(MobEffect effect) { return activeEffects.get(effect); }
    public Collection<MobEffectInstance> m_21220_() { return activeEffects.values(); }
    public Map<MobEffect, MobEffectInstance> getActiveEffectsMap() { return activeEffects; }

    public boolean m_7292_(MobEffectInstance instance) { return addEffect(instance, null); }

    public boolean addEffect(MobEffectInstance instance, @Nullable Entity source) {
        if (!canBeAffected(instance)) return false;
        MobEffectInstance old = activeEffects.get(instance.m_19544_());
        MinecraftForge.EVENT_BUS.post(new MobEffectEvent.Added(this, old, instance, source));
        if (old == null) {
            activeEffects.put(instance.m_19544_(), instance);
            onEffectAdded(instance, source);
            return true;
        }
        if (old.m_19558_(instance)) {
            onEffectUpdated(old, true, source);
            return true;
        }
        return false;
    }

    public boolean canBeAffected(MobEffectInstance instance) {
        return !(m_6336_() == MobType.f_21641_ && instance.m_19544_() == MobEffects.f_19614_);
    }

    public boolean m_21195_(MobEffect effect) {
        MobEffectInstance inst = activeEffects.get(effect);
        if (inst == null) return false;
        if (MinecraftForge.EVENT_BUS.post(new MobEffectEvent.Remove(this, inst))) return false;
        activeEffects.remove(effect);
        onEffectRemoved(inst);
        return true;
    }

    public boolean removeAllEffects() {
        boolean any = false;
        for (MobEffect effect : new ArrayList<>(activeEffects.keySet())) any |= m_21195_(effect);
        return any;
    }

    protected void onEffectAdded(MobEffectInstance inst, @Nullable Entity source) {
        if (!m_9236_().f_46443_) inst.m_19544_().addAttributeModifiers(this, attributes, inst.m_19564_());
    }

    protected void onEffectUpdated(MobEffectInstance inst, boolean reapply, @Nullable Entity source) {
        if (reapply && !m_9236_().f_46443_) {
            inst.m_19544_().removeAttributeModifiers(this, attributes, inst.m_19564_());
            inst.m_19544_().addAttributeModifiers(this, attributes, inst.m_19564_());
        }
    }

    protected void onEffectRemoved(MobEffectInstance inst) {
        if (!m_9236_().f_46443_) inst.m_19544_().removeAttributeModifiers(this, attributes, inst.m_19564_());
    }

    protected void tickEffects() {
        for (Map.Entry<MobEffect, MobEffectInstance> e : new ArrayList<>(activeEffects.entrySet())) {
            MobEffectInstance inst = e.getValue();
            if (activeEffects.get(e.getKey()) != inst) continue;
            if (!inst.tick(this, () -> onEffectUpdated(inst, true, null))) {
                if (!m_9236_().f_46443_ && activeEffects.get(e.getKey()) == inst
                    && !MinecraftForge.EVENT_BUS.post(new MobEffectEvent.Expired(this, inst))) {
                    activeEffects.remove(e.getKey());
                    onEffectRemoved(inst);
                }
            }
        }
    }

    // ---- equipment ----
    public ItemStack m_6844_(EquipmentSlot slot) { return equipment.get(slot); }

    public void m_8061_(EquipmentSlot slot, ItemStack stack) {
        // Attribute modifiers for the slot change at once here, unlike Minecraft, which only sets
        // the slot and leaves the modifiers to the next tick's equipment check.
        equipment.put(slot, stack == null ? ItemStack.f_41583_ : stack);
        detectEquipmentUpdates();
    }

    public ItemStack m_21205_() { return m_6844_(EquipmentSlot.MAINHAND); }
    public ItemStack m_21206_() { return m_6844_(EquipmentSlot.OFFHAND); }
    public ItemStack getMainHandItem() { return m_21205_(); }
    public ItemStack getOffhandItem() { return m_21206_(); }

    public ItemStack m_21120_(InteractionHand hand) {
        return hand == InteractionHand.MAIN_HAND ? m_21205_() : m_21206_();
    }

    public void setItemInHand(InteractionHand hand, ItemStack stack) {
        m_8061_(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND, stack);
    }

    public Iterable<ItemStack> getArmorSlots() {
        List<ItemStack> list = new ArrayList<>();
        for (EquipmentSlot slot : EquipmentSlot.values()) if (slot.m_254934_()) list.add(m_6844_(slot));
        return list;
    }

    /** Equipment that changed since last time: take off the old stack's attribute modifiers, put on the new one's. */
    protected void detectEquipmentUpdates() {
        if (m_9236_().f_46443_) return;
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            ItemStack now = m_6844_(slot);
            // A slot counts as changed only when it holds a different stack object, unlike
            // Minecraft, which compares item, count and tag; here a stack changed in place keeps
            // its old modifiers, and no LivingEquipmentChangeEvent is posted, unlike Forge.
            if (now == lastEquipment.get(slot)) continue;
            Multimap<Attribute, AttributeModifier> old = appliedEquipment.remove(slot);
            if (old != null) {
                for (Map.Entry<Attribute, AttributeModifier> e : old.entries()) {
                    AttributeInstance inst = attributes.getInstance(e.getKey());
                    if (inst != null) inst.m_22120_(e.getValue().m_22209_());
                }
            }
            if (!now.m_41619_()) {
                Multimap<Attribute, AttributeModifier> mods = now.m_41638_(slot);
                if (mods != null) {
                    for (Map.Entry<Attribute, AttributeModifier> e : mods.entries()) {
                        AttributeInstance inst = attributes.getInstance(e.getKey());
                        if (inst == null) continue;
                        inst.m_22120_(e.getValue().m_22209_());
                        inst.m_22118_(e.getValue());
                    }
                    appliedEquipment.put(slot, mods);
                }
            }
            lastEquipment.put(slot, now);
            onEquipmentChanged(slot);
        }
    }

    protected void onEquipmentChanged(EquipmentSlot slot) {}

    /**
     * Does nothing here, unlike Minecraft, which sends the slot's break event to clients.
     */
    public void m_21166_(EquipmentSlot slot) {}
    public void m_21190_(InteractionHand hand) {
        m_21166_(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND);
    }

    @Override
    public SlotAccess m_141942_(int slot) {
        if (slot == 98) return SlotAccess.forEquipmentSlot(this, EquipmentSlot.MAINHAND);
        if (slot == 99) return SlotAccess.forEquipmentSlot(this, EquipmentSlot.OFFHAND);
        for (EquipmentSlot s : EquipmentSlot.values()) {
            if (s.m_254934_() && slot == 100 + s.getIndex()) return SlotAccess.forEquipmentSlot(this, s);
        }
        return super.m_141942_(slot);
    }

    // ---- using items ----
    public ItemStack m_21211_() { return useItem; }
    public int m_21212_() { return useItemRemaining; }
    public boolean m_6117_() { return !useItem.m_41619_(); }
    public InteractionHand m_7655_() { return usedHand; }

    public void m_6672_(InteractionHand hand) {
        ItemStack stack = m_21120_(hand);
        if (stack.m_41619_() || m_6117_()) return;
        // No LivingEntityUseItemEvent.Start is posted, so listeners cannot change or cancel the
        // duration, unlike Forge.
        int duration = stack.m_41779_();
        if (duration <= 0) return;
        useItem = stack;
        useItemRemaining = duration;
        usedHand = hand;
    }

    public void m_5810_() {
        useItem = ItemStack.f_41583_;
        useItemRemaining = 0;
    }

    /** releaseUsingItem: the item's releaseUsing with the ticks left, then stop. */
    public void releaseUsingItem() {
        // No LivingEntityUseItemEvent.Stop is posted, so listeners cannot cancel the release,
        // unlike Forge.
        if (!useItem.m_41619_()) useItem.m_41720_().m_5551_(useItem, m_9236_(), this, useItemRemaining);
        m_5810_();
    }

    protected void updatingUsingItem() {
        if (!m_6117_()) return;
        ItemStack inHand = m_21120_(usedHand);
        if (!ItemStack.m_41656_(inHand, useItem)) {
            m_5810_();
            return;
        }
        useItem = inHand;
        // No LivingEntityUseItemEvent.Tick is posted, so listeners cannot change the ticks left,
        // unlike Forge.
        useItem.m_41720_().m_5929_(m_9236_(), this, useItem, useItemRemaining);
        // A crossbow is used on release (useOnRelease): held past its duration, it waits for the release.
        if (--useItemRemaining == 0 && !m_9236_().f_46443_ && !useItem.m_150930_(Items.f_42717_)) completeUsingItem();
    }

    protected void completeUsingItem() {
        if (useItem.m_41619_()) return;
        InteractionHand hand = usedHand;
        ItemStack copy = useItem.m_41777_();
        ItemStack result = useItem.m_41720_().m_5922_(useItem, m_9236_(), this);
        MinecraftForge.EVENT_BUS.post(new LivingEntityUseItemEvent.Finish(this, copy, useItemRemaining, result));
        // The Finish event's result stack is ignored here, unlike Forge, where a listener can
        // replace the stack put in the hand.
        if (result != useItem) setItemInHand(hand, result);
        m_5810_();
    }

    // ---- ticking ----
    @Override
    protected void standInTickBody() {
        if (MinecraftForge.EVENT_BUS.post(new LivingEvent.LivingTickEvent(this))) return;
        super.standInTickBody();
        updatingUsingItem();
        aiStep();
        detectEquipmentUpdates();
        if (f_20911_) f_20911_ = false;
    }

    @Override
    public void baseTick() {
        super.baseTick();
        if (m_6084_() && !m_9236_().f_46443_) {
            if (m_204029_(FluidTags.f_13131_) && !m_6040_() && !m_21023_(MobEffects.f_19608_) && !m_21023_(MobEffects.f_19592_)) {
                // Air drops by exactly one each tick here, unlike Minecraft, where the Respiration
                // enchantment can skip the loss.
                setAirSupply(m_20146_() - 1);
                if (m_20146_() == -20) {
                    setAirSupply(0);
                    m_6469_(m_269291_().drown(), 2.0F);
                }
            } else if (m_20146_() < getMaxAirSupply()) {
                setAirSupply(Math.min(m_20146_() + 4, getMaxAirSupply()));
            }
            if (m_5830_()) m_6469_(m_269291_().inWall(), 1.0F);
        }
        if (f_20916_ > 0) f_20916_--;
        if (m_21224_() && !m_9236_().f_46443_) tickDeath();
        tickEffects();
    }

    @Override
    protected void onBelowWorld() { m_6469_(m_269291_().fellOutOfWorld(), 4.0F); }

    protected void tickDeath() {
        deathTime++;
        if (deathTime >= 20 && !m_213877_()) discard();
    }

    /** Whether this entity moves itself (AI mobs do; players are moved by their client). */
    protected boolean standInMovesItself() { return true; }

    protected void aiStep() {
        if (!standInMovesItself() || m_21224_()) return;
        Vec3 v = m_20184_();
        if (!isNoGravity() && !m_20096_()) v = v.m_82520_(0.0, -0.08, 0.0);
        if (Math.abs(v.f_82479_) < 0.003) v = new Vec3(0.0, v.f_82480_, v.f_82481_);
        if (Math.abs(v.f_82481_) < 0.003) v = new Vec3(v.f_82479_, v.f_82480_, 0.0);
        setDeltaMovement(v);
        m_6478_(MoverType.SELF, v);
        Vec3 after = m_20184_();
        // Ground friction is fixed at 0.546 here, unlike Minecraft, which takes it from the block
        // below (0.6 times 0.91 for most blocks, more for ice).
        double friction = m_20096_() ? 0.546 : 0.91;
        setDeltaMovement(new Vec3(after.f_82479_ * friction, after.f_82480_ * 0.98, after.f_82481_ * friction));
    }

    @Override
    public boolean causeFallDamage(float distance, float multiplier, DamageSource source) {
        // No LivingFallEvent is posted and Jump Boost does not lower the damage here, unlike Forge
        // and Minecraft.
        int damage = (int) Math.ceil((distance - 3.0F) * multiplier);
        if (damage <= 0) return false;
        m_6469_(source, damage);
        return true;
    }

    @Override
    protected float[] getDimensions(Pose pose) {
        return pose == Pose.SLEEPING ? new float[] {0.2F, 0.2F} : super.getDimensions(pose);
    }

    // ---- save / load ----
    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        tag.m_128350_("Health", health);
        tag.m_128405_("HurtTime", f_20916_);
        tag.m_128405_("DeathTime", deathTime);
        tag.m_128365_("Attributes", attributes.save());
        ListTag effects = new ListTag();
        for (MobEffectInstance inst : activeEffects.values()) effects.add(inst.save(new CompoundTag()));
        tag.m_128365_("ActiveEffects", effects);
        // Equipment is saved as one Equipment tag keyed by slot name, unlike Minecraft, where mobs
        // save ArmorItems and HandItems lists.
        CompoundTag equip = new CompoundTag();
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            ItemStack stack = equipment.get(slot);
            if (!stack.m_41619_()) equip.m_128365_(slot.m_20751_(), stack.m_41739_(new CompoundTag()));
        }
        tag.m_128365_("Equipment", equip);
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        if (tag.m_128425_("Attributes", Tag.TAG_COMPOUND)) attributes.load(tag.m_128469_("Attributes"));
        activeEffects.clear();
        ListTag effects = tag.m_128437_("ActiveEffects", Tag.TAG_COMPOUND);
        for (int i = 0; i < effects.size(); i++) {
            MobEffectInstance inst = MobEffectInstance.load(effects.m_128728_(i));
            if (inst != null) activeEffects.put(inst.m_19544_(), inst);
        }
        if (tag.m_128425_("Equipment", Tag.TAG_COMPOUND)) {
            CompoundTag equip = tag.m_128469_("Equipment");
            for (EquipmentSlot slot : EquipmentSlot.values()) {
                if (equip.m_128425_(slot.m_20751_(), Tag.TAG_COMPOUND)) equipment.put(slot, ItemStack.m_41712_(equip.m_128469_(slot.m_20751_())));
            }
            detectEquipmentUpdates();
        }
        if (tag.m_128441_("Health")) m_21153_(tag.m_128457_("Health"));
        f_20916_ = tag.m_128451_("HurtTime");
        deathTime = tag.m_128451_("DeathTime");
    }
}
