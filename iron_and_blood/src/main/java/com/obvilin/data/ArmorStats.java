/*
 * Immutable pair of resolved defense value and ArmorResponse returned by ArmorStatOverrideLoader.
 */
package com.obvilin.data;

import com.obvilin.combat.ArmorResponse;

public record ArmorStats(double defense, ArmorResponse response) {
}
