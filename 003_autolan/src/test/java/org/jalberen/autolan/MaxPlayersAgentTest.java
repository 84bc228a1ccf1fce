/*
 * Tests MaxPlayersAgent without a real JVM agent. A proxy Instrumentation records each transformer
 * that premain adds. The one transformer is run on IntegratedServer's own class bytes, and the
 * result is loaded in a separate class loader. Both getMaxPlayers and the player list built from
 * it in the constructor should then report the argument. Other inputs are expected to change
 * nothing: bad arguments, other class names and damaged bytes.
 */
package org.jalberen.autolan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.server.IntegratedServer;
import net.minecraft.world.level.GameType;
import org.junit.jupiter.api.Test;

class MaxPlayersAgentTest {
    private static final String TARGET = "net/minecraft/client/server/IntegratedServer";

    @Test
    void premainPatchesGetMaxPlayersToTheArgument() throws Exception {
        List<ClassFileTransformer> added = premain("20");
        assertEquals(1, added.size());
        // The name is in internal slash form. The loader, the class being redefined and the
        // protection domain are all passed as null.
        byte[] patched = added.get(0).transform(null, TARGET, null, null, bytes(IntegratedServer.class));

        // The patched class is defined in the child loader beside the parent's copy, while
        // GameType and PlayerList still come from the parent.
        Class<?> server = new Loader().define(patched);
        Object world = server.getConstructor(GameType.class, boolean.class).newInstance(GameType.SURVIVAL, false);
        assertEquals(20, server.getMethod("getMaxPlayers").invoke(world));
        // Twenty here proves the constructor read the patched method when it sized the player
        // list.
        assertEquals(20, server.getMethod("getPlayerLimit").invoke(world));
    }

    @Test
    void argumentsOutOfRuleInstallNothing() {
        // The test expects each of these to add no transformer: no argument, a non-number, and the
        // values 8 and 65.
        for (String args : new String[] {null, "twenty", "8", "65"}) {
            assertTrue(premain(args).isEmpty(), args);
        }
    }

    @Test
    void leavesOtherClassesAndNonClassBytesAlone() throws Exception {
        byte[] server = bytes(IntegratedServer.class);
        // A null return tells the instrumentation that the class is left unchanged.
        assertNull(premain("20").get(0).transform(null, "net/minecraft/client/Minecraft", null, null, server));
        // Zeroing the first byte breaks the class-file header, and patch is expected to give null.
        server[0] = 0;
        assertNull(MaxPlayersAgent.patch(server, 20));
    }

    private static List<ClassFileTransformer> premain(String args) {
        List<ClassFileTransformer> added = new ArrayList<>();
        // Each call on the proxy, whatever the method, casts its first argument to a transformer
        // and records it. This works only while premain calls nothing but methods that take a
        // transformer first.
        MaxPlayersAgent.premain(args, (Instrumentation) Proxy.newProxyInstance(MaxPlayersAgentTest.class.getClassLoader(),
                new Class<?>[] {Instrumentation.class}, (proxy, method, arguments) -> {
                    added.add((ClassFileTransformer) arguments[0]);
                    return null;
                }));
        return added;
    }

    private static byte[] bytes(Class<?> c) throws IOException {
        // The resource is resolved relative to the class's own package, so the simple name is
        // enough for a top-level class.
        try (InputStream in = c.getResourceAsStream(c.getSimpleName() + ".class")) {
            return in.readAllBytes();
        }
    }

    /** Defines the patched class beside the original one. */
    private static final class Loader extends ClassLoader {
        Loader() {
            super(MaxPlayersAgentTest.class.getClassLoader());
        }

        Class<?> define(byte[] b) {
            // A null name lets defineClass take the class name from the bytes.
            return defineClass(null, b, 0, b.length);
        }
    }
}
