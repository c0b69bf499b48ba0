// Stand-in for the host (Minecraft/Forge), not the game: written from the mod's calls.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.AttributeMap;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.event.entity.player.CriticalHitEvent;
import net.minecraftforge.event.entity.player.PlayerSleepInBedEvent;
import net.minecraftforge.event.entity.player.PlayerWakeUpEvent;
import net.minecraftforge.eventbus.api.Event;

public abstract class Player extends LivingEntity {
    public int f_36078_; // experienceLevel
    private final Inventory inventory = new Inventory(this);
    private final Abilities abilities = new Abilities();
    private final FoodData foodData = new FoodData();
    @Nullable private final GameProfile gameProfile;
    protected int attackStrengthTicker;
    private boolean creative;
    private boolean spectator;
    @Nullable private BlockPos sleepingPos;

    public Player(Level level, BlockPos pos, float yRot, GameProfile profile) {
        super(EntityType.PLAYER, level);
        this.gameProfile = profile;
        if (profile != null) setUUID(profile.getId() != null ? profile.getId() : offlineUUID(profile.getName()));
        moveTo(pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 0.5, yRot, 0.0F);
    }

    /** Stand-in: a player without a profile (for client-side subclasses built from a type). */
    protected Player(EntityType<? extends Player> type, Level level) {
        super(type, level);
        this.gameProfile = null;
    }

    private static UUID offlineUUID(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    @Override
    protected void createAttributes(AttributeMap map) {
        super.createAttributes(map);
        map.add(Attributes.f_22281_, 1.0);
        map.add(Attributes.f_22279_, 0.1);
        map.add(Attributes.f_22283_);
        map.add(Attributes.LUCK);
    }

    public Inventory m_150109_() { return inventory; }
    public Abilities m_150110_() { return abilities; }
    public FoodData m_36324_() { return foodData; }
    @Nullable public GameProfile m_36316_() { return gameProfile; }

    @Override
    public Component m_7755_() {
        return gameProfile != null ? Component.m_237113_(gameProfile.getName()) : super.m_7755_();
    }

    // ---- game mode ----
    public boolean m_7500_() { return creative; }
    @Override public boolean m_5833_() { return spectator; }

    /** Stand-in: set the game mode ("survival", "creative", "adventure", "spectator") and the matching abilities. */
    public void standInSetGameMode(String mode) {
        creative = "creative".equals(mode);
        spectator = "spectator".equals(mode);
        abilities.f_35937_ = creative;
        abilities.invulnerable = creative || spectator;
        abilities.mayfly = creative || spectator;
        abilities.flying = spectator || (abilities.flying && creative);
    }

    public void m_5661_(Component message, boolean actionBar) {}

    // ---- food ----
    public void m_36399_(float exhaustion) {
        if (abilities.invulnerable) return;
        if (!m_9236_().f_46443_) foodData.addExhaustion(exhaustion);
    }

    // ---- equipment (backed by the inventory) ----
    @Override
    public ItemStack m_6844_(EquipmentSlot slot) {
        if (slot == EquipmentSlot.MAINHAND) return inventory.getSelected();
        if (slot == EquipmentSlot.OFFHAND) return inventory.offhand.get(0);
        return inventory.armor.get(slot.getIndex());
    }

    @Override
    public void m_8061_(EquipmentSlot slot, ItemStack stack) {
        ItemStack s = stack == null ? ItemStack.f_41583_ : stack;
        if (slot == EquipmentSlot.MAINHAND) inventory.f_35974_.set(inventory.f_35977_, s);
        else if (slot == EquipmentSlot.OFFHAND) inventory.offhand.set(0, s);
        else inventory.armor.set(slot.getIndex(), s);
        detectEquipmentUpdates();
    }

    @Override
    protected void onEquipmentChanged(EquipmentSlot slot) {
        if (slot == EquipmentSlot.MAINHAND) resetAttackStrengthTicker();
    }

    @Override
    protected void hurtArmor(DamageSource source, float amount) {
        if (amount <= 0.0F) return;
        // Fire damage wears fire-resistant armour here too, while the game spares such armour from
        // fire.
        int damage = (int) Math.max(1.0F, amount / 4.0F);
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            if (!slot.m_254934_()) continue;
            ItemStack stack = m_6844_(slot);
            if (stack.m_41720_() instanceof ArmorItem) {
                stack.m_41622_(damage, this, p -> p.m_21166_(slot));
            }
        }
    }

