package net.minecraft.network.chat;

import java.util.Arrays;

/** Stand-in for the game's chat text: a translatable key and its arguments. */
public final class Component {
    private final String key;
    private final Object[] args;

    public Component(String key, Object... args) {
        this.key = key;
        this.args = args;
    }

    /** Translatable text. */
    public static Component m_237115_(String key) {
        return new Component(key);
    }

    @Override
    public String toString() {
        return args.length == 0 ? key : key + " " + Arrays.toString(args);
    }
}
