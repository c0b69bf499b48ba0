/*
 * Generates and registers grey-scale blood mask textures for humanoid body parts, and later picks
 * one by entity identity, body part and severity tier. reload decodes particle and armor stain
 * images into opacity Stamps, then fills two fixed tables, skin masks and armor masks, with one
 * texture per part, tier and variant. The select methods hash a LivingIdentity into a variant
 * index, so each entity keeps the same pattern across frames. Armor masks fitted to a real armor
 * texture are built on first request, then held in a capped access-ordered cache. release
 * unregisters everything this class registered.
 */
package com.obvilin.fleshbone.client;

import com.obvilin.fleshbone.anatomy.BodyPart;
import com.obvilin.fleshbone.visual.ArmorBloodPattern;
import com.obvilin.fleshbone.visual.ArmorBloodTexturePolicy;
import com.obvilin.fleshbone.visual.BloodMaterialMaskPolicy;
import com.mojang.blaze3d.platform.NativeImage;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;

/** Builds player-shaped procedural blood masks from real UV-baked entity textures. */
public final class HumanoidBloodTextures {
    /**
     * Severity levels accepted by the select methods as 1..TIERS and stored at index tier - 1.
     */
    private static final int TIERS = 3;
    /**
     * Pattern variants per part and tier; a hash modulo this count picks one, so an entity always
     * maps to the same slot.
     */
    private static final int VARIANTS = 12;
    /**
     * Side of the square skin mask; an authored skin of any other size is rejected.
     */
    private static final int TEXTURE_SIZE = 64;
    /**
     * Cap on cached source-fitted armor textures; once reached, the least recently used entry is
     * unregistered before a new one is added.
     */
    private static final int MAX_SOURCE_ARMOR_TEXTURES = 512;
    /**
     * Particle images under textures/particle/ that become skin stamps and micro armor stamps,
     * each cut to at most 8 by 8.
     */
    private static final String[] SOURCE_MASKS = {
            "blood_particle_1", "blood_particle_2", "blood_particle_3",
            "blood_particle_new_1", "blood_particle_new_2", "blood_particle_new_3",
            "blood_particle_new_4", "blood_particle_new_5", "blood_particle_new_6",
            "blood_particle_new_7", "blood_particle_new_8", "blood_particle_new_9",
            "blood_particle_new_10", "blood_particle_new_11"
    };
    /**
     * Armor stain images under textures/entity/armor/, cut to at most 16 by 16; when none load,
     * the particle stamps stand in for them.
     */
    private static final String[] ARMOR_SOURCE_MASKS = {
            "blood_stain_1", "blood_stain_2", "blood_stain_3"
    };
    /**
     * Optional 64 by 64 base skin whose pixels, reduced to grey, seed every skin mask before
     * random marks are added.
     */
    private static final ResourceLocation AUTHORED_SKIN =
            new ResourceLocation("iron_and_blood", "textures/entity/humanoid_blood_base.png");
    /**
     * Indexed by part ordinal, tier index 0..2 and variant 0..11; a slot is null before reload
     * fills it and after release.
     */
    private static final ResourceLocation[][][] SKIN_TEXTURES =
            new ResourceLocation[BodyPart.values().length][TIERS][VARIANTS];
    private static final ResourceLocation[][][] ARMOR_TEXTURES =
            new ResourceLocation[BodyPart.values().length][TIERS][VARIANTS];
    /**
     * The third constructor argument turns on access order, so get moves an entry to the end and
     * iteration starts at the least recently used one, which is what eviction relies on.
     */
    private static final Map<ArmorTextureKey, ResourceLocation> SOURCE_ARMOR_TEXTURES =
            new LinkedHashMap<>(128, 0.75f, true);
    /**
     * Kept so armor textures can be read on demand after reload; a null value makes on-demand
     * building return null.
     */
    private static ResourceManager armorResourceManager;
    private static List<Stamp> microArmorStamps = List.of();
    private static List<Stamp> authoredArmorStamps = List.of();
    /**
     * Counter appended to on-demand texture paths so two keys whose source hashes collide still
     * get different ids.
     */
    private static int dynamicTextureSequence;
    /**
     * False until reload registers every table slot; while false every select method returns null.
     */
    private static boolean ready;

