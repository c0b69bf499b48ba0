/*
 * Tracks one body part's health, bleeding and applied dressing, and turns them into the numbers
 * the rest of the body system reads: injury percent, disabled or destroyed status, and bleeding
 * after dressing suppression. Callers size the part with refreshMaxHealth or reset, change it
 * through injure, heal, treatment and dressing methods, and advance dressings once per tick with
 * tickDressing. Dressing effectiveness is computed on demand from the stored base, blood
 * saturation and dirt, so it is never cached. The state round-trips through a CompoundTag, and
 * stored values are clamped back into range when loaded or copied.
 */
package com.obvilin.fleshbone.data;

import com.obvilin.fleshbone.anatomy.BodyPart;
import com.obvilin.fleshbone.config.FleshBoneServerConfig;
import com.obvilin.fleshbone.medical.DressingType;
import com.obvilin.fleshbone.medical.TreatmentType;

import net.minecraft.nbt.CompoundTag;

public final class BodyPartState {
    private final BodyPart part;
    /**
     * Stays at 1.0 until refreshMaxHealth or reset sizes it from the entity.
     */
    private double maxHealth = 1.0D;
    private double damage;
    private double bleeding;
    private DressingType dressing = DressingType.NONE;
    /**
     * Counts down to 0 for timed dressings; a tourniquet holds -1, so it never expires.
     */
    private int dressingTicks;
    private double saturation;
    private boolean dirty;
    private double dressingBaseEffectiveness;
    private long dressingElapsedTicks;
    /**
     * Fraction below one tenth left over from consumeSystemicOverflow, kept in [0, 0.099999].
     */
    private double systemicOverflowRemainder;

    public BodyPartState(BodyPart part) { this.part = part; }
    public BodyPart part() { return part; }
    public double maxHealth() { return maxHealth; }
    public double damage() { return damage; }
    public double remainingHealth() { return Math.max(0D, maxHealth - damage); }
    /**
     * The divisor has a floor of 0.1 so this never divides by zero; for example, 1.5 damage on a
     * 3.0 part gives 50.
     */
    public double injuryPercent() { return clamp(damage * 100D / Math.max(0.1D, maxHealth), 0D, 100D); }
    public double bleeding() { return bleeding; }
    public DressingType dressing() { return dressing; }
    public int dressingTicks() { return dressingTicks; }
    public long dressingElapsedTicks() { return dressingElapsedTicks; }
    public double saturation() { return saturation; }
    public boolean dirty() { return dirty; }
    public double dressingEffectiveness() {
        if (dressing == DressingType.NONE || dressingTicks == 0) return 0D;
        // A tourniquet loses little to saturation (0.92 at 100), while other dressings fall off
        // quadratically: 0.775 at 50 and 0.1 at 100.
        double saturationFactor = dressing == DressingType.TOURNIQUET
                ? 1D - saturation * 0.0008D
                : 1D - 0.9D * Math.pow(saturation / 100D, 2D);
        // Returns 0 with no dressing or an expired one (ticks at 0); a dirty dressing keeps 65% of
        // its value.
        double dirtyFactor = dirty ? 0.65D : 1D;
        return clamp(effectiveDressingBase() * saturationFactor * dirtyFactor, 0D, 1D);
    }
    public double effectiveBleeding() {
        return bleeding * (1D - dressingEffectiveness());
    }
    public boolean disabled() {
        return injuryPercent() >= FleshBoneServerConfig.DISABLED_THRESHOLD.get();
    }
    public boolean destroyed() {
        return remainingHealth() <= 1.0E-6D;
    }

    public void refreshMaxHealth(double entityMaxHealth) {
        // Rounds to one decimal place; for example, 20 entity health with a 0.15 ratio gives 3.0.
        // Existing damage is then capped so it can't exceed the new maximum.
        maxHealth = Math.max(0.1D, Math.round(entityMaxHealth * part.healthRatio() * 10D) / 10D);
        damage = Math.min(damage, maxHealth);
    }

    public void reset(double entityMaxHealth) {
        refreshMaxHealth(entityMaxHealth);
        damage = 0D;
        bleeding = 0D;
        dressing = DressingType.NONE;
        dressingTicks = 0;
        saturation = 0D;
        dirty = false;
        dressingBaseEffectiveness = 0D;
        dressingElapsedTicks = 0L;
        systemicOverflowRemainder = 0D;
    }

    public double injure(double amount, double bleedingAmount) {
        double before = damage;
        // Non-finite or negative inputs count as 0. The return value is the damage actually added
        // after the cap, so it can be less than amount.
        damage = clamp(damage + finitePositive(amount), 0D, maxHealth);
        bleeding = clamp(bleeding + finitePositive(bleedingAmount), 0D, 100D);
        return damage - before;
    }

