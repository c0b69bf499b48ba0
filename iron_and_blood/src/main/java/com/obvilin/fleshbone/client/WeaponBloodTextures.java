/*
 * Makes blood-stained copies of weapon sprites and serves them as standalone textures, keyed by
 * source sprite, whole stain percent and an extra flag. texture() never blocks: on a miss it
 * queues the sprite in PENDING and returns null. clientTick then builds up to four queued keys per
 * tick through build, which paints every pixel with WeaponBloodTexturePolicy, wraps the result in
 * an animated BloodTexture and stores it in CACHE. The same tick evicts the least recently used
 * entries while the count or pixel budget is exceeded. Keys whose build throws go to FAILED so
 * they are not queued again, and clear() resets all state and starts a new location generation.
 */
package com.obvilin.fleshbone.client;

import com.obvilin.ObviLinMod;
import com.obvilin.fleshbone.visual.WeaponBloodStainPolicy;
import com.obvilin.fleshbone.visual.WeaponBloodTexturePolicy;
import com.mojang.blaze3d.platform.NativeImage;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.renderer.texture.SpriteContents;
import net.minecraft.client.renderer.texture.SpriteTicker;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.renderer.texture.Tickable;
import net.minecraft.client.resources.metadata.animation.AnimationMetadataSection;
import net.minecraft.client.resources.metadata.animation.FrameSize;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Bounded cache of stain-specific weapon texture materials plus their animation tickers.
 */
@Mod.EventBusSubscriber(modid = "iron_and_blood", value = Dist.CLIENT)
public final class WeaponBloodTextures {
    /**
     * One cap shared by CACHE eviction, the PENDING queue size and the FAILED set.
     */
    private static final int MAX_TEXTURES = 384;
    /**
     * Pixel budget (4,194,304) used both to reject a single oversized build and to bound the
     * running pixels total of all cached entries.
     */
    private static final long MAX_PIXELS = 4L * 1024L * 1024L;
    /**
     * Access-ordered, so each get in texture() moves its entry to the end and eviction in
     * clientTick, which iterates from the front, removes the least recently used texture first.
     */
    private static final Map<Key, Entry> CACHE = new LinkedHashMap<>(64, 0.75F, true);
    /**
     * Insertion-ordered build queue; build reads only the key's SpriteContents, not the stored
     * sprite.
     */
    private static final Map<Key, TextureAtlasSprite> PENDING = new LinkedHashMap<>();
    private static final Set<Key> FAILED = new LinkedHashSet<>();
    private static final int MAX_BUILDS_PER_TICK = 4;
    /**
     * Sum of Entry.pixels over CACHE: build adds, eviction subtracts, clear resets it to zero.
     */
    private static long pixels;
    private static long generation;
    private static long sequence;

    private WeaponBloodTextures() {
    }

    public static ResourceLocation texture(TextureAtlasSprite sprite, double stainPercent, boolean extra) {
        // The cast truncates, so stain amounts with the same whole-number visual value share one
        // texture.
        int visualPercent = (int) WeaponBloodStainPolicy.visualPercent(stainPercent);
        SpriteContents source = sprite.m_245424_();
        Key key = new Key(source, visualPercent, extra);
        Entry cached = CACHE.get(key);
        if (cached != null) {
            return cached.location();
        }
        // A visualPercent of 0 never gets a stained texture. Until a build finishes, callers receive
        // null and keep the original material.
        if (visualPercent > 0 && !FAILED.contains(key) && PENDING.size() < MAX_TEXTURES) {
            // putIfAbsent leaves an already queued key in its place, so a sprite missed on many
            // frames is queued once.
            PENDING.putIfAbsent(key, sprite);
        }
        return null;
    }

    private static void build(Key key) {
        SpriteContents source = key.source();
        NativeImage image = source.getOriginalImage();
        // Cost is the whole source image plus one frame, e.g. a 16 by 64 strip with 16 by 16
        // frames costs 1024 + 256 = 1280.
        long cost = (long) image.m_84982_() * image.m_85084_()
                + (long) source.m_246492_() * source.m_245330_();
        // Zero frame sizes are refused because the pixel loop takes coordinates modulo them;
        // clientTick catches the exception and marks the key failed.
        if (cost > MAX_PIXELS || source.m_246492_() <= 0 || source.m_245330_() <= 0) {
            throw new IllegalArgumentException("Weapon sprite exceeds the bounded material cache");
        }
        NativeImage stained = new NativeImage(image.m_84982_(), image.m_85084_(), false);
        // Seeding from the sprite's name makes a rebuild of the same sprite, for example after
        // clear, produce the same stain pattern.
        int seed = source.m_246162_().toString().hashCode();
        for (int y = 0; y < image.m_85084_(); y++) {
            for (int x = 0; x < image.m_84982_(); x++) {
                // Coordinates are passed modulo the frame size, so every frame of a strip gets the
                // same stain layout; with 16-pixel frames x = 20 becomes 4.
                stained.m_84988_(x, y, WeaponBloodTexturePolicy.pixel(
                        image.m_84985_(x, y), x % source.m_246492_(), y % source.m_245330_(),
                        seed, key.visualPercent(), key.extra()));
            }
        }
        // Path is generation/sequence, e.g. weapon_blood/2/57; sequence never resets, so every
        // build gets a distinct location.
        ResourceLocation location = new ResourceLocation("iron_and_blood",
                "weapon_blood/" + generation + "/" + sequence++);
        SpriteContents generated = new SpriteContents(location,
                new FrameSize(source.m_246492_(), source.m_245330_()), stained,
                animationMetadata(source), source.forgeMeta);
        BloodTexture texture = new BloodTexture(generated);
        // If the handover throws, the texture is closed before rethrowing, and CACHE and pixels
        // stay untouched because they update only after success.
        try {
            Minecraft.m_91087_().m_91097_().m_118495_(location, texture);
        } catch (RuntimeException failure) {
            texture.close();
            throw failure;
        }
        CACHE.put(key, new Entry(location, cost));
        pixels += cost;
    }

