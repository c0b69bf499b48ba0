// Stand-in for the host (Minecraft/Forge), not the game: written from the mod's calls.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;
import net.minecraft.client.resources.metadata.animation.AnimationMetadataSection;
import net.minecraft.client.resources.metadata.animation.FrameSize;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.client.textures.ForgeTextureMetadata;
import org.jetbrains.annotations.Nullable;

/** One sprite's image and frame size. Animation is not played in the stand-in (no ticker). */
public class SpriteContents implements AutoCloseable {
    private final ResourceLocation name;
    private final int width;
    private final int height;
    private final NativeImage originalImage;
    private final AnimationMetadataSection metadata;
    public final ForgeTextureMetadata forgeMeta;

    public SpriteContents(ResourceLocation name, FrameSize frameSize, NativeImage image,
                          AnimationMetadataSection metadata, @Nullable ForgeTextureMetadata forgeMeta) {
        this.name = name;
        this.width = frameSize.f_244129_();
        this.height = frameSize.f_244503_();
        this.originalImage = image;
        this.metadata = metadata;
        this.forgeMeta = forgeMeta;
    }

    public ResourceLocation m_246162_() {
        return name;
    }

    public int m_246492_() {
        return width;
    }

    public int m_245330_() {
        return height;
    }

    public NativeImage getOriginalImage() {
        return originalImage;
    }

    /**
     * Always null, so nothing animates; the game returns a ticker for animated sprites.
     */
    @Nullable
    public SpriteTicker m_246786_() {
        return null;
    }

    /**
     * Uploads nothing; the game copies the first frame into the bound texture here.
     */
    public void m_246850_(int x, int y) {
    }

    @Override
    public void close() {
        originalImage.close();
    }
}
