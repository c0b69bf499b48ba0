// Stand-in for the host (Minecraft/Forge), not the game: written from the mod's calls.
package net.minecraft.client.renderer;

import java.util.OptionalDouble;
import java.util.function.Supplier;
import net.minecraft.resources.ResourceLocation;

/** Named render states; setup/clear runnables are kept but nothing is drawn. */
public abstract class RenderStateShard {
    public static final CullStateShard f_110110_ = new CullStateShard(false);
    public static final WriteMaskStateShard f_110115_ = new WriteMaskStateShard(true, false);
    public static final LayeringStateShard f_110119_ = new LayeringStateShard("view_offset_z_layering", () -> {}, () -> {});
    public static final TransparencyStateShard f_110139_ = new TransparencyStateShard("translucent_transparency", () -> {}, () -> {});
    public static final LightmapStateShard f_110152_ = new LightmapStateShard(true);
    public static final OverlayStateShard f_110154_ = new OverlayStateShard(true);
    public static final ShaderStateShard f_173066_ = new ShaderStateShard(GameRenderer::m_172829_);

    protected final String name;
    private final Runnable setupState;
    private final Runnable clearState;

    public RenderStateShard(String name, Runnable setupState, Runnable clearState) {
        this.name = name;
        this.setupState = setupState;
        this.clearState = clearState;
    }

    @Override
    public String toString() {
        return name;
    }

    public static class BooleanStateShard extends RenderStateShard {
        private final boolean enabled;

        public BooleanStateShard(String name, Runnable setupState, Runnable clearState, boolean enabled) {
            super(name, setupState, clearState);
            this.enabled = enabled;
        }

        @Override
        public String toString() {
            return name + "[" + enabled + "]";
        }
    }

    public static class CullStateShard extends BooleanStateShard {
        public CullStateShard(boolean cull) {
            // Setup and clear do nothing here, while the game's cull shard turns face culling off
            // on setup when its flag is false and back on at clear.
            super("cull", () -> {}, () -> {}, cull);
        }
    }

    public static class LightmapStateShard extends BooleanStateShard {
        public LightmapStateShard(boolean lightmap) {
            super("lightmap", () -> {}, () -> {}, lightmap);
        }
    }

    public static class OverlayStateShard extends BooleanStateShard {
        public OverlayStateShard(boolean overlay) {
            super("overlay", () -> {}, () -> {}, overlay);
        }
    }

    public static class WriteMaskStateShard extends RenderStateShard {
        public WriteMaskStateShard(boolean writeColor, boolean writeDepth) {
            // Both flags are dropped here, so nothing is masked and toString omits them, while the
            // game sets the colour and depth write masks on setup.
            super("write_mask_state", () -> {}, () -> {});
        }
    }

    public static class LayeringStateShard extends RenderStateShard {
        public LayeringStateShard(String name, Runnable setupState, Runnable clearState) {
            super(name, setupState, clearState);
        }
    }

    public static class TransparencyStateShard extends RenderStateShard {
        public TransparencyStateShard(String name, Runnable setupState, Runnable clearState) {
            super(name, setupState, clearState);
        }
    }

    public static class OutputStateShard extends RenderStateShard {
        public OutputStateShard(String name, Runnable setupState, Runnable clearState) {
            super(name, setupState, clearState);
        }
    }

    public static class TexturingStateShard extends RenderStateShard {
        public TexturingStateShard(String name, Runnable setupState, Runnable clearState) {
            super(name, setupState, clearState);
        }
    }

    public static class ColorLogicStateShard extends RenderStateShard {
        public ColorLogicStateShard(String name, Runnable setupState, Runnable clearState) {
            super(name, setupState, clearState);
        }
    }

    public static class DepthTestStateShard extends RenderStateShard {
        public DepthTestStateShard(String name, int function) {
            // The function and its name are dropped here, so toString gives only "depth_test",
            // while the game shows the name and sets that depth function on setup.
            super("depth_test", () -> {}, () -> {});
        }
    }

    public static class LineStateShard extends RenderStateShard {
        public LineStateShard(OptionalDouble width) {
            super("line_width", () -> {}, () -> {});
        }
    }

    public static class ShaderStateShard extends RenderStateShard {
        private final Supplier<ShaderInstance> shader;

        public ShaderStateShard(Supplier<ShaderInstance> shader) {
            // The supplier is kept but never called, while the game's shard installs that shader
            // on setup.
            super("shader", () -> {}, () -> {});
            this.shader = shader;
        }
    }

    public static class EmptyTextureStateShard extends RenderStateShard {
        public EmptyTextureStateShard(Runnable setupState, Runnable clearState) {
            super("texture", setupState, clearState);
        }
    }

    public static class TextureStateShard extends EmptyTextureStateShard {
        private final ResourceLocation texture;

        public TextureStateShard(ResourceLocation texture, boolean blur, boolean mipmap) {
            super(() -> {}, () -> {});
            this.texture = texture;
        }

        @Override
        public String toString() {
            return name + "[" + texture + "]";
        }
    }
}
