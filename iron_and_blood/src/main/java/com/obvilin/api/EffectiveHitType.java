package com.obvilin.api;

/**
 * The label a resolved hit carries. Only a NORMAL wounding hit is relabelled, with EXPOSED_TARGET
 * taking priority over BROKEN_TARGET, and BROKEN_TARGET over BACK_ATTACK.
 */
public enum EffectiveHitType {
    NORMAL,
    SHIELD_BLOCKED,
    GUARDED,
    DEFLECTED,
    EXPOSED_TARGET,
    BROKEN_TARGET,
    BACK_ATTACK
}