    private HumanoidBloodTextures() {
    }

    /**
     * Rebuilds every pregenerated mask from the given resources and stores the manager for later
     * on-demand armor masks. The three loops register TIERS * VARIANTS * 2 * parts textures, 432
     * if there are six parts.
     */
    public static void reload(ResourceManager manager) {
        // Drops the old textures first, so reloading never leaves stale ids registered next to the
        // new ones.
        release();
        List<Stamp> stamps = loadStamps(manager, "textures/particle/", SOURCE_MASKS, 8);
        List<Stamp> armorStamps = loadStamps(manager, "textures/entity/armor/",
                ARMOR_SOURCE_MASKS, 16);
        // Stored before the fallback below, so the on-demand builder can still tell that no
        // authored stains loaded and choose the micro stamps itself.
        microArmorStamps = List.copyOf(stamps);
        authoredArmorStamps = List.copyOf(armorStamps);
        armorResourceManager = manager;
        if (armorStamps.isEmpty()) {
            armorStamps = stamps;
        }
        List<Stamp> combinedArmorStamps = new ArrayList<>(armorStamps);
        combinedArmorStamps.addAll(stamps);
        NativeImage authoredSkin = loadAuthoredSkin(manager);
        // With no stamps and no base skin there is nothing to draw, so ready stays false and
        // selection returns null.
        if (stamps.isEmpty() && armorStamps.isEmpty() && authoredSkin == null) {
            ready = false;
            return;
        }
        try {
            // Tier index 0..2 here becomes the 1..3 suffix in each texture path.
            for (int tier = 0; tier < TIERS; tier++) {
                for (int variant = 0; variant < VARIANTS; variant++) {
                    for (BodyPart part : BodyPart.values()) {
                        SKIN_TEXTURES[part.ordinal()][tier][variant] = register(
                                "generated/humanoid_skin_blood_" + part.name().toLowerCase()
                                        + "_" + (tier + 1) + "_" + variant,
                                buildSkinMask(authoredSkin, stamps, part, tier, variant));
                    }
                    for (BodyPart part : BodyPart.values()) {
                        ARMOR_TEXTURES[part.ordinal()][tier][variant] = register(
                                "generated/humanoid_armor_blood_" + part.name().toLowerCase()
                                        + "_" + (tier + 1) + "_" + variant,
                                buildArmorMask(combinedArmorStamps, part, tier, variant));
                    }
                }
            }
            ready = true;
        } finally {
            // Only the decoded base skin is closed here; each generated mask image is passed into
            // a DynamicTexture during register.
            if (authoredSkin != null) authoredSkin.close();
        }
    }

    /**
     * Returns the skin mask for a 1-based tier, or null when not ready or the tier is out of
     * range. Example: tier 2 reads index 1, and a mixed hash of -5 gives floorMod(-5, 12) = 7,
     * where % would give -5.
     */
    public static ResourceLocation selectSkin(int tier, LivingIdentity identity, BodyPart part) {
        if (!ready || tier <= 0 || tier > TIERS) return null;
        int hash = identity.hashCode();
        // Mixing in the part ordinal lets different parts of one entity land on different
        // variants.
        hash = 31 * hash + part.ordinal() * 0x45d9f3b;
        int variant = Math.floorMod(hash, VARIANTS);
        return SKIN_TEXTURES[part.ordinal()][tier - 1][variant];
    }

    /**
     * Same as selectSkin but also mixes a caller-chosen salt, so one entity can show different
     * armor patterns under different salts.
     */
    public static ResourceLocation selectArmor(int tier, LivingIdentity identity, BodyPart part,
                                               int stableSalt) {
        if (!ready || tier <= 0 || tier > TIERS) return null;
        int hash = identity.hashCode();
        hash = 31 * hash + part.ordinal() * 0x45d9f3b;
        hash = 31 * hash + stableSalt;
        int variant = Math.floorMod(hash, VARIANTS);
        return ARMOR_TEXTURES[part.ordinal()][tier - 1][variant];
    }

