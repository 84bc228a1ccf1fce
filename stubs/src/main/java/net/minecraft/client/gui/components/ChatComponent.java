package net.minecraft.client.gui.components;

import net.minecraft.network.chat.Component;

/** Stand-in for the game's chat: each message is printed as a line. */
public class ChatComponent {
    public void m_93785_(Component message) {
        System.out.println("[Chat] " + message);
    }
}
