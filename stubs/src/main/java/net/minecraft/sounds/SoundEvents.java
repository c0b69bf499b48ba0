// Stand-in for the host (Minecraft/Forge), not the game: written from the mod's calls.
package net.minecraft.sounds;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.registries.ForgeRegistries;

/** The vanilla sounds the mod names; each is registered in ForgeRegistries.SOUND_EVENTS. Ids marked "guess" are
 *  chosen from how the mod uses the field; which vanilla sound it really is is not known. */
public class SoundEvents {
    /** heavy-weapon armour impact (guess) */
    public static final SoundEvent f_11667_ = register("block.anvil.land");
    /** default armour impact (guess) */
    public static final SoundEvent f_11744_ = register("block.chain.hit");
    /** GRINDSTONE_USE */
    public static final SoundEvent f_11998_ = register("block.grindstone.use");
    /** side/back hit: PLAYER_ATTACK_CRIT (guess) */
    public static final SoundEvent f_12313_ = register("entity.player.attack.crit");
    /** the attack sound muted in no-damage windows: PLAYER_ATTACK_NODAMAGE (guess) */
    public static final SoundEvent f_12315_ = register("entity.player.attack.nodamage");
    /** UI_BUTTON_CLICK */
    public static final SoundEvent f_12490_ = register("ui.button.click");
    /** hemostasis failure (guess) */
    public static final SoundEvent f_12639_ = register("block.wool.break");
    /** bandage/treatment applied (guess) */
    public static final SoundEvent f_12642_ = register("block.wool.place");
    public static final SoundEvent PLAYER_ATTACK_SWEEP = register("entity.player.attack.sweep");

    private SoundEvents() {
    }

    private static SoundEvent register(String name) {
        ResourceLocation id = new ResourceLocation(name);
        SoundEvent sound = SoundEvent.m_262824_(id);
        ForgeRegistries.SOUND_EVENTS.register(id, sound);
        return sound;
    }
}
