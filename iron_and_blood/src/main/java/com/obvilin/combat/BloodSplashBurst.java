/*
 * Turns a hit-bleeding level into up to three distinct splash texture indices and a close-range
 * alpha. selectTextureIndices fills the first two slots from the peripheral pool and fills the
 * third slot from the central pool only at level 3. Each slot is filled through selectFromPool,
 * which skips indices already placed in earlier slots and falls back to any free index when its
 * pool has none left.
 */
package com.obvilin.combat;

import java.util.function.IntUnaryOperator;

/**
 * Presentation rules for the close-range blood splash of one hit. Peripheral
 * textures are chosen before the optional central layer.
 */
public final class BloodSplashBurst {
	private static final int MAX_HIT_BLEEDING_LEVEL = 3;
	private static final int[] PERIPHERAL_TEXTURES = {0, 2, 3, 4, 6};
	private static final int[] CENTRAL_TEXTURES = {1, 5};

	private BloodSplashBurst() {
	}

	public static int layerCount(int hitBleedingLevel) {
		return Math.max(0, Math.min(MAX_HIT_BLEEDING_LEVEL, hitBleedingLevel));
	}

	public static int[] selectTextureIndices(int hitBleedingLevel, int textureCount,
		IntUnaryOperator randomIndex) {
		// Layers are also capped by textureCount, so with two textures a level-3 hit gets two
		// layers and no central one.
		int layers = Math.min(layerCount(hitBleedingLevel), Math.max(0, textureCount));
		if (layers == 0) return new int[0];
		int[] indices = new int[layers];
		int peripheralCount = Math.min(layers, 2);
		for (int i = 0; i < peripheralCount; i++) {
			indices[i] = selectFromPool(PERIPHERAL_TEXTURES, textureCount, indices, i,
				randomIndex);
		}
		if (layers == MAX_HIT_BLEEDING_LEVEL) {
			indices[2] = selectFromPool(CENTRAL_TEXTURES, textureCount, indices, 2,
				randomIndex);
		}
		return indices;
	}

	/** Close-range alpha for the given hit-bleeding level. */
	public static float closeAlpha(int hitBleedingLevel) {
		return switch (layerCount(hitBleedingLevel)) {
			case 1 -> 0.24F;
			case 2 -> 0.28F;
			case 3 -> 0.34F;
			default -> 0.0F;
		};
	}

	private static int selectFromPool(int[] preferredPool, int textureCount,
		int[] existing, int existingCount, IntUnaryOperator randomIndex) {
		// Candidates are pool entries below textureCount that are not yet in
		// existing[0..existingCount). randomIndex receives the candidate count, and floorMod wraps
		// its result, so any int, including a negative one, maps into range.
		int[] candidates = new int[preferredPool.length];
		int candidateCount = 0;
		for (int index : preferredPool) {
			if (index >= 0 && index < textureCount && !contains(existing, existingCount, index)) {
				candidates[candidateCount++] = index;
			}
		}
		if (candidateCount > 0) {
			int chosen = Math.floorMod(randomIndex.applyAsInt(candidateCount), candidateCount);
			return candidates[chosen];
		}

		// This path runs when no pool entry is usable; for example, with textureCount 2 the second
		// peripheral pick finds 0 taken and falls back to index 1.
		int[] fallback = new int[textureCount];
		int fallbackCount = 0;
		for (int index = 0; index < textureCount; index++) {
			if (!contains(existing, existingCount, index)) fallback[fallbackCount++] = index;
		}
		if (fallbackCount == 0) {
			// Every texture is already assigned; the layers cannot be kept
			// pairwise distinct in that case.
			return 0;
		}
		int chosen = Math.floorMod(randomIndex.applyAsInt(fallbackCount), fallbackCount);
		return fallback[chosen];
	}

	private static boolean contains(int[] values, int count, int target) {
		for (int i = 0; i < count; i++) {
			if (values[i] == target) return true;
		}
		return false;
	}
}
