package net.minecraft.server.players;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Stand-in for the server's player list: who is on, and how many may be. */
public class PlayerList {
    private final List<Object> players = new CopyOnWriteArrayList<>();
    private volatile int maxPlayers;

    public PlayerList(int maxPlayers) {
        this.maxPlayers = maxPlayers;
    }

    public List<Object> getPlayers() {
        return players;
    }

    public int getPlayerCount() {
        return players.size();
    }

    public int getMaxPlayers() {
        return maxPlayers;
    }
}
