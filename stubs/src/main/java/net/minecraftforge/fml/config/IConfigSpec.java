// Stand-in for the host (Minecraft/Forge), not the game: written from the mod's calls.
package net.minecraftforge.fml.config;

import com.electronwill.nightconfig.core.CommentedConfig;

public interface IConfigSpec<T extends IConfigSpec<T>> {
    /** Brings the data in line with the spec (missing, invalid and unknown entries, comments); returns the number of fixes. */
    int correct(CommentedConfig data);

    /** From now on the spec's values read and write this data. */
    void acceptConfig(CommentedConfig data);
}
