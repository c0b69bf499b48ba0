// Stand-in for the host (Minecraft/Forge), not the game: written from the mod's calls.
package net.minecraft.client.particle;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.platform.NativeImage;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.texture.SpriteContents;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.metadata.animation.AnimationMetadataSection;
import net.minecraft.client.resources.metadata.animation.FrameSize;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.util.RandomSource;
import net.minecraftforge.registries.ForgeRegistries;
import org.jetbrains.annotations.Nullable;

/** Holds the live particles and the providers registered per particle type. */
public class ParticleEngine {
    private final List<Particle> particles = new ArrayList<>();
    private final Map<ParticleType<?>, ParticleProvider<?>> providers = new HashMap<>();

    public void m_107344_(Particle particle) {
        // The particle joins the live list at once and with no cap, while the game queues new
        // particles, moves them in on its next tick and limits each render type.
        particles.add(particle);
    }

    /**
     * Stand-in (register): builds the provider over the type's sprite set. The sprites are read on first
     * use from assets/<ns>/particles/<name>.json and textures/particle/*.png (a blank 16x16 sprite if absent).
     */
    public <T extends ParticleOptions> void register(ParticleType<T> type, SpriteParticleRegistration<T> registration) {
        providers.put(type, registration.create(new StandInSpriteSet(type)));
    }

    /** Stand-in (createParticle): asks the type's provider and adds the particle it makes. */
    @Nullable
    @SuppressWarnings("unchecked")
    public <T extends ParticleOptions> Particle standInCreate(ParticleType<T> type, T options, ClientLevel level,
                                                             double x, double y, double z, double xd, double yd, double zd) {
        ParticleProvider<T> provider = (ParticleProvider<T>) providers.get(type);
        if (provider == null) return null;
        Particle particle = provider.m_6966_(options, level, x, y, z, xd, yd, zd);
        if (particle != null) m_107344_(particle);
        return particle;
    }

    /** Stand-in (tick): ticks every particle and drops the dead ones. */
    public void standInTick() {
        for (Particle particle : List.copyOf(particles)) {
            if (particle.m_107276_()) particle.m_5989_();
        }
        particles.removeIf(particle -> !particle.m_107276_());
    }

    /** Stand-in: the live particles. */
    /** Stand-in: every particle removed, as when the client's level changes. */
    public void standInClear() {
        particles.clear();
    }

    public List<Particle> standInParticles() {
        return particles;
    }

    @FunctionalInterface
    public interface SpriteParticleRegistration<T extends ParticleOptions> {
        ParticleProvider<T> create(SpriteSet sprites);
    }

    private static final class StandInSpriteSet implements SpriteSet {
        private final ParticleType<?> type;
        private List<TextureAtlasSprite> sprites;

        StandInSpriteSet(ParticleType<?> type) {
            this.type = type;
        }

        @Override
        public TextureAtlasSprite m_5819_(int age, int lifetime) {
            List<TextureAtlasSprite> all = sprites();
            // The game picks index age * (size - 1) / lifetime with no clamping, so a zero
            // lifetime throws there; here the index is clamped, and a lifetime of 0 or less gives
            // the first sprite. With 4 sprites, age 5 and lifetime 10, the index is 5 * 3 / 10 =
            // 1.
            return all.get(lifetime <= 0 ? 0 : Math.max(0, Math.min(all.size() - 1, age * (all.size() - 1) / lifetime)));
        }

        @Override
        public TextureAtlasSprite m_213979_(RandomSource random) {
            List<TextureAtlasSprite> all = sprites();
            return all.get(random.m_188503_(all.size()));
        }

        private List<TextureAtlasSprite> sprites() {
            if (sprites == null) sprites = load();
            return sprites;
        }

        private List<TextureAtlasSprite> load() {
            List<TextureAtlasSprite> loaded = new ArrayList<>();
            ResourceLocation id = ForgeRegistries.PARTICLE_TYPES.getKey(type);
            ResourceManager resources = Minecraft.m_91087_().m_91098_();
            if (id != null && resources != null) {
                for (ResourceLocation texture : textures(resources, id)) {
                    ResourceLocation file = new ResourceLocation(texture.m_135827_(), "textures/particle/" + texture.m_135815_() + ".png");
                    Optional<Resource> resource = resources.m_213713_(file);
                    if (resource.isEmpty()) continue;
                    try (InputStream stream = resource.get().m_215507_()) {
                        loaded.add(sprite(new ResourceLocation(texture.m_135827_(), "particle/" + texture.m_135815_()), NativeImage.m_85058_(stream)));
                    } catch (Exception unreadable) {
                        // skipped: the set falls back to a blank sprite when nothing loads
                    }
                }
            }
            if (loaded.isEmpty()) loaded.add(sprite(new ResourceLocation("minecraft", "missingno"), new NativeImage(16, 16, true)));
            return loaded;
        }

        private static List<ResourceLocation> textures(ResourceManager resources, ResourceLocation id) {
            List<ResourceLocation> textures = new ArrayList<>();
            Optional<Resource> definition = resources.m_213713_(new ResourceLocation(id.m_135827_(), "particles/" + id.m_135815_() + ".json"));
            if (definition.isEmpty()) return textures;
            try (InputStream stream = definition.get().m_215507_()) {
                JsonObject json = JsonParser.parseReader(new InputStreamReader(stream, StandardCharsets.UTF_8)).getAsJsonObject();
                if (json.has("textures")) {
                    for (JsonElement texture : json.getAsJsonArray("textures")) textures.add(new ResourceLocation(texture.getAsString()));
                }
            } catch (Exception malformed) {
                textures.clear();
            }
            return textures;
        }

        private static TextureAtlasSprite sprite(ResourceLocation name, NativeImage image) {
            SpriteContents contents = new SpriteContents(name, new FrameSize(image.m_84982_(), image.m_85084_()), image,
                    AnimationMetadataSection.f_119012_, null);
            // Each sprite here is its own image, so its UVs span 0 to 1, while in the game they
            // mark the sprite's region inside the particle atlas.
            return new TextureAtlasSprite(contents, 0.0F, 1.0F, 0.0F, 1.0F);
        }
    }
}
