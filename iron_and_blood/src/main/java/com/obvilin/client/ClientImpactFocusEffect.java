/*
 * Adds a short full-screen post-processing pulse for combat hits. trigger() records how strong and
 * how long a pulse is, folding in whatever remains of the previous pulse. render() runs each frame
 * at the AFTER_LEVEL stage and turns elapsed time into a fast rise and a quadratic fade. It writes
 * the result into the shader's uniforms and runs the chain. The chain is built lazily and resized
 * when the window changes. Any failure disables it until reset(), which the client reload listener
 * calls.
 */
package com.obvilin.client;

import com.obvilin.ObviLinMod;
import com.obvilin.config.ObviLinConfig;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.PostChain;
import net.minecraft.client.renderer.PostPass;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraftforge.client.event.RenderLevelStageEvent;

public final class ClientImpactFocusEffect {
    private static final ResourceLocation SHADER = new ResourceLocation("iron_and_blood", "shaders/post/combat_impact_focus.json");

    /**
     * Built on first use; null again after reset() or after a failure.
     */
    private static PostChain postChain;
    /**
     * Pass list read out of postChain by reflection; index 0 is the pass that receives the
     * intensity and spread uniforms.
     */
    private static List<PostPass> postPasses;
    /**
     * -1 never matches a real window size, so the first ensurePostChain call always resizes the
     * new chain.
     */
    private static int lastWidth = -1;
    private static int lastHeight = -1;
    /**
     * Latch that stops any further attempt to build or run the shader until reset() clears it.
     */
    private static boolean initializationFailed;

    /**
     * Long.MIN_VALUE means no pulse is active; every timing method checks for it first.
     */
    private static long pulseStartNanos = Long.MIN_VALUE;
    private static long pulseDurationNanos;
    private static float peakIntensity;

    private ClientImpactFocusEffect() {
    }

    /**
     * Example: intensity 2 and tempo 1 give strength 0.5, a 0.20 s duration and a target peak of
     * 0.30. If 0.30 of a previous pulse still remains, the peak becomes max(0.30, 0.24 + 0.135) =
     * 0.375. The peak never exceeds 0.58.
     */
    public static void trigger(float impactIntensity, float tempo) {
        if (!ObviLinConfig.ENABLE_IMPACT_FOCUS_EFFECT.get()) {
            clearPulse();
            return;
        }

        float strength = Mth.m_14036_(impactIntensity / 4.0F, 0.0F, 1.0F);
        // A non-finite tempo counts as 1. A faster tempo shortens the pulse by its square root.
        float speed = Mth.m_14036_(Float.isFinite(tempo) ? tempo : 1.0F, 0.75F, 1.35F);
        float durationSeconds = (0.13F + 0.14F * strength) / (float) Math.sqrt(speed);
        float targetPeak = 0.10F + 0.40F * strength;
        long now = System.nanoTime();
        float stillActive = currentIntensity(now);
        // Stacks hits without letting a weak hit lower an ongoing strong one, because the new peak
        // is at least targetPeak.
        peakIntensity = Math.min(0.58F, Math.max(targetPeak, targetPeak * 0.80F + stillActive * 0.45F));
        pulseStartNanos = now;
        // Kept at least one nanosecond so pulseProgress never divides by zero.
        pulseDurationNanos = Math.max(1L, (long) (durationSeconds * 1_000_000_000.0F));
    }

