/*
 * Drives a hosted game world from console lines, with one player logged in. main reads its
 * arguments in pairs, installs the named optional mods, builds the world, then reads standard
 * input until end of input or "quit". run sends a line starting with "/" as a command and returns
 * at once. Any other line is an action on entities held in the named map under names the user
 * chose at spawn, with "player" entered at start. After each action, run prints and then clears
 * the player's queued chat, so the output shows only what that action caused.
 */
package example;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.obvilin.endurance.api.EnduranceApi;
import com.obvilin.foesfortune.api.FoesFortuneApi;
import com.obvilin.parry.api.ParryApi;
import dev.ragdollcorpses.server.ServerCorpseManager;

import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

import standin.StandInHost;

/**
 * The host's part and no more: boots the mod on the stand-in, makes a world with one operator player on
 * the ground, loads the datapacks, registers the commands, then runs one console line an action.
 */
public final class Example {
    private final StandInHost host;
    private final ServerPlayer player;
    private final Map<String, Entity> named = new HashMap<>();

    private Example(List<Path> datapacks) {
        // Runs after main has finished every --with install, so those mods are present when this
        // loads.
        StandInHost.loadMod(Path.of("run"));
        host = new StandInHost(datapacks);
        player = host.login("Player");
        // Drops messages queued at login, so the first action prints only its own chat.
        player.standInClearMessages();
        // "player" is fixed here, but a later spawn with that name replaces it in the map.
        named.put("player", player);
    }

    public static void main(String[] args) throws Exception {
        List<Path> datapacks = new ArrayList<>();
        // Arguments are read as flag and value pairs, and unknown flags are skipped. A last
        // argument with no value is ignored.
        for (int i = 0; i + 1 < args.length; i += 2) {
            if (args[i].equals("--datapack")) datapacks.add(Path.of(args[i + 1]));
            if (args[i].equals("--with")) install(args[i + 1]);
        }
        Example example = new Example(datapacks);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        System.out.print("> ");
        System.out.flush();
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            line = line.trim();
            if (line.equals("quit")) break;
            if (!line.isEmpty()) {
                try {
                    example.run(line);
                } catch (RuntimeException e) {
                    System.out.println("error: " + e);
                }
            }
            System.out.print("> ");
            System.out.flush();
        }
    }

    // Installs the stand-in of an optional mod the code looks up, before the mod loads.
    private static void install(String modId) {
        switch (modId) {
            case EnduranceApi.MOD_ID -> EnduranceApi.install();
            case FoesFortuneApi.MOD_ID -> FoesFortuneApi.install();
            case ParryApi.MOD_ID -> ParryApi.install();
            case ServerCorpseManager.MOD_ID -> ServerCorpseManager.install();
            default -> throw new IllegalArgumentException("no stand-in for mod " + modId);
        }
    }

    private void run(String line) {
        if (line.startsWith("/")) {
            // Runs at permission level 4. A feedback line from a failed command gets the prefix
            // "failed: ". This path skips the chat printing at the end of run.
            host.command(line.substring(1), player, 4, (text, success) -> System.out.println((success ? "" : "failed: ") + text.getString()));
            return;
        }
        // The line is trimmed and not empty, so words[0] always exists.
        String[] words = line.split("\\s+");
        switch (words[0]) {
            case "spawn" -> {
                // The entity appears 2 blocks from the player along x, at the same height.
                Entity entity = host.spawn(new ResourceLocation(words[1]), player.m_20185_() + 2, player.m_20186_(), player.m_20189_());
                // Reusing a name replaces the earlier entity in the map.
                named.put(words[2], entity);
                System.out.println("spawned " + words[2] + " (" + words[1] + ", id " + entity.m_19879_() + ")");
            }
            case "give" -> {
                ItemStack stack = new ItemStack(ForgeRegistries.ITEMS.getValue(new ResourceLocation(words[1])));
                // With no slot word, the item goes to the main hand.
                EquipmentSlot slot = words.length > 2 ? slot(words[2]) : EquipmentSlot.MAINHAND;
                player.m_8061_(slot, stack);
                System.out.println("gave " + words[1] + " to " + slot.m_20751_());
            }
            case "attack" -> {
                // Looks the target up before the attack, so an unknown name throws before anything
                // happens.
                float before = health(entity(words[1]));
                player.attack(entity(words[1]));
                System.out.println(words[1] + ": " + before + " -> " + health(entity(words[1])));
            }
            case "hit" -> {
                // words[1] is the target and words[2] the attacker. An attacker that is not a Mob
                // throws ClassCastException.
                float before = health(entity(words[1]));
                ((Mob) entity(words[2])).m_7327_(entity(words[1]));
                System.out.println(words[1] + ": " + before + " -> " + health(entity(words[1])));
            }
            case "hurt" -> {
                LivingEntity target = (LivingEntity) entity(words[1]);
                float before = target.m_21223_();
                // The damage type comes from words[2] and the amount from words[3].
                target.m_6469_(host.level.m_269111_().source(ResourceKey.m_135785_(Registries.f_268580_, new ResourceLocation(words[2]))),
                        Float.parseFloat(words[3]));
                System.out.println(words[1] + ": " + before + " -> " + target.m_21223_());
            }
            // With no name given, use passes null as the entity.
            case "use" -> System.out.println("use: " + host.use(player, words.length > 1 ? entity(words[1]) : null));
            case "tick" -> {
                host.tick(Integer.parseInt(words[1]));
                System.out.println("ran " + words[1] + " ticks");
            }
            case "data" -> data(entity(words[1]));
            default -> System.out.println("unknown action: " + words[0]);
        }
        // Printing first and clearing after keeps each message from showing twice.
        for (var message : player.standInMessages()) System.out.println("[chat] " + message.getString());
        player.standInClearMessages();
    }

    private void data(Entity entity) {
        if (entity instanceof LivingEntity living) {
            System.out.println("health " + living.m_21223_() + " / " + living.m_21233_());
            for (MobEffectInstance effect : living.m_21220_()) {
                System.out.println("effect " + ForgeRegistries.MOB_EFFECTS.getKey(effect.m_19544_()) + " amplifier " + effect.m_19564_()
                        + " ticks " + effect.m_19557_());
            }
        }
        // Printed for any entity, living or not.
        System.out.println("nbt " + entity.saveWithoutId(new CompoundTag()));
    }

    private Entity entity(String name) {
        Entity entity = named.get(name);
        if (entity == null) throw new IllegalArgumentException("no entity named " + name);
        return entity;
    }

    private static float health(Entity entity) {
        // An entity that is not living reads 0, so attacking it prints "0.0 -> 0.0".
        return entity instanceof LivingEntity living ? living.m_21223_() : 0.0F;
    }

    private static EquipmentSlot slot(String name) {
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            // The match is exact and case-sensitive, and the first slot whose name matches is
            // returned.
            if (slot.m_20751_().equals(name)) return slot;
        }
        throw new IllegalArgumentException("no slot " + name);
    }
}
