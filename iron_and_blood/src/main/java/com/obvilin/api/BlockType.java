package com.obvilin.api;

/**
 * How an incoming hit was stopped before it reached the body. SHIELD and GUARD both leave no HP
 * damage; they differ in the hit type and the stamina weights CombatCalculator applies.
 */
public enum BlockType {
    NONE,
    SHIELD,
    GUARD
}