    public static void render(RenderLevelStageEvent event) {
        if (!ObviLinConfig.ENABLE_IMPACT_FOCUS_EFFECT.get()) {
            clearPulse();
            return;
        }
        // Draws only once per frame, after the level, and only while a pulse is pending.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL || pulseStartNanos == Long.MIN_VALUE) {
            return;
        }

        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91074_ == null) {
            clearPulse();
            return;
        }

        long now = System.nanoTime();
        float progress = pulseProgress(now);
        // A finished pulse is cleared before touching the shader, so no chain is built when
        // nothing would be drawn.
        if (progress >= 1.0F) {
            clearPulse();
            return;
        }
        if (!ensurePostChain(minecraft)) {
            return;
        }

        // The first 8% of the pulse rises smoothly and the rest fades as (1 - p)². At p = 0.04
        // with peak 0.30, attack 0.5 × release 0.9216 gives intensity ≈ 0.138 and spread ≈ 0.0104.
        float attack = smoothStep(Mth.m_14036_(progress / 0.08F, 0.0F, 1.0F));
        float release = (1.0F - progress) * (1.0F - progress);
        float intensity = peakIntensity * attack * release;
        float spread = 0.006F + intensity * 0.032F;

        postPasses.get(0).m_110074_().m_108960_("intensity").m_5985_(intensity);
        postPasses.get(0).m_110074_().m_108960_("spread").m_5985_(spread);
        try {
            // A runtime failure while processing disables the shader instead of failing every
            // frame.
            postChain.m_110023_(event.getPartialTick());
        } catch (RuntimeException exception) {
            disableShader(exception);
        } finally {
            // Rebinds the main render target in every case, so later rendering does not draw into
            // the post chain's buffers.
            minecraft.m_91385_().m_83947_(false);
        }
    }

    /**
     * Frees the chain and clears the failure latch, so the next render tries a fresh build against
     * the current resources.
     */
    public static void reset() {
        if (postChain != null) {
            postChain.close();
        }
        postChain = null;
        postPasses = null;
        lastWidth = -1;
        lastHeight = -1;
        initializationFailed = false;
        clearPulse();
    }

    /**
     * Shares the release curve with render but leaves out the attack ramp; trigger uses it to
     * measure how much of the old pulse remains.
     */
    private static float currentIntensity(long now) {
        if (pulseStartNanos == Long.MIN_VALUE || pulseDurationNanos <= 0L) {
            return 0.0F;
        }
        float inverse = 1.0F - pulseProgress(now);
        return peakIntensity * inverse * inverse;
    }

    private static float pulseProgress(long now) {
        if (pulseStartNanos == Long.MIN_VALUE || pulseDurationNanos <= 0L) {
            return 1.0F;
        }
        return Mth.m_14036_((float) (now - pulseStartNanos) / pulseDurationNanos, 0.0F, 1.0F);
    }

    private static float smoothStep(float value) {
        return value * value * (3.0F - 2.0F * value);
    }

    private static void clearPulse() {
        pulseStartNanos = Long.MIN_VALUE;
        pulseDurationNanos = 0L;
        peakIntensity = 0.0F;
    }

    /**
     * Returns false while the failure latch is set, which makes render skip drawing. IO,
     * reflection and runtime errors all go through disableShader.
     */
    private static boolean ensurePostChain(Minecraft minecraft) {
        if (initializationFailed) {
            return false;
        }
        try {
            if (postChain == null) {
                postChain = new PostChain(
                        minecraft.m_91097_(),
                        minecraft.m_91098_(),
                        minecraft.m_91385_(),
                        SHADER
                );
                postPasses = resolvePostPasses(postChain);
            }

            int width = minecraft.m_91268_().m_85441_();
            int height = minecraft.m_91268_().m_85442_();
            if (width != lastWidth || height != lastHeight) {
                postChain.m_110025_(width, height);
                lastWidth = width;
                lastHeight = height;
            }
            return true;
        } catch (IOException | ReflectiveOperationException | RuntimeException exception) {
            disableShader(exception);
            return false;
        }
    }

    /**
     * Only logs and latches; the pending pulse stays and keeps expiring normally through render.
     */
    private static void disableShader(Throwable exception) {
        initializationFailed = true;
        if (postChain != null) {
            postChain.close();
        }
        postChain = null;
        postPasses = null;
        ObviLinMod.LOGGER.warn("Could not initialize the built-in combat impact shader.", exception);
    }

    @SuppressWarnings("unchecked")
    private static List<PostPass> resolvePostPasses(PostChain chain) throws ReflectiveOperationException {
        Field field;
        try {
            field = PostChain.class.getDeclaredField("passes");
        } catch (NoSuchFieldException ignored) {
            field = PostChain.class.getDeclaredField("f_110009_");
        }
        field.setAccessible(true);
        return (List<PostPass>) field.get(chain);
    }
}