    /**
     * Fits the mask to the given armor texture. Cache hits return at once; a miss builds and
     * caches a texture. Null is returned, and nothing cached, when the source cannot be read, has
     * a size the policy rejects, or no manager is stored, so such a key is tried again on each
     * call.
     */
    public static ResourceLocation selectArmor(int tier, LivingIdentity identity, BodyPart part,
                                               int stableSalt, ResourceLocation sourceTexture) {
        if (!ready || tier <= 0 || tier > TIERS || sourceTexture == null) return null;
        int hash = identity.hashCode();
        hash = 31 * hash + part.ordinal() * 0x45d9f3b;
        hash = 31 * hash + stableSalt;
        int variant = Math.floorMod(hash, VARIANTS);
        ArmorTextureKey key = new ArmorTextureKey(sourceTexture, part, tier - 1, variant);
        // Because the map is access-ordered, this lookup also marks the key as recently used.
        ResourceLocation cached = SOURCE_ARMOR_TEXTURES.get(key);
        if (cached != null) return cached;
        return buildSourceArmorTexture(key);
    }

    /**
     * Unregisters the cached source-fitted textures and every pregenerated slot, then clears
     * stamps and the manager. Safe to call repeatedly, since empty slots are skipped.
     */
    public static void release() {
        for (ResourceLocation id : SOURCE_ARMOR_TEXTURES.values()) {
            Minecraft.m_91087_().m_91097_().m_118513_(id);
        }
        SOURCE_ARMOR_TEXTURES.clear();
        for (int tier = 0; tier < TIERS; tier++) {
            for (int variant = 0; variant < VARIANTS; variant++) {
                for (BodyPart part : BodyPart.values()) {
                    releaseSkin(part, tier, variant);
                    releaseArmor(part, tier, variant);
                }
            }
        }
        armorResourceManager = null;
        microArmorStamps = List.of();
        authoredArmorStamps = List.of();
        ready = false;
    }

    /**
     * Registers the image as a dynamic texture under the mod namespace and returns the id that
     * selection hands out.
     */
    private static ResourceLocation register(String path, NativeImage image) {
        ResourceLocation id = new ResourceLocation("iron_and_blood", path);
        Minecraft.m_91087_().m_91097_().m_118495_(id, new DynamicTexture(image));
        return id;
    }

    private static void releaseArmor(BodyPart part, int tier, int variant) {
        ResourceLocation id = ARMOR_TEXTURES[part.ordinal()][tier][variant];
        if (id != null) {
            Minecraft.m_91087_().m_91097_().m_118513_(id);
            ARMOR_TEXTURES[part.ordinal()][tier][variant] = null;
        }
    }

    private static void releaseSkin(BodyPart part, int tier, int variant) {
        ResourceLocation id = SKIN_TEXTURES[part.ordinal()][tier][variant];
        if (id != null) {
            Minecraft.m_91087_().m_91097_().m_118513_(id);
            SKIN_TEXTURES[part.ordinal()][tier][variant] = null;
        }
    }

    /**
     * Reads the authored base skin; a missing, unreadable or non-64 by 64 image yields null, and
     * skin masks are then built from random marks alone.
     */
    private static NativeImage loadAuthoredSkin(ResourceManager manager) {
        return manager.m_213713_(AUTHORED_SKIN).map(resource -> {
            try (InputStream stream = resource.m_215507_()) {
                NativeImage image = NativeImage.m_85058_(stream);
                // A wrongly sized image is closed before returning null, because no caller would
                // ever close it.
                if (image.m_84982_() != TEXTURE_SIZE || image.m_85084_() != TEXTURE_SIZE) {
                    image.close();
                    return null;
                }
                return image;
            } catch (IOException | RuntimeException ignored) {
                return null;
            }
        }).orElse(null);
    }

    /**
     * Decodes each named image into a Stamp cut to maximumDimension; names that are missing or
     * fail to decode are skipped, so the list may be shorter than paths or empty.
     */
    private static List<Stamp> loadStamps(ResourceManager manager, String directory,
                                          String[] paths, int maximumDimension) {
        List<Stamp> result = new ArrayList<>();
        for (String path : paths) {
            ResourceLocation id = new ResourceLocation("iron_and_blood",
                    directory + path + ".png");
            manager.m_213713_(id).ifPresent(resource -> {
                try (InputStream stream = resource.m_215507_();
                     NativeImage source = NativeImage.m_85058_(stream)) {
                    result.add(Stamp.from(source, maximumDimension));
                } catch (IOException | RuntimeException ignored) {
                    // A single malformed decoration must not invalidate the whole pack.
                }
            });
        }
        return result;
    }

