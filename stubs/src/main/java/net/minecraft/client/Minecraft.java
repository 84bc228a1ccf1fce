package net.minecraft.client;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;

import net.minecraft.client.gui.Gui;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.server.IntegratedServer;

/**
 * Stand-in for the game client: the single-player server and the player when in a world, the HUD,
 * the window title, and tasks that other threads hand to the client's own thread.
 */
public class Minecraft implements Executor {
    private static volatile Minecraft instance;

    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private volatile IntegratedServer server;
    /** The player, or null when not in a world. */
    public volatile LocalPlayer f_91074_;
    /** The HUD. */
    public final Gui f_91065_ = new Gui();

    public Minecraft() {
        instance = this;
    }

    public static Minecraft m_91087_() {
        return instance;
    }

    /** The single-player server, or null. */
    public IntegratedServer m_91092_() {
        return server;
    }

    @Override
    public void execute(Runnable task) {
        tasks.add(task);
    }

    /** Runs the queued tasks; called on the client thread each tick. */
    public void runTasks() {
        for (Runnable task; (task = tasks.poll()) != null; ) {
            task.run();
        }
    }

    /** The player joins the world of this server. */
    public void joinWorld(IntegratedServer world) {
        server = world;
        f_91074_ = new LocalPlayer();
        world.getPlayerList().getPlayers().add(f_91074_);
    }

    /** The player leaves; the server stops. */
    public void leaveWorld() {
        IntegratedServer world = server;
        f_91074_ = null;
        server = null;
        if (world != null) world.stopServer();
    }

    /** Updates the window title. */
    public void m_91341_() {
        IntegratedServer world = server;
        String where = world == null ? "" : world.m_6992_() ? " - Multiplayer (LAN)" : " - Singleplayer";
        System.out.println("[Title] Minecraft" + where);
    }
}
