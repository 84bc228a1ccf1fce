package net.minecraft.client.server;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;

import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.storage.WorldData;

/**
 * Stand-in for the game's single-player server. Publishing to LAN really listens on the port
 * (loopback); the player list takes its limit from {@link #getMaxPlayers()} when the world opens.
 */
public class IntegratedServer {
    private final WorldData worldData;
    private final PlayerList playerList;
    private volatile GameType gameType;
    private volatile ServerSocket lanSocket;

    public IntegratedServer(GameType gameType, boolean cheats) {
        this.gameType = gameType;
        this.worldData = new WorldData(cheats);
        this.playerList = new PlayerList(getMaxPlayers());
    }

    /** The LAN player limit; compiles to {@code bipush 8; ireturn}. */
    public int getMaxPlayers() {
        return 8;
    }

    /** The limit that the player list allows. */
    public int getPlayerLimit() {
        return playerList.getMaxPlayers();
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    /** Is published to LAN. */
    public boolean m_6992_() {
        return lanSocket != null;
    }

    /** The LAN port, or -1 when not published. */
    public int getPort() {
        ServerSocket socket = lanSocket;
        return socket == null ? -1 : socket.getLocalPort();
    }

    /** The world's default game type. */
    public GameType m_130008_() {
        return gameType;
    }

    public WorldData m_129910_() {
        return worldData;
    }

    /** Publishes to LAN; a null game type keeps the world's own. False when the port cannot be bound. */
    public boolean m_7386_(GameType gameType, boolean cheats, int port) {
        if (lanSocket != null) return false;
        try {
            lanSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        } catch (IOException e) {
            return false;
        }
        if (gameType != null) this.gameType = gameType;
        worldData.setAllowCommands(cheats);
        System.out.println("[LAN] published on port " + port);
        return true;
    }

    /** Stops the server; its LAN port closes. */
    public void stopServer() {
        ServerSocket socket = lanSocket;
        lanSocket = null;
        if (socket == null) return;
        try {
            socket.close();
        } catch (IOException ignored) {
        }
    }
}