    // Passes on only whole tenths; the fractional rest is carried over to the next call.
    public double consumeSystemicOverflow(double amount) {
        if (!Double.isFinite(amount) || amount <= 0D) return 0D;
        double total = systemicOverflowRemainder + amount;
        // The 1e-6 nudge keeps values such as 0.3 from flooring to 2 tenths; for example, a 0.05
        // remainder plus 0.27 returns 0.3 and keeps about 0.02.
        int wholeTenths = (int) Math.floor(total * 10D + 1.0E-6D);
        double whole = Math.max(0, wholeTenths) / 10D;
        systemicOverflowRemainder = clamp(total - whole, 0D, 0.099999D);
        return whole;
    }

    public double heal(double amount) {
        double before = damage;
        damage = Math.max(0D, damage - finitePositive(amount));
        return before - damage;
    }

    public void reduceBleeding(double amount) {
        bleeding = Math.max(0D, bleeding - finitePositive(amount));
    }

    public boolean canTreat(TreatmentType treatment) {
        if (treatment == null || !treatment.canApplyTo(part)) return false;
        return switch (treatment) {
            case HEALER_KIT -> damage > 0D || bleeding > 0.1D;
            // Linen and tourniquets need real bleeding and a dressing that is absent, expired,
            // dirty, soaked or weak.
            case LINEN, TOURNIQUET -> bleeding > 0.001D && replaceableDressing();
        };
    }

    public boolean applyTreatment(TreatmentType treatment) {
        if (!canTreat(treatment)) return false;
        DressingType type = switch (treatment) {
            case LINEN -> DressingType.LINEN_BANDAGE;
            case TOURNIQUET -> DressingType.TOURNIQUET;
            case HEALER_KIT -> DressingType.TREATED;
        };
        // NaN makes attachDressing fall back to the dressing type's own suppression; only the
        // healer kit sets a fixed 0.88 base and also removes 20 bleeding.
        attachDressing(type, treatment == TreatmentType.HEALER_KIT ? 0.88D : Double.NaN);
        if (treatment == TreatmentType.HEALER_KIT) reduceBleeding(20D);
        return true;
    }

    public boolean stabilizeFormalTreatment() {
        // Refuses parts with no damage and almost no bleeding; otherwise attaches a 0.98 treated
        // dressing and cuts bleeding to a tenth.
        if (damage <= 0D && bleeding <= 0.1D) return false;
        attachDressing(DressingType.TREATED, 0.98D);
        bleeding *= 0.10D;
        return true;
    }

    public boolean removeDressing() {
        if (dressing == DressingType.NONE) return false;
        dressing = DressingType.NONE;
        // Leaves damage, bleeding and the systemic overflow remainder untouched.
        dressingTicks = 0;
        saturation = 0D;
        dirty = false;
        dressingBaseEffectiveness = 0D;
        dressingElapsedTicks = 0L;
        return true;
    }

    public void importDressing(DressingType type, int remainingTicks, double bloodSaturation) {
        importDressing(type, remainingTicks, bloodSaturation, false);
    }

    public void importDressing(DressingType type, int remainingTicks, double bloodSaturation, boolean contaminated) {
        dressing = type == null ? DressingType.NONE : type;
        // NONE clears the timer, saturation and dirt and returns early, so the base effectiveness
        // and elapsed ticks keep their earlier values.
        if (dressing == DressingType.NONE) { dressingTicks = 0; saturation = 0D; dirty = false; return; }
        dressingTicks = dressing == DressingType.TOURNIQUET ? -1 : Math.max(0, remainingTicks);
        saturation = clamp(bloodSaturation, 0D, 100D);
        dirty = contaminated;
        dressingBaseEffectiveness = dressing.suppression();
        dressingElapsedTicks = 0L;
    }

    public void tickDressing() {
        if (dressing == DressingType.NONE) return;
        dressingElapsedTicks++;
        // When a timed dressing reaches 0 it turns dirty and this tick ends without adding
        // saturation.
        if (dressingTicks > 0 && --dressingTicks == 0) {
            dirty = true;
            return;
        }
        if (bleeding > 0D && dressingEffectiveness() > 0D) {
            // Saturation grows with bleeding and current effectiveness, with a floor of 0.1 on the
            // latter. At 50 bleeding and 0.5 effectiveness it gains a quarter of the type's
            // per-tick rate at maximum bleeding.
            double pressure = clamp(bleeding / 100D, 0D, 1D)
                    * dressing.saturationPerTickAtMaximumBleeding()
                    * Math.max(0.1D, dressingEffectiveness());
            saturation = clamp(saturation + pressure, 0D, 100D);
        }
        // Tourniquets never turn dirty here; other dressings do at 86 saturation or when the timer
        // is 0.
        if (!dirty && dressing != DressingType.TOURNIQUET && (saturation >= 86D || dressingTicks == 0)) {
            dirty = true;
        }
    }

