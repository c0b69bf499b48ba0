/*
 * Builds copies of an existing RenderType with its texture replaced, as a base or extra
 * weapon-blood layer. Mixin accessors read every shard of the original's composite state. Results
 * are kept in an LRU cache keyed by original, texture and layer. release drops every entry for one
 * texture, and clear empties the cache.
 */
package com.obvilin.fleshbone.client;

import com.obvilin.mixin.client.WeaponBloodCompositeAccess;
import com.obvilin.mixin.client.WeaponBloodSortingAccess;
import com.obvilin.mixin.client.WeaponBloodStateAccess;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

public final class WeaponBloodRenderTypes extends RenderType
{
	private static final int MAX_TYPES = 768;
	// Access-ordered, so the first key is always the least recently used one.
	private static final Map<Key, RenderType> CACHE = new LinkedHashMap<>(64, .75F, true);

	/**
	 * Never called. RenderType is extended only to reach its protected builders and shard
	 * constants.
	 */
	private WeaponBloodRenderTypes()
	{
		super("unused", DefaultVertexFormat.f_85812_, VertexFormat.Mode.QUADS, 256, false, false,
				() -> {}, () -> {});
	}

	public static RenderType blood(RenderType original, ResourceLocation texture, boolean extra)
	{
		Key key = new Key(original, texture, extra);
		RenderType cached = CACHE.get(key);
		if(cached != null)
			return cached;

		RenderType result = withTexture(original, texture, extra);
		// Originals that cannot be copied are not cached, so they are rechecked on every call.
		if(result == null)
			return null;
		CACHE.put(key, result);
		// Evicts the least recently used entries until the size is back at 768.
		while(CACHE.size() > MAX_TYPES)
			CACHE.remove(CACHE.keySet().iterator().next());
		return result;
	}

	public static void release(ResourceLocation texture)
	{
		CACHE.keySet().removeIf(key -> key.texture().equals(texture));
	}

	public static void clear()
	{
		CACHE.clear();
	}

	private static RenderType withTexture(RenderType original, ResourceLocation texture, boolean extra)
	{
		// Only originals with f_85812_ vertex format, QUADS mode and m_5492_ false qualify. Any
		// other original gives null.
		if(!(original instanceof WeaponBloodCompositeAccess access)
				|| original.m_110508_() != DefaultVertexFormat.f_85812_
				|| original.m_173186_() != VertexFormat.Mode.QUADS
				|| original.m_5492_())
			return null;
		var state = (WeaponBloodStateAccess) (Object) access.obvilin$state();
		if(!(state.obvilin$texture() instanceof RenderStateShard.TextureStateShard))
			return null;
		RenderStateShard.LineStateShard line = state.obvilin$states().stream()
				.filter(RenderStateShard.LineStateShard.class::isInstance)
				.map(RenderStateShard.LineStateShard.class::cast)
				.findFirst().orElse(null);
		RenderStateShard.ColorLogicStateShard logic = state.obvilin$states().stream()
				.filter(RenderStateShard.ColorLogicStateShard.class::isInstance)
				.map(RenderStateShard.ColorLogicStateShard.class::cast)
				.findFirst().orElse(null);
		// Both shards must exist among the original's states; otherwise no copy is made.
		if(line == null || logic == null)
			return null;
		// Every shard except the texture is copied from the original. The extra layer replaces
		// transparency with f_110139_ and the write mask with f_110115_.
		var composite = CompositeState.m_110628_()
				.m_173290_(new RenderStateShard.TextureStateShard(texture, false, false))
				.m_173292_(state.obvilin$shader())
				.m_110685_(extra ? f_110139_ : state.obvilin$transparency())
				.m_110663_(state.obvilin$depth())
				.m_110661_(state.obvilin$cull())
				.m_110671_(state.obvilin$lightmap())
				.m_110677_(state.obvilin$overlay())
				.m_110669_(state.obvilin$layering())
				.m_110675_(state.obvilin$output())
				.m_110683_(state.obvilin$texturing())
				.m_110687_(extra ? f_110115_ : state.obvilin$writeMask())
				.m_110673_(line)
				.m_286027_(logic)
				.m_110691_(original.m_7280_().isPresent());
		// The extra layer always sorts on upload; the base layer keeps the original's sorting.
		return m_173215_(
				extra ? "obvilin_weapon_extra" : "obvilin_weapon_base",
				original.m_110508_(), original.m_173186_(), original.m_110507_(), original.m_110405_(),
				extra || ((WeaponBloodSortingAccess) original).obvilin$sortOnUpload(),
				composite);
	}

	/**
	 * Record equality makes equal originals, textures and layer flags share one cache entry.
	 */
	private record Key(RenderType original, ResourceLocation texture, boolean extra) {}
}
