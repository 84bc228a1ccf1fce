package net.minecraft.util;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;

/** Stand-in for the game's network helper: only the free-port finder. */
public final class HttpUtil {
    private HttpUtil() {}

    /** A free port on this machine, or 25564 when none can be had. */
    public static int m_13939_() {
        try (ServerSocket socket = new ServerSocket(0, 0, InetAddress.getLoopbackAddress())) {
            return socket.getLocalPort();
        } catch (IOException e) {
            return 25564;
        }
    }
}
