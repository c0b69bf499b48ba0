/*
 * Declares a per-entity body model that maps each BodyPart to a BodyPartState and persists itself
 * as a CompoundTag through Forge's INBTSerializable contract. On top of the per-part states it
 * carries systemic blood-loss and shock pools with capped add and restore calls, a latched downed
 * flag, the last combat game time, and a legacy-import marker.
 */
package com.obvilin.fleshbone.data;

import com.obvilin.fleshbone.anatomy.BodyPart;
import com.obvilin.fleshbone.medical.TreatmentType;

import java.util.Map;
import java.util.Optional;

import net.minecraft.nbt.CompoundTag;
import net.minecraftforge.common.util.INBTSerializable;

public interface IBodyData extends INBTSerializable<CompoundTag> {
    /**
     * Part-targeted calls such as applyTreatment return an Optional<BodyPart> instead of a
     * boolean, so callers learn which part, if any, was affected.
     */
    BodyPartState part(BodyPart part);
    Map<BodyPart, BodyPartState> parts();
    void refresh(double entityMaxHealth);
    void reset(double entityMaxHealth);
    double injure(BodyPart part, double amount, double bleeding);
    double totalBleeding();
    double totalRemainingHealth();
    boolean vitalDestroyed();
    double systemicBloodLossHp();
    double systemicShockHp();
    double addSystemicBloodLossHp(double amount, double cap);
    double addSystemicShockHp(double amount, double cap);
    double restoreSystemicBloodLossHp(double amount);
    double restoreSystemicShockHp(double amount);
    boolean bodyDownedLatched();
    void setBodyDownedLatched(boolean downed);
    long lastCombatGameTime();
    void markCombat(long gameTime);
    void recover(double amountPerPart);
    double applyEntityHealing(double amount);
    void decayBleeding(double amount);
    boolean applyManualPressure(double amount);
    boolean canTreat(BodyPart part, TreatmentType treatment);
    Optional<BodyPart> applyTreatment(BodyPart part, TreatmentType treatment);
    Optional<BodyPart> removeWorstDressing();
    boolean stabilizeFormalTreatment(BodyPart part);
    Optional<BodyPart> applyFormalTreatmentPulse(BodyPart part, double amount);
    void tickDressings();
    boolean legacyImportComplete();
    void markLegacyImportComplete();
    void copyFrom(IBodyData source);
}
