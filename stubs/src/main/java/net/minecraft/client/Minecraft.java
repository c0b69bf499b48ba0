// Stand-in for the host (Minecraft/Forge), not the game: written from the mod's calls.
package net.minecraft.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.Window;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.sounds.SoundManager;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.StandInResourceManager;
import net.minecraft.world.phys.HitResult;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.client.gui.overlay.ForgeGui;
import net.minecraftforge.client.gui.overlay.IGuiOverlay;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import org.jetbrains.annotations.Nullable;

/**
 * The client singleton. The project reads both the SRG and the mapped field names of player, screen and
 * options; setScreen and the stand-in setters below keep each pair in step.
 */
public class Minecraft {
    private static Minecraft instance;

    public final Options f_91066_ = new Options();
    public final Options options = f_91066_;
    public final GameRenderer f_91063_ = new GameRenderer();
    public final ParticleEngine f_91061_ = new ParticleEngine();
    @Nullable public ClientLevel f_91073_;
    @Nullable public LocalPlayer f_91074_;
    @Nullable public LocalPlayer player;
    @Nullable public Screen f_91080_;
    @Nullable public Screen screen;
    @Nullable public HitResult hitResult;

    private final Window window = new Window();
    private final TextureManager textureManager = new TextureManager();
    private final SoundManager soundManager = new SoundManager();
    private final EntityRenderDispatcher entityRenderDispatcher = new EntityRenderDispatcher();
    private final RenderTarget mainRenderTarget = new RenderTarget() {};
    @Nullable private ResourceManager resourceManager = new StandInResourceManager("assets", List.of());
    private final Map<String, IGuiOverlay> overlays = new LinkedHashMap<>();
    private final List<PreparableReloadListener> reloadListeners = new ArrayList<>();
    private final ForgeGui gui = new ForgeGui();

    private Minecraft() {
    }

    public static Minecraft m_91087_() {
        if (instance == null) instance = new Minecraft();
        return instance;
    }

    public static Minecraft getInstance() {
        return m_91087_();
    }

    public void m_91152_(@Nullable Screen next) {
        Screen old = f_91080_;
        if (old != null && old != next) old.standInRemoved();
        f_91080_ = next;
        screen = next;
        if (next != null) next.m_6575_(this, window.standInGuiWidth(), window.standInGuiHeight());
    }

    public Window m_91268_() {
        return window;
    }

    public TextureManager m_91097_() {
        return textureManager;
    }

    @Nullable
    public ResourceManager m_91098_() {
        return resourceManager;
    }

    public SoundManager m_91106_() {
        return soundManager;
    }

    public EntityRenderDispatcher m_91290_() {
        return entityRenderDispatcher;
    }

    public RenderTarget m_91385_() {
        return mainRenderTarget;
    }

    /** Stand-in: set the client player (both field names). */
    public void standInSetPlayer(@Nullable LocalPlayer localPlayer) {
        f_91074_ = localPlayer;
        player = localPlayer;
    }

    /** Stand-in: set the client level. */
    public void standInSetLevel(@Nullable ClientLevel level) {
        f_91073_ = level;
    }

    /** Stand-in: the client resources (assets); the driver supplies them. */
    public void standInSetResourceManager(@Nullable ResourceManager manager) {
        resourceManager = manager;
    }

    /** Stand-in: one client tick (ClientTickEvent START, screen, textures, particles, END). */
    public void standInTick() {
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.START));
        if (f_91080_ != null) f_91080_.m_86600_();
        textureManager.standInTick();
        f_91061_.standInTick();
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
    }

    /** Stand-in: the HUD overlays registered (RegisterGuiOverlaysEvent), in drawing order. */
    public void standInSetOverlays(Map<String, IGuiOverlay> registered) {
        overlays.clear();
        overlays.putAll(registered);
    }

    public Map<String, IGuiOverlay> standInOverlays() {
        return overlays;
    }

    /** Stand-in: the client reload listeners (RegisterClientReloadListenersEvent). */
    public void standInSetReloadListeners(List<PreparableReloadListener> listeners) {
        reloadListeners.clear();
        reloadListeners.addAll(listeners);
    }

    /** Stand-in: a resource reload (F3+T): every client reload listener over the client resources. */
    public void standInReloadResources() {
        if (resourceManager == null) return;
        for (PreparableReloadListener listener : reloadListeners) listener.standInReload(resourceManager);
    }

    /**
     * Stand-in: one frame. The camera takes the player's view angles as the camera event leaves them, the
     * HUD overlays are called over the level, then the open screen; drawing itself is inert.
     */
    public void standInRenderFrame(float partialTick) {
        MinecraftForge.EVENT_BUS.post(new TickEvent.RenderTickEvent(TickEvent.Phase.START, partialTick));
        GuiGraphics graphics = new GuiGraphics();
        int width = window.standInGuiWidth();
        int height = window.standInGuiHeight();
        if (f_91074_ != null && f_91073_ != null) {
            ViewportEvent.ComputeCameraAngles angles = new ViewportEvent.ComputeCameraAngles(partialTick,
                    f_91074_.m_146908_(), f_91074_.getXRot(), 0.0F);
            MinecraftForge.EVENT_BUS.post(angles);
            f_91063_.m_109153_().standInSet(f_91074_.m_146892_(), angles.getYaw(), angles.getPitch());
            for (IGuiOverlay overlay : List.copyOf(overlays.values())) overlay.render(gui, graphics, partialTick, width, height);
        }
        if (f_91080_ != null) f_91080_.m_88315_(graphics, 0, 0, partialTick);
        MinecraftForge.EVENT_BUS.post(new TickEvent.RenderTickEvent(TickEvent.Phase.END, partialTick));
    }

    /**
     * Stand-in: the client leaves its world, for tests: no screen, player, level, hit or particles. What mods
     * registered at load (overlays, key mappings, particle providers, reload listeners) stays, as it does in the game.
     */
    public static void standInReset() {
        if (instance == null) return;
        instance.m_91152_(null);
        instance.standInSetPlayer(null);
        instance.standInSetLevel(null);
        instance.hitResult = null;
        instance.f_91061_.standInClear();
    }
}