    /**
     * Reads the source texture's animation metadata, falling back to none when it is absent or unreadable.
     */
    private static AnimationMetadataSection animationMetadata(SpriteContents source) {
        ResourceLocation path = new ResourceLocation(source.m_246162_().m_135827_(),
                "textures/" + source.m_246162_().m_135815_() + ".png");
        try {
            Optional<Resource> resource = Minecraft.m_91087_().m_91098_().m_213713_(path);
            if (resource.isPresent()) {
                return resource.get().m_215509_()
                        .m_214059_(AnimationMetadataSection.f_119011_)
                        .orElse(AnimationMetadataSection.f_119012_);
            }
        } catch (IOException ignored) {
            // A missing or malformed source animation must not prevent damage visualization.
        }
        return AnimationMetadataSection.f_119012_;
    }

    @SubscribeEvent
    public static void clientTick(TickEvent.ClientTickEvent event) {
        // Only the START phase does work, so builds and eviction run once per tick.
        if (event.phase != TickEvent.Phase.START) {
            return;
        }
        int built = 0;
        Iterator<Key> requests = PENDING.keySet().iterator();
        // The counter caps builds at four per tick, spreading image generation over several ticks.
        while (requests.hasNext() && built++ < MAX_BUILDS_PER_TICK) {
            Key key = requests.next();
            // The key leaves PENDING before it is built, so a failure is not retried here, and
            // FAILED stops texture() from queuing it again.
            requests.remove();
            try {
                build(key);
            } catch (RuntimeException failure) {
                FAILED.add(key);
                // FAILED is trimmed oldest first to 384 keys; a trimmed key may be requested and
                // tried again.
                while (FAILED.size() > MAX_TEXTURES) {
                    FAILED.remove(FAILED.iterator().next());
                }
                ObviLinMod.LOGGER.warn(
                        "Could not prepare weapon blood for {}; retaining the original weapon material",
                        key.source().m_246162_(), failure);
            }
        }
        Iterator<Entry> oldest = CACHE.values().iterator();
        // pixels can pass the budget only through several builds together, since build rejects any
        // single cost above it.
        while ((CACHE.size() > MAX_TEXTURES || pixels > MAX_PIXELS) && oldest.hasNext()) {
            Entry entry = oldest.next();
            // Render types are released before the texture, and the entry's recorded cost is
            // subtracted so pixels matches what CACHE still holds.
            WeaponBloodRenderTypes.release(entry.location());
            Minecraft.m_91087_().m_91097_().m_118513_(entry.location());
            pixels -= entry.pixels();
            oldest.remove();
        }
    }

    public static void clear() {
        PENDING.clear();
        FAILED.clear();
        WeaponBloodRenderTypes.clear();
        for (Entry entry : CACHE.values()) {
            Minecraft.m_91087_().m_91097_().m_118513_(entry.location());
        }
        CACHE.clear();
        pixels = 0L;
        // A new generation keeps later locations distinct from the ones just released.
        generation++;
    }

    /**
     * Two different stain values on one sprite, such as 40 and 41, give two separate entries.
     */
    private record Key(SpriteContents source, int visualPercent, boolean extra) {
    }

    private record Entry(ResourceLocation location, long pixels) {
    }

    /**
     * Standalone dynamic texture that uploads the generated sprite's frames and advances its animation each tick.
     */
    private static final class BloodTexture extends DynamicTexture implements Tickable {
        /**
         * Resolved once; null when SpriteContents has no such method, which makes activation a
         * no-op.
         */
        private static final Method MARK_ACTIVE = animationActivityMethod();

        private final SpriteContents contents;
        private final SpriteTicker ticker;

        private BloodTexture(SpriteContents contents) {
            super(new NativeImage(contents.m_246492_(), contents.m_245330_(), true));
            this.contents = contents;
            ticker = contents.m_246786_();
            // Activation and the first upload happen here, so the texture holds a frame before its
            // first tick; an activation failure leaves build and marks the key failed.
            markAnimatedSpriteActive();
            m_117966_();
            contents.m_246850_(0, 0);
        }

        private static Method animationActivityMethod() {
            try {
                return SpriteContents.class.getMethod("sodium$setActive", boolean.class);
            } catch (NoSuchMethodException absentOptimizer) {
                return null;
            }
        }

        private void markAnimatedSpriteActive() {
            if (ticker == null || MARK_ACTIVE == null) {
                return;
            }
            try {
                MARK_ACTIVE.invoke(contents, true);
            } catch (ReflectiveOperationException incompatibleOptimizer) {
                throw new IllegalStateException("Could not activate standalone weapon animation",
                        incompatibleOptimizer);
            }
        }

        @Override
        public void m_7673_() {
            // A null ticker skips ticking; animated contents are marked active again on every tick
            // before advancing.
            if (ticker != null) {
                markAnimatedSpriteActive();
                m_117966_();
                ticker.m_247697_(0, 0);
            }
        }

        @Override
        public void close() {
            // The ticker closes first, then the contents, then the DynamicTexture's own image.
            if (ticker != null) {
                ticker.close();
            }
            contents.close();
            super.close();
        }
    }
}