    public void copyFrom(BodyPartState source) {
        // Copies every field except the part, and clamps health, bleeding and the remainder to
        // their valid ranges.
        this.maxHealth = Math.max(0.1D, source.maxHealth);
        this.damage = clamp(source.damage, 0D, maxHealth);
        this.bleeding = clamp(source.bleeding, 0D, 100D);
        this.dressing = source.dressing;
        this.dressingTicks = source.dressingTicks;
        this.saturation = source.saturation;
        this.dirty = source.dirty;
        this.dressingBaseEffectiveness = source.dressingBaseEffectiveness;
        this.dressingElapsedTicks = source.dressingElapsedTicks;
        this.systemicOverflowRemainder = clamp(source.systemicOverflowRemainder, 0D, 0.099999D);
    }

    public CompoundTag serializeNBT() {
        CompoundTag tag = new CompoundTag();
        // The part name is written, but deserializeNBT does not read it; the part always comes
        // from the constructor.
        tag.m_128359_("Part", part.name());
        tag.m_128347_("MaxHealth", maxHealth);
        tag.m_128347_("Damage", damage);
        tag.m_128347_("Bleeding", bleeding);
        tag.m_128359_("Dressing", dressing.name());
        tag.m_128405_("DressingTicks", dressingTicks);
        tag.m_128347_("Saturation", saturation);
        tag.m_128379_("Dirty", dirty);
        // Writes the resolved base, so a base of 0 is stored as the type's suppression.
        tag.m_128347_("DressingEffectiveness", effectiveDressingBase());
        tag.m_128356_("DressingElapsedTicks", dressingElapsedTicks);
        // The remainder is omitted when zero, and a missing key is read back as 0.
        if (systemicOverflowRemainder > 0D) tag.m_128347_("SystemicOverflowRemainder", systemicOverflowRemainder);
        return tag;
    }

    public void deserializeNBT(CompoundTag tag) {
        maxHealth = Math.max(0.1D, tag.m_128459_("MaxHealth"));
        damage = clamp(tag.m_128459_("Damage"), 0D, maxHealth);
        bleeding = clamp(tag.m_128459_("Bleeding"), 0D, 100D);
        // An unknown dressing name loads as NONE instead of failing the whole load.
        try { dressing = DressingType.valueOf(tag.m_128461_("Dressing")); }
        catch (IllegalArgumentException ignored) { dressing = DressingType.NONE; }
        // Same tick rule as import: a tourniquet is forced to -1, and negative stored ticks become
        // 0.
        dressingTicks = dressing == DressingType.TOURNIQUET ? -1 : Math.max(0, tag.m_128451_("DressingTicks"));
        saturation = clamp(tag.m_128459_("Saturation"), 0D, 100D);
        dirty = tag.m_128471_("Dirty");
        // Older tags without this key fall back to the dressing type's suppression.
        dressingBaseEffectiveness = tag.m_128441_("DressingEffectiveness")
                ? clamp(tag.m_128459_("DressingEffectiveness"), 0D, 1D)
                : dressing.suppression();
        dressingElapsedTicks = Math.max(0L, tag.m_128454_("DressingElapsedTicks"));
        systemicOverflowRemainder = clamp(tag.m_128459_("SystemicOverflowRemainder"), 0D, 0.099999D);
    }

    private void attachDressing(DressingType type, double effectiveness) {
        dressing = type == null ? DressingType.NONE : type;
        dressingTicks = dressing.durationTicks();
        saturation = 0D;
        dirty = false;
        // Any finite value is clamped to [0, 1]; NaN or infinity selects the type's suppression.
        dressingBaseEffectiveness = Double.isFinite(effectiveness)
                ? clamp(effectiveness, 0D, 1D)
                : dressing.suppression();
        dressingElapsedTicks = 0L;
    }

    private double effectiveDressingBase() {
        if (dressing == DressingType.NONE) return 0D;
        // A base of 0 or less counts as unset and defers to the type's suppression.
        return dressingBaseEffectiveness > 0D ? dressingBaseEffectiveness : dressing.suppression();
    }

    private boolean replaceableDressing() {
        // The 0.20 effectiveness threshold lets a weakened dressing be replaced before it is fully
        // soaked.
        return dressing == DressingType.NONE || dressingTicks == 0 || dirty || saturation >= 90D || dressingEffectiveness() < 0.20D;
    }

    private static double finitePositive(double value) {
        // Maps NaN, infinities and negative values to 0, so the mutators above only ever move
        // values in their intended direction.
        return Double.isFinite(value) ? Math.max(0D, value) : 0D;
    }

    private static double clamp(double value, double minimum, double maximum) {
        return Math.max(minimum, Math.min(maximum, value));
    }
}