    /**
     * Decodes the armor texture named in the key, builds a mask the same size as it, registers it
     * and caches it. The decoded source is closed when the try block ends.
     */
    private static ResourceLocation buildSourceArmorTexture(ArmorTextureKey key) {
        ResourceManager manager = armorResourceManager;
        if (manager == null) return null;
        return manager.m_213713_(key.sourceTexture()).map(resource -> {
            try (InputStream stream = resource.m_215507_();
                 NativeImage source = NativeImage.m_85058_(stream)) {
                if (!ArmorBloodTexturePolicy.validSourceSize(
                        source.m_84982_(), source.m_85084_())) {
                    return null;
                }
                NativeImage mask = buildSourceArmorMask(
                        source, key.part(), key.tier(), key.variant());
                // The path joins the unsigned hex hash of the source id with part, 1-based tier,
                // variant and a running counter.
                ResourceLocation id = register("generated/source_armor_blood_"
                                + Integer.toUnsignedString(key.sourceTexture().hashCode(), 16)
                                + "_" + key.part().name().toLowerCase() + "_" + (key.tier() + 1)
                                + "_" + key.variant() + "_" + (dynamicTextureSequence++),
                        mask);
                rememberSourceArmorTexture(key, id);
                return id;
            } catch (IOException | RuntimeException ignored) {
                return null;
            }
        }).orElse(null);
    }

    /**
     * Evicts least recently used entries until there is room, unregistering each evicted texture,
     * then caches the new one.
     */
    private static void rememberSourceArmorTexture(ArmorTextureKey key, ResourceLocation id) {
        while (SOURCE_ARMOR_TEXTURES.size() >= MAX_SOURCE_ARMOR_TEXTURES) {
            Iterator<Map.Entry<ArmorTextureKey, ResourceLocation>> iterator =
                    SOURCE_ARMOR_TEXTURES.entrySet().iterator();
            if (!iterator.hasNext()) break;
            Map.Entry<ArmorTextureKey, ResourceLocation> eldest = iterator.next();
            Minecraft.m_91087_().m_91097_().m_118513_(eldest.getValue());
            iterator.remove();
        }
        SOURCE_ARMOR_TEXTURES.put(key, id);
    }

    /**
     * Builds a mask the same size as the armor texture, painting only where the material receives
     * blood. Stage s adds 2 + s micro marks and 1 + s authored marks, so tier index 2 paints 9
     * micro and 6 authored marks in total.
     */
    private static NativeImage buildSourceArmorMask(NativeImage source, BodyPart part,
                                                    int tier, int variant) {
        NativeImage image = new NativeImage(NativeImage.Format.RGBA,
                source.m_84982_(), source.m_85084_(), true);
        int pixelScale = ArmorBloodTexturePolicy.stampPixelScale(
                source.m_84982_(), source.m_85084_());
        for (int stage = 0; stage <= tier; stage++) {
            // A new Random per stage, seeded only from stage, variant, part and image size,
            // repeats the lower stages exactly at higher tiers, so a higher tier keeps every mark
            // of a lower one and adds more.
            Random random = new Random(0x6a09e667f3bcc909L ^ ((long) stage << 41)
                    ^ ((long) variant * 0x9e3779b97f4a7c15L) ^ ((long) part.ordinal() * 0x45d9f3bL)
                    ^ keylessImageSeed(source));
            paintMicroArmorMarks(image, source, microArmorStamps, part, pixelScale,
                    stage, random);
            // Falls back to the micro stamps when no authored stain images loaded.
            paintAuthoredArmorMarks(image, source,
                    authoredArmorStamps.isEmpty() ? microArmorStamps : authoredArmorStamps,
                    part, pixelScale, stage, random);
        }
        return image;
    }

