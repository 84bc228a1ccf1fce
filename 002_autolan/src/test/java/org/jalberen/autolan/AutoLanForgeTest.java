/*
 * Checks the Forge route with a player already in a world. The world should be published on the
 * 40th END tick after registration and no earlier, keeping its game type and cheats and printing
 * the publish chat line. START ticks should not count, and a world that is already open should get
 * no second publish and no output.
 */
package org.jalberen.autolan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.util.HttpUtil;
import net.minecraft.world.level.GameType;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import org.junit.jupiter.api.Test;

class AutoLanForgeTest {
    @Test
    void publishesTheWorld40EndTicksAfterThePlayerIsIn() {
        Minecraft minecraft = new Minecraft();
        IntegratedServer server = new IntegratedServer(GameType.CREATIVE, true);
        minecraft.joinWorld(server);
        new AutoLanForge();
        // Thirty-nine full ticks are one short of the delay, so the world must still be closed.
        for (int i = 0; i < 39; i++) tick();
        assertFalse(server.m_6992_());

        String printed = printed(AutoLanForgeTest::tick);
        assertTrue(server.m_6992_());
        assertEquals(GameType.CREATIVE, server.m_130008_());
        assertTrue(server.m_129910_().m_5468_());
        // In the stubs, the chat line is printed as the key followed by the port in brackets, for
        // example "[Chat] commands.publish.started [50123]".
        assertTrue(printed.contains("[Chat] commands.publish.started [" + server.getPort() + "]"), printed);
        // Leaving stops the server, which closes its LAN socket.
        minecraft.leaveWorld();
    }

    @Test
    void startTicksAndAWorldAlreadyOpenPublishNothing() {
        Minecraft minecraft = new Minecraft();
        IntegratedServer server = new IntegratedServer(GameType.SURVIVAL, false);
        minecraft.joinWorld(server);
        // The client is called directly rather than through the bus, so only its own counting is
        // exercised.
        AutoLanClient client = new AutoLanClient();
        for (int i = 0; i < 40; i++) client.onClientTick(new TickEvent.ClientTickEvent(TickEvent.Phase.START));
        assertFalse(server.m_6992_());

        // The world is published first. The "[LAN]" line this prints falls outside the capture
        // below, so the capture must stay empty.
        assertTrue(server.m_7386_(GameType.SURVIVAL, false, HttpUtil.m_13939_()));
        String printed = printed(() -> {
            // Eighty END ticks are twice the delay, so a pending publish would have fired.
            for (int i = 0; i < 80; i++) client.onClientTick(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
        });
        assertEquals("", printed);
        minecraft.leaveWorld();
    }

    private static void tick() {
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.START));
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
    }

    private static String printed(Runnable action) {
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        // Autoflush sends each println straight to the buffer.
        System.setOut(new PrintStream(buffer, true));
        try {
            action.run();
        } finally {
            // The original stream comes back even if the action throws.
            System.setOut(out);
        }
        return buffer.toString();
    }
}
