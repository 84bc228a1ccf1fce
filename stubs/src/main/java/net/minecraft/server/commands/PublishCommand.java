package net.minecraft.server.commands;

import net.minecraft.network.chat.Component;

/** Stand-in for the game's publish command: only its "published on port" message. */
public final class PublishCommand {
    private PublishCommand() {}

    public static Component m_257556_(int port) {
        return new Component("commands.publish.started", port);
    }
}