    /**
     * Seed part taken only from the source's two dimensions, so same-sized sources with equal
     * part, tier and variant get the same random sequence.
     */
    private static long keylessImageSeed(NativeImage source) {
        return ((long) source.m_84982_() << 32) ^ Integer.toUnsignedLong(source.m_85084_());
    }

    /**
     * Paints 2 + stage marks from fresh ArmorBloodPattern masks, each in a region of the part.
     * Regions are written for a 64 by 32 layout and scaled to the material's dimensions.
     */
    private static void paintMicroArmorMarks(NativeImage target, NativeImage material,
                                             List<Stamp> stamps, BodyPart part,
                                             int pixelScale, int stage, Random random) {
        UvRegion[] regions = armorRegions(part);
        int marks = 2 + stage;
        for (int mark = 0; mark < marks; mark++) {
            ArmorBloodPattern.Mask mask = ArmorBloodPattern.create(random);
            Stamp stamp = new Stamp(mask.width(), mask.height(), mask.opacity());
            UvRegion region = regions[random.nextInt(regions.length)];
            // Example: the torso region 16,16,24,16 on a 128 by 64 material becomes x 32, y 32,
            // width 48, height 32.
            int regionX = region.x * material.m_84982_() / 64;
            int regionY = region.y * material.m_85084_() / 32;
            int regionWidth = Math.max(1, region.width * material.m_84982_() / 64);
            int regionHeight = Math.max(1, region.height * material.m_85084_() / 32);
            // The random range keeps the scaled stamp inside the region when it fits; with width
            // 48, an 8-wide stamp and scale 2 it is 48 - 16 + 1 = 33. Otherwise the range is 1 and
            // the stamp starts at the region edge.
            int x = regionX + random.nextInt(Math.max(1, regionWidth - stamp.width * pixelScale + 1));
            int y = regionY + random.nextInt(Math.max(1, regionHeight - stamp.height * pixelScale + 1));
            stamp.paintOnMaterial(target, material, x, y, pixelScale);
        }
    }

    /**
     * Paints 1 + stage stamps picked from the given list, each inside one scaled part region,
     * giving up on an empty list.
     */
    private static void paintAuthoredArmorMarks(NativeImage target, NativeImage material,
                                                List<Stamp> stamps, BodyPart part,
                                                int pixelScale, int stage, Random random) {
        if (stamps.isEmpty()) return;
        int marks = 1 + stage;
        UvRegion[] regions = armorRegions(part);
        for (int mark = 0; mark < marks; mark++) {
            Stamp stamp = stamps.get(random.nextInt(stamps.size()));
            int scaledWidth = stamp.width * pixelScale;
            int scaledHeight = stamp.height * pixelScale;
            UvRegion baseRegion = regions[random.nextInt(regions.length)];
            int regionX = baseRegion.x() * material.m_84982_() / 64;
            int regionY = baseRegion.y() * material.m_85084_() / 32;
            int regionWidth = Math.max(1, baseRegion.width() * material.m_84982_() / 64);
            int regionHeight = Math.max(1, baseRegion.height() * material.m_85084_() / 32);
            // Retries up to 12 positions until a stamp paints at least one pixel, since material
            // the policy rejects can swallow a whole placement; after 12 misses the mark is
            // dropped.
            for (int attempt = 0; attempt < 12; attempt++) {
                int x = regionX + random.nextInt(Math.max(1, regionWidth - scaledWidth + 1));
                int y = regionY + random.nextInt(Math.max(1, regionHeight - scaledHeight + 1));
                if (stamp.paintOnMaterial(target, material, x, y, pixelScale) > 0) break;
            }
        }
    }

    /**
     * Builds a 64 by 64 skin mask: the grey base skin for this part, then scattered marks for
     * stages 1..tier, then everything outside the part is erased.
     */
    private static NativeImage buildSkinMask(NativeImage authoredSkin, List<Stamp> stamps,
                                             BodyPart part, int tier, int variant) {
        NativeImage image = new NativeImage(NativeImage.Format.RGBA,
                TEXTURE_SIZE, TEXTURE_SIZE, true);
        if (authoredSkin != null) copyAuthoredSkin(authoredSkin, image, part);
        // Starting at 1 means tier index 0 gets no random marks and shows only the authored skin
        // copy.
        for (int stage = 1; stage <= tier; stage++) {
            // The seed does not include the part, so all parts share one scatter pattern per stage
            // and variant, and clearOutsidePart crops it to each part.
            Random random = new Random(0x49ab31d7L ^ ((long) stage << 32)
                    ^ ((long) variant * 0x9e3779b9L));
            // Chance per 8 by 8 cell of receiving a mark: 0.18 in stage 1, 0.25 in stage 2.
            double density = stage == 1 ? 0.18D : 0.25D;
            paintScatteredMarks(image, stamps, stage, density, random);
        }
        clearOutsidePart(image, part);
        return image;
    }

