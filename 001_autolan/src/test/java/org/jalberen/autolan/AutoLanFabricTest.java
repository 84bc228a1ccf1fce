package org.jalberen.autolan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.main.Main;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.GameType;
import org.junit.jupiter.api.Test;

class AutoLanFabricTest {
    private final PipedOutputStream commands = new PipedOutputStream();

    @Test
    void opensEachNewWorldToLanWithTheRaisedLimit() throws Exception {
        // The properties and the piped stdin must be set before Main starts, because Main's input
        // thread reads System.in from its first tick.
        System.setProperty(AutoLanCore.PROPERTY, "true");
        System.setProperty(AutoLanCore.MAXPLAYERS_PROPERTY, "20");
        System.setIn(new PipedInputStream(commands));
        Thread game = new Thread(() -> {
            try {
                Main.main(new String[] {AutoLanFabric.class.getName()});
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        game.start();

        type("open creative cheats");
        // The stub list starts at 8 from getMaxPlayers, so a limit of 20 shows the raise took
        // effect; the 30 seconds cover start-up.
        await(() -> Minecraft.m_91087_() != null && world() != null && world().getPlayerLimit() == 20, 30);
        IntegratedServer first = world();
        assertTrue(first.m_6992_());
        assertEquals(GameType.CREATIVE, first.m_130008_());
        // The test expects cheats to be off once the world is published, even though it was opened
        // with cheats.
        assertFalse(first.m_129910_().m_5468_());

        type("leave");
        await(() -> world() == null, 5);
        // Main takes at most one typed line per tick, so the leave and the open run on separate
        // ticks.
        type("open");
        await(() -> world() != null && world().m_6992_(), 10);
        // A different server object that is also published shows each new world is opened, not
        // only the first.
        assertNotSame(first, world());

        type("quit");
        game.join(5000);
    }

    @Test
    void raiseMaxPlayersKeepsOnlyAConfirmedWrite() {
        IntegratedServer server = new IntegratedServer(GameType.SURVIVAL, false);
        assertTrue(AutoLanCore.raiseMaxPlayers(server, 20));
        assertEquals(20, server.getPlayerLimit());

        Unconfirmed unconfirmed = new Unconfirmed();
        assertFalse(AutoLanCore.raiseMaxPlayers(unconfirmed, 20));
        // The hard-coded getMaxPlayers never reads the list, so the write can't be confirmed; the
        // test expects false and the list left at 8.
        assertEquals(8, unconfirmed.list.getMaxPlayers());
    }

    @Test
    void findPublishRefusesTheWrongShape() {
        assertNull(AutoLanCore.findPublish(WrongEnumSize.class));
        assertNull(AutoLanCore.findPublish(WrongReturn.class));
    }

    /** A server whose only getter of the limit never reads the player list. */
    public static final class Unconfirmed {
        final PlayerList list = new PlayerList(8);

        public PlayerList getPlayerList() {
            return list;
        }

        public int getMaxPlayers() {
            return 8;
        }
    }

    interface WrongEnumSize {
        boolean publish(Thread.State gameType, boolean cheats, int port);
    }

    interface WrongReturn {
        void publish(GameType gameType, boolean cheats, int port);
    }

    private static IntegratedServer world() {
        return Minecraft.m_91087_().m_91092_();
    }

    private void type(String line) throws IOException {
        commands.write((line + "\n").getBytes(StandardCharsets.UTF_8));
        commands.flush();
    }

    private static void await(BooleanSupplier condition, int seconds) throws InterruptedException {
        // The long literal keeps the product from overflowing: 30 seconds is 30,000,000,000 ns,
        // beyond the range of an int.
        long end = System.nanoTime() + seconds * 1_000_000_000L;
        while (!condition.getAsBoolean()) {
            // The condition is polled every 100 ms, and the test fails once the deadline has
            // passed.
            assertTrue(System.nanoTime() < end, "timed out");
            Thread.sleep(100);
        }
    }
}
