package com.obvilin;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.server.level.ServerPlayer;

import standin.StandInHost;

/** Boots the mod on the stand-in once per JVM, as the host does, and gives each test class a fresh world. */
public final class TestHost {
    public static final Path RUN_DIR = Path.of("run");

    private TestHost() {
    }

    /** A new world (stone floor, datapacks reloaded, commands registered) with one logged-in player. */
    public static StandInHost world() {
        StandInHost.loadMod(RUN_DIR);
        StandInHost host = new StandInHost(List.of());
        host.login("Player");
        return host;
    }

    /** As world(), with these datapack folders (each holding data/) loaded after the class path's. */
    public static StandInHost world(List<Path> datapacks) {
        StandInHost.loadMod(RUN_DIR);
        StandInHost host = new StandInHost(datapacks);
        host.login("Player");
        return host;
    }

    public static ServerPlayer player(StandInHost host) {
        return host.player();
    }
}