    /**
     * Builds a 64 by 32 mask with one pattern mark per stage 0..tier, so tier index 0 has one mark
     * and index 2 has three, stacked cumulatively like the other builders.
     */
    private static NativeImage buildArmorMask(List<Stamp> stamps, BodyPart part,
                                              int tier, int variant) {
        NativeImage image = new NativeImage(NativeImage.Format.RGBA,
                TEXTURE_SIZE, TEXTURE_SIZE / 2, true);
        for (int stage = 0; stage <= tier; stage++) {
            Random random = new Random(0x2d843b91L ^ ((long) stage << 32)
                    ^ ((long) variant * 0x7f4a7c15L) ^ ((long) part.ordinal() * 0x45d9f3bL));
            paintArmorMark(image, stamps, part, random);
        }
        return image;
    }

    /**
     * Places one ArmorBloodPattern mask inside a region of the part, unscaled, kept in the region
     * when it fits.
     */
    private static void paintArmorMark(NativeImage image, List<Stamp> stamps,
                                       BodyPart part, Random random) {
        UvRegion[] regions = armorRegions(part);
        UvRegion region = regions[random.nextInt(regions.length)];
        ArmorBloodPattern.Mask mask = ArmorBloodPattern.create(random);
        Stamp stamp = new Stamp(mask.width(), mask.height(), mask.opacity());
        int availableX = Math.max(1, region.width() - stamp.width + 1);
        int availableY = Math.max(1, region.height() - stamp.height + 1);
        stamp.paint(image, region.x() + random.nextInt(availableX),
                region.y() + random.nextInt(availableY));
    }

    /**
     * Regions in a 64 by 32 layout where marks may land for each part; both arms share one region
     * and both legs share another.
     */
    private static UvRegion[] armorRegions(BodyPart part) {
        return switch (part) {
            case HEAD -> new UvRegion[] { new UvRegion(0, 0, 32, 16) };
            case TORSO -> new UvRegion[] { new UvRegion(16, 16, 24, 16) };
            case RIGHT_ARM, LEFT_ARM -> new UvRegion[] { new UvRegion(40, 16, 16, 16) };
            case RIGHT_LEG, LEFT_LEG -> new UvRegion[] { new UvRegion(0, 16, 16, 16) };
        };
    }

    /**
     * Walks the 64 by 64 image as an 8 by 8 grid of 8-pixel cells and, with the given chance,
     * drops one random stamp in a cell.
     */
    private static void paintScatteredMarks(NativeImage image, List<Stamp> stamps,
                                            int stage, double density, Random random) {
        if (stamps.isEmpty() || density <= 0.0D) return;
        for (int cellY = 0; cellY < 8; cellY++) {
            for (int cellX = 0; cellX < 8; cellX++) {
                if (random.nextDouble() > density) continue;
                Stamp stamp = stamps.get(random.nextInt(stamps.size()));
                // An 8-wide stamp gets a range of 1 and sits at the cell corner; a stamp wider
                // than the cell also gets 1 and spills into the next cell, where paint clips it at
                // the image edge.
                int availableX = Math.max(1, 8 - stamp.width + 1);
                int availableY = Math.max(1, 8 - stamp.height + 1);
                int x = cellX * 8 + random.nextInt(availableX);
                int y = cellY * 8 + random.nextInt(availableY);
                stamp.paint(image, x, y);
                // Extra marks appear only in stage 2.
                if (stage == 2 && random.nextDouble() < 0.28D) {
                    Stamp extra = stamps.get(random.nextInt(stamps.size()));
                    extra.paint(image, cellX * 8 + random.nextInt(Math.max(1, 8 - extra.width + 1)),
                            cellY * 8 + random.nextInt(Math.max(1, 8 - extra.height + 1)));
                }
            }
        }
    }

