// Stand-in for the host (Minecraft/Forge), not the game: written from the mod's calls.
package net.minecraft.client.renderer;

import com.google.common.collect.ImmutableList;
import com.mojang.blaze3d.vertex.VertexFormat;
import java.util.Optional;
import org.jetbrains.annotations.Nullable;

/** A render type: its format, mode, buffer size and flags; create(...) builds one from a composite state. */
public abstract class RenderType extends RenderStateShard {
    private final VertexFormat format;
    private final VertexFormat.Mode mode;
    private final int bufferSize;
    private final boolean affectsCrumbling;
    private final boolean sortOnUpload;

    public RenderType(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize,
                      boolean affectsCrumbling, boolean sortOnUpload, Runnable setupState, Runnable clearState) {
        super(name, setupState, clearState);
        this.format = format;
        this.mode = mode;
        this.bufferSize = bufferSize;
        this.affectsCrumbling = affectsCrumbling;
        this.sortOnUpload = sortOnUpload;
    }

    public static RenderType m_173215_(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize,
                                       boolean affectsCrumbling, boolean sortOnUpload, CompositeState state) {
        return new CompositeRenderType(name, format, mode, bufferSize, affectsCrumbling, sortOnUpload, state);
    }

    public VertexFormat m_110508_() {
        return format;
    }

    public VertexFormat.Mode m_173186_() {
        return mode;
    }

    public int m_110507_() {
        return bufferSize;
    }

    public boolean m_110405_() {
        return affectsCrumbling;
    }

    public boolean m_5492_() {
        return false;
    }

    public Optional<RenderType> m_7280_() {
        return Optional.empty();
    }

    /**
     * This class inherits toString from RenderStateShard, so it prints only the name, while the
     * game's composite type prints its name together with its state.
     */
    static final class CompositeRenderType extends RenderType {
        private final CompositeState state;

        CompositeRenderType(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize,
                            boolean affectsCrumbling, boolean sortOnUpload, CompositeState state) {
            // Setup and clear are no-ops here, while the game's composite type runs every shard's
            // setup in list order and every shard's clear afterwards.
            super(name, format, mode, bufferSize, affectsCrumbling, sortOnUpload, () -> {}, () -> {});
            this.state = state;
        }

        @Override
        public Optional<RenderType> m_7280_() {
            // When affectsOutline is set this gives the type itself, while in the game it gives a
            // separate outline type built from the state's texture and cull shards.
            return state.affectsOutline ? Optional.of(this) : Optional.empty();
        }
    }

    public static final class CompositeState {
        private final RenderStateShard.EmptyTextureStateShard textureState;
        private final RenderStateShard.ShaderStateShard shaderState;
        private final RenderStateShard.TransparencyStateShard transparencyState;
        private final RenderStateShard.DepthTestStateShard depthTestState;
        private final RenderStateShard.CullStateShard cullState;
        private final RenderStateShard.LightmapStateShard lightmapState;
        private final RenderStateShard.OverlayStateShard overlayState;
        private final RenderStateShard.LayeringStateShard layeringState;
        private final RenderStateShard.OutputStateShard outputState;
        private final RenderStateShard.TexturingStateShard texturingState;
        private final RenderStateShard.WriteMaskStateShard writeMaskState;
        private final RenderStateShard.LineStateShard lineState;
        private final RenderStateShard.ColorLogicStateShard colorLogicState;
        private final boolean affectsOutline;
        private final ImmutableList<RenderStateShard> states;

