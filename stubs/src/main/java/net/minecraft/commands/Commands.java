// Stand-in for Minecraft's Commands (host; not rebuilt): the command-set selection of a world load.
package net.minecraft.commands;

public class Commands {
    public enum CommandSelection {
        ALL,
        DEDICATED,
        INTEGRATED
    }
}