    /**
     * Copies the authored pixels that lie in the part, turning each into grey by taking its
     * largest colour channel and keeping its alpha; fully transparent pixels are skipped.
     */
    private static void copyAuthoredSkin(NativeImage source, NativeImage target, BodyPart part) {
        for (int y = 0; y < TEXTURE_SIZE; y++) {
            for (int x = 0; x < TEXTURE_SIZE; x++) {
                if (!belongsToPart(part, x, y)) continue;
                int rgba = source.m_84985_(x, y);
                int alpha = (rgba >>> 24) & 0xFF;
                if (alpha == 0) continue;
                int red = rgba & 0xFF;
                int green = (rgba >>> 8) & 0xFF;
                int blue = (rgba >>> 16) & 0xFF;
                // Example: channels 200, 90 and 30 give value 200, written to all three channels.
                int value = Math.max(red, Math.max(green, blue));
                target.m_84988_(x, y, (alpha << 24) | (value << 16)
                        | (value << 8) | value);
            }
        }
    }

    /**
     * Zeroes every pixel outside the part's rectangles, removing the scattered marks that landed
     * elsewhere.
     */
    private static void clearOutsidePart(NativeImage image, BodyPart part) {
        for (int y = 0; y < TEXTURE_SIZE; y++) {
            for (int x = 0; x < TEXTURE_SIZE; x++) {
                if (!belongsToPart(part, x, y)) image.m_84988_(x, y, 0);
            }
        }
    }

    /**
     * Tests whether a pixel of the 64 by 64 skin falls in one of the part's two rectangles, as
     * bounds min inclusive and max exclusive.
     */
    private static boolean belongsToPart(BodyPart part, int x, int y) {
        return switch (part) {
            case HEAD -> in(x, y, 0, 0, 32, 16) || in(x, y, 32, 0, 64, 16);
            case TORSO -> in(x, y, 16, 16, 40, 32) || in(x, y, 16, 32, 40, 48);
            case RIGHT_ARM -> in(x, y, 40, 16, 56, 32) || in(x, y, 40, 32, 56, 48);
            case LEFT_ARM -> in(x, y, 32, 48, 48, 64) || in(x, y, 48, 48, 64, 64);
            case RIGHT_LEG -> in(x, y, 0, 16, 16, 32) || in(x, y, 0, 32, 16, 48);
            case LEFT_LEG -> in(x, y, 16, 48, 32, 64) || in(x, y, 0, 48, 16, 64);
        };
    }

    /**
     * Half-open test, so a rectangle from 0 to 32 covers pixels 0..31 and adjacent rectangles
     * never overlap.
     */
    private static boolean in(int x, int y, int minimumX, int minimumY,
                              int maximumX, int maximumY) {
        return x >= minimumX && x < maximumX && y >= minimumY && y < maximumY;
    }

    /** Texture identity without retaining an entity in static state. */
    public record LivingIdentity(long mostSignificantBits, long leastSignificantBits) {
        /**
         * Copies the two halves of the UUID, so equal UUIDs produce equal records and equal hash
         * codes.
         */
        public static LivingIdentity of(UUID uuid) {
            return new LivingIdentity(uuid.getMostSignificantBits(), uuid.getLeastSignificantBits());
        }
    }

    /**
     * Rectangle in the 64 by 32 armor layout.
     */
    private record UvRegion(int x, int y, int width, int height) {
    }

    /**
     * Cache key; the record's equality makes two requests for the same source, part, tier index
     * and variant share one texture.
     */
    private record ArmorTextureKey(ResourceLocation sourceTexture, BodyPart part,
                                   int tier, int variant) {
    }

