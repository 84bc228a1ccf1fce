/*
 * Unlike the game's real Main, which parses launch options, this stub creates each argument as a
 * mod class and calls onInitializeClient on those that implement ClientModInitializer. It then
 * runs a loop of about 50 ms per tick that posts Forge tick events and runs one typed command from
 * standard input between them.
 */
package net.minecraft.client.main;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import net.fabricmc.api.ClientModInitializer;
import net.minecraft.client.Minecraft;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.util.HttpUtil;
import net.minecraft.world.level.GameType;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;

/**
 * Stand-in for the game's start, doing the host's part: it creates the mod entry points named in
 * its arguments, then runs the client at 20 ticks a second and takes typed commands:
 * {@code open [survival|creative|adventure|spectator] [cheats]}, {@code lan}, {@code leave},
 * {@code status}, {@code quit}.
 */
public final class Main {
    private Main() {}

    public static void main(String[] args) throws Exception {
        for (String name : args) {
            Object mod = Class.forName(name).getConstructor().newInstance();
            if (mod instanceof ClientModInitializer) ((ClientModInitializer) mod).onInitializeClient();
        }
        Minecraft minecraft = new Minecraft();
        // A player acts at most once a tick: leaving a world and opening a new one take two ticks.
        BlockingQueue<String> typed = new LinkedBlockingQueue<>();
        Thread input = new Thread(() -> {
            try {
                BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
                for (String line; (line = in.readLine()) != null; ) typed.add(line.trim());
            } catch (IOException ignored) {
            }
            typed.add("quit");
        }, "Input");
        input.setDaemon(true);
        input.start();
        while (true) {
            MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.START));
            String command = typed.poll();
            if ("quit".equals(command)) break;
            if (command != null) command(minecraft, command);
            minecraft.runTasks();
            MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
            Thread.sleep(50);
        }
        minecraft.leaveWorld();
    }

    private static void command(Minecraft minecraft, String line) {
        String[] words = line.split("\\s+");
        IntegratedServer server = minecraft.m_91092_();
        try {
            switch (words[0]) {
                case "open": {
                    GameType gameType = GameType.SURVIVAL;
                    boolean cheats = false;
                    for (int i = 1; i < words.length; i++) {
                        if (words[i].equals("cheats")) cheats = true;
                        else gameType = GameType.valueOf(words[i].toUpperCase());
                    }
                    minecraft.leaveWorld();
                    minecraft.joinWorld(new IntegratedServer(gameType, cheats));
                    break;
                }
                case "lan":
                    if (server == null) throw new IllegalStateException("no world");
                    if (!server.m_7386_(server.m_130008_(), server.m_129910_().m_5468_(), HttpUtil.m_13939_())) {
                        throw new IllegalStateException("could not open to LAN");
                    }
                    break;
                case "leave":
                    if (server == null) throw new IllegalStateException("no world");
                    minecraft.leaveWorld();
                    break;
                case "status":
                    System.out.println(server == null ? "world: none" : "world: " + server.m_130008_()
                            + " cheats=" + server.m_129910_().m_5468_() + " published=" + server.m_6992_()
                            + " port=" + server.getPort() + " maxPlayers=" + server.getPlayerLimit());
                    break;
                default:
                    throw new IllegalArgumentException("unknown command: " + line);
            }
        } catch (IllegalArgumentException | IllegalStateException e) {
            System.out.println("error: " + e.getMessage());
        }
    }
}
