package com.obvilin;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.server.level.ServerPlayer;

import standin.StandInHost;

/**
 * Boots the mod on the stand-in once per JVM, as the host does, and gives each test a fresh world.
 * One world is open at a time: the players of the previous one log out first, as on leaving a world.
 */
public final class TestHost {
    public static final Path RUN_DIR = Path.of("run");
    private static StandInHost current;

    private TestHost() {
    }

    /** A new world (stone floor, datapacks reloaded, commands registered) with one logged-in player. */
    public static StandInHost world() {
        return world(List.of());
    }

    /** As world(), with these datapack folders (each holding data/) loaded after the class path's. */
    public static StandInHost world(List<Path> datapacks) {
        StandInHost.loadMod(RUN_DIR);
        if (current != null) {
            for (ServerPlayer player : List.copyOf(current.level.m_6907_())) {
                current.logout(player);
            }
        }
        current = new StandInHost(datapacks);
        current.login("Player");
        return current;
    }
}
