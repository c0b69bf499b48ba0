/*
 * Kinds of combat feedback, each sent to its own camera shake call.
 */
package com.obvilin.network;

public enum CombatFeedbackType {
    ATTACK,
    RECEIVED,
    GUARD
}
