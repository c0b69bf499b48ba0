package com.obvilin.fleshbone.client;

import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.texture.TextureAtlasSprite;

import org.jetbrains.annotations.Nullable;

/**
 * Passes every vertex on to the consumer it wraps. ItemRendererWeaponBloodMixin wraps the material
 * of a stained item in it and recognizes its own wrapper, so a consumer is never wrapped twice.
 * Given a sprite, it also maps that sprite's atlas UVs onto the whole of a standalone one-frame
 * texture, the form in which WeaponBloodTextures stores stained sprites.
 */
public final class WeaponBloodMaterialConsumer implements VertexConsumer {
    private final VertexConsumer delegate;
    @Nullable
    private final TextureAtlasSprite sprite;

    public WeaponBloodMaterialConsumer(VertexConsumer delegate) {
        this(delegate, null);
    }

    WeaponBloodMaterialConsumer(VertexConsumer delegate, @Nullable TextureAtlasSprite sprite) {
        this.delegate = delegate;
        this.sprite = sprite;
    }

    @Override
    public VertexConsumer m_5483_(double x, double y, double z) {
        delegate.m_5483_(x, y, z);
        return this;
    }

    @Override
    public VertexConsumer m_85950_(float red, float green, float blue, float alpha) {
        delegate.m_85950_(red, green, blue, alpha);
        return this;
    }

    @Override
    public VertexConsumer m_7421_(float u, float v) {
        if (sprite == null) {
            delegate.m_7421_(u, v);
        } else {
            // For example, a u halfway between m_118409_ and m_118410_ becomes 0.5.
            delegate.m_7421_(unit(u, sprite.m_118409_(), sprite.m_118410_()),
                    unit(v, sprite.m_118411_(), sprite.m_118412_()));
        }
        return this;
    }

    @Override
    public VertexConsumer m_85969_(int packedLight) {
        delegate.m_85969_(packedLight);
        return this;
    }

    @Override
    public void m_5752_() {
        delegate.m_5752_();
    }

    @Override
    public VertexConsumer m_6122_(int red, int green, int blue, int alpha) {
        delegate.m_6122_(red, green, blue, alpha);
        return this;
    }

    @Override
    public VertexConsumer m_7122_(int u, int v) {
        delegate.m_7122_(u, v);
        return this;
    }

    @Override
    public VertexConsumer m_7120_(int u, int v) {
        delegate.m_7120_(u, v);
        return this;
    }

    @Override
    public VertexConsumer m_5601_(float x, float y, float z) {
        delegate.m_5601_(x, y, z);
        return this;
    }

    @Override
    public void m_7404_(int red, int green, int blue, int alpha) {
        delegate.m_7404_(red, green, blue, alpha);
    }

    @Override
    public void m_141991_() {
        delegate.m_141991_();
    }

    /**
     * A sprite with no width or height maps everything to 0.
     */
    private static float unit(float value, float start, float end) {
        float span = end - start;
        return span == 0.0F ? 0.0F : (value - start) / span;
    }
}
