/*
 * Copies a living entity's legacy ObviLin body snapshot into an IBodyData. For each BodyPart
 * present in the snapshot, the stored injury is turned into a percentage of that part's maximum
 * health and replayed with its local bleeding and any dressing. Systemic blood loss, shock and the
 * downed latch are applied after the loop, and the import is marked complete last.
 */
package com.obvilin.fleshbone.integration.iab;

import com.obvilin.api.LegacyObviLinDataApi;
import com.obvilin.fleshbone.anatomy.BodyPart;
import com.obvilin.fleshbone.data.IBodyData;
import com.obvilin.fleshbone.medical.DressingType;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.LivingEntity;

public final class LegacyObviLinBodyImporter {
    private LegacyObviLinBodyImporter() {}

    public static void importInto(LivingEntity entity, IBodyData target) {
        CompoundTag legacy = LegacyObviLinDataApi.snapshot(entity);
        // The refresh runs before any part's maxHealth() is read for scaling below.
        target.refresh(entity.m_21233_());
        CompoundTag bodyParts = legacy.m_128469_("BodyParts");
        for (BodyPart part : BodyPart.values()) {
            // 10 is the NBT compound tag type
            if (!bodyParts.m_128425_(part.name(), 10)) continue;
            CompoundTag oldState = bodyParts.m_128469_(part.name());
            double injuryPercent = injuryPercent(oldState);
            // Example: a part with maxHealth() 8 and a 25 percent injury receives 2.0 damage.
            double localizedDamage = target.part(part).maxHealth() * injuryPercent / 100.0;
            target.injure(part, localizedDamage, oldState.m_128459_("LocalBleeding"));
            if (oldState.m_128425_("Dressing", 10)) {
                CompoundTag dressing = oldState.m_128469_("Dressing");
                DressingType type;
                try {
                    // An unknown DressingType name falls back to NONE, and NONE dressings are
                    // never imported.
                    type = DressingType.valueOf(dressing.m_128461_("DressingType"));
                } catch (IllegalArgumentException exception) {
                    type = DressingType.NONE;
                }
                if (type != DressingType.NONE)
                    target.part(part).importDressing(type, dressing.m_128451_("RemainingTicks"),
                            dressing.m_128459_("BloodSaturation"), dressing.m_128471_("Dirty"));
            }
        }
        target.addSystemicBloodLossHp(legacy.m_128459_("SystemicBloodLossHp"), entity.m_21233_());
        target.addSystemicShockHp(legacy.m_128459_("SystemicShockHp"), entity.m_21233_());
        target.setBodyDownedLatched(legacy.m_128471_("BodyDownedLatched"));
        target.markLegacyImportComplete();
    }

    /**
     * DamageDeciHp is preferred over DamageHp, and Trauma is used directly as a percentage only
     * when neither is present; every branch is clamped to the range 0 to 100.
     */
    private static double injuryPercent(CompoundTag state) {
        // 99 matches any numeric NBT tag type
        if (state.m_128425_("DamageDeciHp", 99)) {
            // A zero or negative maximum becomes 1, so the division never divides by zero;
            // DamageDeciHp 45 with MaxHealthDeciHp 200 gives 22.5, while 250 of 200 clamps to 100.
            int maximum = Math.max(1, state.m_128451_("MaxHealthDeciHp"));
            return clampPercent(state.m_128451_("DamageDeciHp") * 100.0 / maximum);
        }
        if (state.m_128425_("DamageHp", 99)) {
            int maximum = Math.max(1, state.m_128451_("MaxHealthHp"));
            return clampPercent(state.m_128451_("DamageHp") * 100.0 / maximum);
        }
        return clampPercent(state.m_128459_("Trauma"));
    }

    private static double clampPercent(double value) {
        return Math.max(0.0, Math.min(100.0, value));
    }
}
