package net.minecraft.world.level.storage;

/** Stand-in for a world's saved settings: here only whether cheats (commands) are allowed. */
public class WorldData {
    private volatile boolean allowCommands;

    public WorldData(boolean allowCommands) {
        this.allowCommands = allowCommands;
    }

    /** Whether cheats are allowed. */
    public boolean m_5468_() {
        return allowCommands;
    }

    public void setAllowCommands(boolean allowCommands) {
        this.allowCommands = allowCommands;
    }
}