    // ---- damage ----
    @Override
    public boolean isInvulnerableTo(DamageSource source) {
        // The game also grants immunity to drowning, fall, fire and freeze damage when the
        // matching game rule is off, but this stub reads no game rules.
        return super.isInvulnerableTo(source)
            || (abilities.invulnerable && !source.standInIsTagged("bypasses_invulnerability"));
    }

    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        if (isSleeping() && !m_9236_().f_46443_) standInStopSleeping(true, true);
        // The game first scales mob damage by difficulty: none on peaceful, amount / 2 + 1 but no
        // more than amount on easy, and 1.5 times on hard. This stub passes the amount through
        // unchanged, so 4 stays 4 on every difficulty.
        return amount != 0.0F && super.m_6469_(source, amount);
    }

    @Override
    protected void onDamageTaken(DamageSource source, float amount) {
        m_36399_(source.getFoodExhaustion());
    }

    @Override
    protected void dropDeathLoot(DamageSource source, List<ItemStack> drops) {
        // Every non-empty stack drops whatever the keepInventory game rule says, and
        // curse-of-vanishing items are not destroyed first as they are in the game.
        for (int i = 0; i < inventory.getContainerSize(); i++) {
            ItemStack stack = inventory.getItem(i);
            if (!stack.m_41619_()) {
                drops.add(stack);
                inventory.m_6836_(i, ItemStack.f_41583_);
            }
        }
    }

    @Override
    protected void tickDeath() {
        deathTime++; // players wait for respawn instead of being removed
    }

    @Override
    protected boolean standInMovesItself() { return false; }

    // ---- attacking ----
    public float getCurrentItemAttackStrengthDelay() {
        return (float) (1.0 / m_21133_(Attributes.f_22283_) * 20.0);
    }

    public float m_36403_(float adjustTicks) {
        return Math.max(0.0F, Math.min(1.0F, (attackStrengthTicker + adjustTicks) / getCurrentItemAttackStrengthDelay()));
    }

    public void resetAttackStrengthTicker() { attackStrengthTicker = 0; }

    /** Stand-in: the player's melee attack on target (what a left click does on the server). */
    public void attack(Entity target) {
        if (MinecraftForge.EVENT_BUS.post(new AttackEntityEvent(this, target))) return;
        if (!target.m_6084_() || target == this) return;
        float damage = (float) m_21133_(Attributes.f_22281_);
        float bonus = target instanceof LivingEntity living ? EnchantmentHelper.m_44833_(m_21205_(), living.m_6336_()) : 0.0F;
        float strength = m_36403_(0.5F);
        damage *= 0.2F + strength * strength * 0.8F;
        bonus *= strength;
        resetAttackStrengthTicker();
        if (damage <= 0.0F && bonus <= 0.0F) return;
        boolean strong = strength > 0.9F;
        boolean vanillaCrit = strong && f_19789_ > 0.0F && !m_20096_() && !m_6147_() && !m_20069_()
            && !m_21023_(MobEffects.f_19610_) && !m_20159_() && target instanceof LivingEntity && !m_20142_();
        CriticalHitEvent crit = new CriticalHitEvent(this, target, vanillaCrit ? 1.5F : 1.0F, vanillaCrit);
        MinecraftForge.EVENT_BUS.post(crit);
        if (crit.getResult() == Event.Result.ALLOW || (vanillaCrit && crit.getResult() == Event.Result.DEFAULT)) {
            damage *= crit.getDamageModifier();
        }
        damage += bonus;
        f_20911_ = true;
        // Beyond the damage and the 0.1 exhaustion, the game's attack also applies knockback,
        // sweeping edge, fire aspect and weapon wear, which this stub skips.
        if (target.m_6469_(m_269291_().m_269075_(this), damage)) m_36399_(0.1F);
        else m_9236_().m_6263_(null, m_20185_(), m_20186_(), m_20189_(), SoundEvents.f_12315_, SoundSource.PLAYERS, 1.0F, 1.0F); // no-damage sound
    }

    // ---- sleeping ----
    public boolean isSleeping() { return sleepingPos != null; }
    public Optional<BlockPos> getSleepingPos() { return Optional.ofNullable(sleepingPos); }

    /** Stand-in: lie down in a bed at pos (posts PlayerSleepInBedEvent). */
    public void standInStartSleeping(BlockPos pos) {
        // The event's result status is never read, so a handler cannot stop the player lying down.
        // In the game it can, and the daytime and nearby-monster checks also apply.
        MinecraftForge.EVENT_BUS.post(new PlayerSleepInBedEvent(this, Optional.of(pos)));
        if (m_20159_()) stopRiding();
        sleepingPos = pos;
        setPos(pos.m_123341_() + 0.5, pos.m_123342_() + 0.6875, pos.m_123343_() + 0.5);
        m_20124_(Pose.SLEEPING);
        setDeltaMovement(net.minecraft.world.phys.Vec3.f_82478_);
    }

    /** Stand-in: wake up (posts PlayerWakeUpEvent). */
    public void standInStopSleeping(boolean wakeImmediately, boolean updateLevel) {
        if (sleepingPos == null) return;
        MinecraftForge.EVENT_BUS.post(new PlayerWakeUpEvent(this, wakeImmediately, updateLevel));
        sleepingPos = null;
        m_20124_(Pose.STANDING);
    }

    // ---- ticking ----
    @Override
    protected void standInTickBody() {
        MinecraftForge.EVENT_BUS.post(new TickEvent.PlayerTickEvent(TickEvent.Phase.START, this));
        super.standInTickBody();
        attackStrengthTicker++;
        if (!m_9236_().f_46443_) foodData.tick(this);
        updatePlayerPose();
        MinecraftForge.EVENT_BUS.post(new TickEvent.PlayerTickEvent(TickEvent.Phase.END, this));
    }

    protected void updatePlayerPose() {
        Pose want;
        if (isSleeping()) want = Pose.SLEEPING;
        else if (m_6069_()) want = Pose.SWIMMING;
        else if (m_6144_() && !abilities.flying) want = Pose.CROUCHING;
        else if (m_20089_() == Pose.FALL_FLYING || m_20089_() == Pose.SPIN_ATTACK || m_20089_() == Pose.DYING) want = m_20089_();
        else want = Pose.STANDING;
        // The game also checks whether the chosen pose's box fits and otherwise switches to
        // crouching or swimming. This stub sets the pose without that check.
        if (want != m_20089_()) m_20124_(want);
    }

    @Override
    protected void jumpFromGround() {
        super.jumpFromGround();
        m_36399_(m_20142_() ? 0.2F : 0.05F);
    }

    @Override
    protected float[] getDimensions(Pose pose) {
        return switch (pose) {
            case CROUCHING -> new float[] {0.6F, 1.5F};
            case SWIMMING, FALL_FLYING, SPIN_ATTACK -> new float[] {0.6F, 0.6F};
            case SLEEPING, DYING -> new float[] {0.2F, 0.2F};
            default -> new float[] {0.6F, 1.8F};
        };
    }

    @Override
    protected float getEyeHeight(Pose pose) {
        return switch (pose) {
            case CROUCHING -> 1.27F;
            case SWIMMING, FALL_FLYING, SPIN_ATTACK -> 0.4F;
            case SLEEPING, DYING -> 0.2F;
            default -> 1.62F;
        };
    }

    // ---- save / load ----
    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.m_128365_("Inventory", inventory.save(new ListTag()));
        tag.m_128405_("SelectedItemSlot", inventory.f_35977_);
        tag.m_128405_("XpLevel", f_36078_);
        foodData.addAdditionalSaveData(tag);
        tag.m_128365_("abilities", abilities.save(new CompoundTag()));
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        inventory.load(tag.m_128437_("Inventory", Tag.TAG_COMPOUND));
        inventory.f_35977_ = tag.m_128451_("SelectedItemSlot");
        super.readAdditionalSaveData(tag);
        f_36078_ = tag.m_128451_("XpLevel");
        foodData.readAdditionalSaveData(tag);
        if (tag.m_128425_("abilities", Tag.TAG_COMPOUND)) abilities.load(tag.m_128469_("abilities"));
    }
}