    /**
     * Grey-scale stamp stored as one opacity byte per pixel, row by row, width * height bytes.
     */
    private record Stamp(int width, int height, byte[] opacity) {
        /**
         * Keeps only the top-left block up to maximumDimension per side, without scaling: a 16 by
         * 16 particle with limit 8 keeps its top-left 8 by 8.
         */
        private static Stamp from(NativeImage source, int maximumDimension) {
            int limit = Math.max(1, maximumDimension);
            int width = Math.min(limit, Math.max(1, source.m_84982_()));
            int height = Math.min(limit, Math.max(1, source.m_85084_()));
            byte[] opacity = new byte[width * height];
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    int rgba = source.m_84985_(x, y);
                    int alpha = rgba >>> 24;
                    int red = rgba & 0xFF;
                    int green = (rgba >>> 8) & 0xFF;
                    int blue = (rgba >>> 16) & 0xFF;
                    int luminance = Math.max(red, Math.max(green, blue));
                    // Opacity is alpha times brightest channel over 255, rounded; alpha 128 with
                    // brightness 255 gives (32640 + 127) / 255 = 128.
                    opacity[y * width + x] = (byte) ((alpha * luminance + 127) / 255);
                }
            }
            return new Stamp(width, height, opacity);
        }

        /**
         * Paints white at the stamp's opacity, skipping pixels outside the target and keeping the
         * larger alpha, so overlapping stamps merge and never fade what is already there.
         */
        private void paint(NativeImage target, int startX, int startY) {
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    int sourceAlpha = Byte.toUnsignedInt(opacity[y * width + x]);
                    if (sourceAlpha == 0) continue;
                    int targetX = startX + x;
                    int targetY = startY + y;
                    if (targetX < 0 || targetX >= target.m_84982_()
                            || targetY < 0 || targetY >= target.m_85084_()) continue;
                    int currentAlpha = target.m_84985_(targetX, targetY) >>> 24;
                    int outputAlpha = Math.max(currentAlpha, sourceAlpha);
                    target.m_84988_(targetX, targetY,
                            (outputAlpha << 24) | 0x00FFFFFF);
                }
            }
        }

        /**
         * Paints each stamp pixel as a scale by scale block where the material receives blood, and
         * returns how many target pixels were written so callers can retry a placement that
         * painted nothing.
         */
        private int paintOnMaterial(NativeImage target, NativeImage material,
                                    int startX, int startY, int scale) {
            // A scale below 1 is treated as 1 so every stamp pixel still covers at least one
            // target pixel.
            int safeScale = Math.max(1, scale);
            int painted = 0;
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    int sourceAlpha = Byte.toUnsignedInt(opacity[y * width + x]);
                    if (sourceAlpha == 0) continue;
                    for (int sy = 0; sy < safeScale; sy++) {
                        for (int sx = 0; sx < safeScale; sx++) {
                            int targetX = startX + x * safeScale + sx;
                            int targetY = startY + y * safeScale + sy;
                            if (targetX < 0 || targetX >= target.m_84982_()
                                    || targetY < 0 || targetY >= target.m_85084_()) continue;
                            int materialRgba = material.m_84985_(targetX, targetY);
                            int materialAlpha = materialRgba >>> 24;
                            // Pixels the policy rejects get no blood and are not counted in the
                            // return value.
                            if (!BloodMaterialMaskPolicy.receivesBlood(materialRgba)) continue;
                            int red = materialRgba & 0xFF;
                            int green = (materialRgba >>> 8) & 0xFF;
                            int blue = (materialRgba >>> 16) & 0xFF;
                            int luminance = Math.max(red, Math.max(green, blue));
                            // Shade runs from 150 over dark material to 255 over the brightest, so
                            // blood stays fairly light even on dark armor.
                            int shade = 150 + luminance * 105 / 255;
                            int current = target.m_84985_(targetX, targetY);
                            int currentAlpha = current >>> 24;
                            // Stamp opacity is weighted by the material's alpha: opacity 200 over
                            // alpha 128 gives 200 * 128 / 255 = 100, and the larger of that and
                            // the existing alpha is kept.
                            int outputAlpha = Math.max(currentAlpha, sourceAlpha * materialAlpha / 255);
                            int currentShade = current & 0xFF;
                            int outputShade = Math.max(currentShade, shade);
                            target.m_84988_(targetX, targetY,
                                    (outputAlpha << 24) | (outputShade << 16)
                                            | (outputShade << 8) | outputShade);
                            painted++;
                        }
                    }
                }
            }
            return painted;
        }
    }
}