        private CompositeState(CompositeStateBuilder b, boolean affectsOutline) {
            textureState = b.textureState;
            shaderState = b.shaderState;
            transparencyState = b.transparencyState;
            depthTestState = b.depthTestState;
            cullState = b.cullState;
            lightmapState = b.lightmapState;
            overlayState = b.overlayState;
            layeringState = b.layeringState;
            outputState = b.outputState;
            texturingState = b.texturingState;
            writeMaskState = b.writeMaskState;
            lineState = b.lineState;
            colorLogicState = b.colorLogicState;
            this.affectsOutline = affectsOutline;
            ImmutableList.Builder<RenderStateShard> all = ImmutableList.builder();
            for (RenderStateShard shard : new RenderStateShard[] {textureState, shaderState, transparencyState, depthTestState,
                    cullState, lightmapState, overlayState, layeringState, outputState, texturingState, writeMaskState,
                    lineState, colorLogicState}) {
                // Builder slots left unset stay null in this stub and are left out of the list,
                // while the game's builder starts each slot at a default shard, so its list always
                // holds all thirteen.
                if (shard != null) all.add(shard);
            }
            states = all.build();
        }

        public static CompositeStateBuilder m_110628_() {
            return new CompositeStateBuilder();
        }

        public static final class CompositeStateBuilder {
            @Nullable private RenderStateShard.EmptyTextureStateShard textureState;
            @Nullable private RenderStateShard.ShaderStateShard shaderState;
            @Nullable private RenderStateShard.TransparencyStateShard transparencyState;
            @Nullable private RenderStateShard.DepthTestStateShard depthTestState;
            @Nullable private RenderStateShard.CullStateShard cullState;
            @Nullable private RenderStateShard.LightmapStateShard lightmapState;
            @Nullable private RenderStateShard.OverlayStateShard overlayState;
            @Nullable private RenderStateShard.LayeringStateShard layeringState;
            @Nullable private RenderStateShard.OutputStateShard outputState;
            @Nullable private RenderStateShard.TexturingStateShard texturingState;
            @Nullable private RenderStateShard.WriteMaskStateShard writeMaskState;
            @Nullable private RenderStateShard.LineStateShard lineState;
            @Nullable private RenderStateShard.ColorLogicStateShard colorLogicState;

            CompositeStateBuilder() {
            }

            public CompositeStateBuilder m_173290_(RenderStateShard.EmptyTextureStateShard shard) {
                textureState = shard;
                return this;
            }

            public CompositeStateBuilder m_173292_(RenderStateShard.ShaderStateShard shard) {
                shaderState = shard;
                return this;
            }

            public CompositeStateBuilder m_110685_(RenderStateShard.TransparencyStateShard shard) {
                transparencyState = shard;
                return this;
            }

            public CompositeStateBuilder m_110663_(RenderStateShard.DepthTestStateShard shard) {
                depthTestState = shard;
                return this;
            }

            public CompositeStateBuilder m_110661_(RenderStateShard.CullStateShard shard) {
                cullState = shard;
                return this;
            }

            public CompositeStateBuilder m_110671_(RenderStateShard.LightmapStateShard shard) {
                lightmapState = shard;
                return this;
            }

            public CompositeStateBuilder m_110677_(RenderStateShard.OverlayStateShard shard) {
                overlayState = shard;
                return this;
            }

            public CompositeStateBuilder m_110669_(RenderStateShard.LayeringStateShard shard) {
                layeringState = shard;
                return this;
            }

            public CompositeStateBuilder m_110675_(RenderStateShard.OutputStateShard shard) {
                outputState = shard;
                return this;
            }

            public CompositeStateBuilder m_110683_(RenderStateShard.TexturingStateShard shard) {
                texturingState = shard;
                return this;
            }

            public CompositeStateBuilder m_110687_(RenderStateShard.WriteMaskStateShard shard) {
                writeMaskState = shard;
                return this;
            }

            public CompositeStateBuilder m_110673_(RenderStateShard.LineStateShard shard) {
                lineState = shard;
                return this;
            }

            public CompositeStateBuilder m_286027_(RenderStateShard.ColorLogicStateShard shard) {
                colorLogicState = shard;
                return this;
            }

            public CompositeState m_110691_(boolean affectsOutline) {
                return new CompositeState(this, affectsOutline);
            }
        }
    }
}
