/*
 * Opens a running single-player world to LAN automatically on a background daemon thread, finding
 * game classes and members by their shape (signatures and return types) rather than by fixed
 * member names. start checks a system property and launches run. run waits for the client class
 * and its static instance, then finds a zero-argument getter whose return type has a publish
 * method taking an enum with 4–5 constants, a boolean and an int. A polling loop watches that
 * getter, waits for the world to settle, calls publish on the client's executor with a free port,
 * and can raise the player cap through raiseMaxPlayers. Each server object is handled once, and
 * the state resets whenever the getter returns null.
 */
package org.jalberen.autolan;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

/**
 * Server "Allow friends to join" jimjit bosiladi (o'yinchi, dedicated emas).
 *
 * Shartsis topish - obfuskatsiyada nomlar o'zgaradi:
 *  - Minecraft singleton: instance metodi = o'z turiga statik getInstance
 *  - server: Minecraft'ning 0-arg, server interfeysiga publish(GameType,boolean,int) bor
 *  - player: Minecraft maydonlaridan 0-arg GameProfile qaytaradigan tur sinfi
 */
public final class AutoLanCore {
    private AutoLanCore() {}

    /**
     * Must equal exactly "true" for start to launch the worker; if it is absent or has any other
     * value, the mod stays idle.
     */
    public static final String PROPERTY = "jalberen.autolan";
    /**
     * Yoqilganda LAN o'yin maks o'yinchisi standart 8 emas shu raqam bo'ladi.
     */
    public static final String MAXPLAYERS_PROPERTY = "jalberen.maxplayers";

    /** Vanilla LAN o'yinining standart o'yinchi soni. */
    private static final int VANILLA_LAN_MAX = 8;
    /** Yuqori chegara. */
    private static final int LAN_MAX_LIMIT = 64;
    private static final String TAG = "[JalbeRen] ";
    private static final long POLL_MS = 250;
    /**
     * Also the value that stable is reset to before a retry, so when a player field was found, a
     * retry needs no new settle wait.
     */
    private static final int SETTLE_POLLS = 8; // ~2s barqaror
    /**
     * Total attempts for publishes that return false; an exception from publish stops retries at
     * once.
     */
    private static final int MAX_ATTEMPTS = 3;
    private static boolean started;

    public static synchronized void start() {
        if (started) return;
        // The flag is set before the property check, so later calls do nothing even if the
        // property is set after the first call.
        started = true;
        if (!"true".equals(System.getProperty(PROPERTY))) return;

        Thread t = new Thread(AutoLanCore::run, "JalbeRen-AutoLan");
        // A daemon thread, so the endless poll loop never keeps the JVM alive at exit.
        t.setDaemon(true);
        t.start();
    }

    private static void log(String msg) {
        System.out.println(TAG + msg);
    }

    /** Minecraft klassi: to'g'ri yoki obfuskatsiyalangan nom. */
    static Class<?> findMinecraftClass() {
        String[] known = {"net.minecraft.client.Minecraft", "net.minecraft.class_310",
                "net.minecraft.client.MinecraftClient"};
        // Each known name is tried against this class's loader, the context loader and the system
        // loader, with null loaders skipped; initialize=false avoids running static initializers
        // while probing.
        ClassLoader[] loaders = {AutoLanCore.class.getClassLoader(),
                Thread.currentThread().getContextClassLoader(), ClassLoader.getSystemClassLoader()};
        for (ClassLoader loader : loaders) {
            if (loader == null) continue;
            for (String name : known) {
                try { return Class.forName(name, false, loader); }
                catch (Throwable ignored) {}
            }
        }
        return null;
    }

    private static boolean isGameTypeEnum(Class<?> c) {
        if (!c.isEnum()) return false;
        int constants = 0;
        for (Field f : c.getDeclaredFields())
            if (f.isEnumConstant()) constants++;
        // vanilla GameType: SURVIVAL CREATIVE ADVENTURE SPECTATOR
        return constants >= 4 && constants <= 5;
    }

    /** publish(GameType, boolean, int) -> boolean imzoli metod. */
    static Method findPublish(Class<?> interfaceClass) {
        if (interfaceClass == null || interfaceClass.isPrimitive() || interfaceClass.isArray()) return null;
        if (interfaceClass == Object.class || interfaceClass == String.class) return null;
        try {
            // getMethods includes inherited public methods, so publish can be found on an
            // interface type; the first match in reflection order wins.
            for (Method m : interfaceClass.getMethods()) {
                Class<?>[] p = m.getParameterTypes();
                if (p.length == 3 && m.getReturnType() == boolean.class
                        && p[1] == boolean.class && p[2] == int.class
                        && isGameTypeEnum(p[0])) {
                    return m;
                }
            }
        } catch (Throwable ignored) {}
        return null;
    }

    /** Minecraft turini qaytaradigan statik 0-arg metod (getInstance). */
    static Method findGetInstance(Class<?> mcClass) {
        // Only declared methods are scanned, and the return type must be exactly mcClass; the
        // first such static method is used and made accessible.
        for (Method m : mcClass.getDeclaredMethods()) {
            if (Modifier.isStatic(m.getModifiers()) && m.getParameterCount() == 0
                    && m.getReturnType() == mcClass) {
                try { m.setAccessible(true); } catch (Throwable ignored) {}
                return m;
            }
        }
        return null;
    }

    /** GameProfile qaytaradimi - publicda import qilib bo'lmaydi, nom orqali. */
    private static boolean returnsGameProfile(Class<?> c) {
        if (c == null || c.isPrimitive()) return false;
        try {
            // The type is matched by its fully qualified name, so authlib does not need to be on
            // the compile classpath.
            for (Method m : c.getMethods())
                if (m.getParameterCount() == 0
                        && m.getReturnType().getName().equals("com.mojang.authlib.GameProfile"))
                    return true;
        } catch (Throwable ignored) {}
        return false;
    }

    private static int depth(Class<?> c) {
        int d = 0;
        // Counts superclass links: a class that extends Object directly gives 1, and Object or an
        // interface gives 0.
        for (Class<?> s = c.getSuperclass(); s != null; s = s.getSuperclass()) d++;
        return d;
    }

    /**
     * GameProfile qaytaradigan turdagi eng chuqur merosli maydon (o'yinchi).
     * Topilmasa vaqt bo'yicha kutiladi.
     */
    static Field findPlayerField(Class<?> mcClass) {
        Field best = null;
        int bestDepth = -1;
        // Walks mcClass and its superclasses; the strict > keeps the first field found when depths
        // tie.
        for (Class<?> c = mcClass; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (Modifier.isStatic(f.getModifiers()) || f.getType().isPrimitive()) continue;
                if (!returnsGameProfile(f.getType())) continue;
                int depth = depth(f.getType());
                if (depth > bestDepth) {
                    // If setAccessible fails, the field is not chosen, and the previous best is
                    // kept.
                    try { f.setAccessible(true); best = f; bestDepth = depth; }
                    catch (Throwable ignored) {}
                }
            }
        }
        return best;
    }

    /** Maks o'yinchi so'ralsa va {@value #VANILLA_LAN_MAX}dan katta va chegarada bo'lsa - shu. */
    private static int wantedMaxPlayers() {
        try {
            int n = Integer.parseInt(System.getProperty(MAXPLAYERS_PROPERTY, "0").trim());
            // 0 means "leave the cap alone": "16" gives 16, "8" gives 0 because it is not above
            // vanilla, "100" gives 0 because it is above 64, and non-numeric text gives 0 through
            // the catch.
            return (n > VANILLA_LAN_MAX && n <= LAN_MAX_LIMIT) ? n : 0;
        } catch (Throwable ignored) { return 0; }
    }

    /**
     * PlayerList'ga o'xshaydimi: net.minecraft sinfi, kamida 3 ta int-getter
     * va List qaytaradigan getter bor.
     */
    private static boolean looksLikePlayerList(Class<?> c) {
        if (c == null || c.isPrimitive() || c.isArray() || c.isInterface()) return false;
        // Only classes under the net.minecraft. package prefix can qualify.
        if (!c.getName().startsWith("net.minecraft.")) return false;
        int intGetters = 0;
        boolean listGetter = false;
        try {
            for (Method m : c.getMethods()) {
                if (m.getParameterCount() != 0 || Modifier.isStatic(m.getModifiers())) continue;
                if (m.getReturnType() == int.class) intGetters++;
                else if (m.getReturnType() == java.util.List.class) listGetter = true;
            }
        } catch (Throwable ignored) { return false; }
        return intGetters >= 3 && listGetter;
    }

    /** Berilgan qiymatni qaytaradigan int-getterlar. */
    private static java.util.List<Method> intGettersReturning(Object o, int value) {
        java.util.List<Method> out = new java.util.ArrayList<>();
        try {
            for (Method m : o.getClass().getMethods()) {
                if (m.getParameterCount() != 0 || Modifier.isStatic(m.getModifiers())
                        || m.getReturnType() != int.class) continue;
                try {
                    // Each public zero-argument int method is actually invoked; methods that throw
                    // are skipped.
                    Object r = m.invoke(o);
                    if (r instanceof Integer && (Integer) r == value) out.add(m);
                } catch (Throwable ignored) {}
            }
        } catch (Throwable ignored) {}
        return out;
    }

    private static boolean anyReturns(Object o, java.util.List<Method> getters, int value) {
        for (Method g : getters) {
            try {
                Object r = g.invoke(o);
                if (r instanceof Integer && (Integer) r == value) return true;
            } catch (Throwable ignored) {}
        }
        return false;
    }

    /**
     * Server'ning o'yinchi-tavanini oshiradi: PlayerList'ga o'xshash obyektda
     * {@value #VANILLA_LAN_MAX}ga teng int maydonni n ga yozadi; server getter'lari
     * n ni ko'rsatmasa, maydon qaytariladi.
     */
    static boolean raiseMaxPlayers(Object server, int n) {
        if (server == null || n <= VANILLA_LAN_MAX) return false;
        // Server getters that currently report 8 serve as witnesses; without any, a field change
        // could not be confirmed, so the method gives up.
        java.util.List<Method> getters = intGettersReturning(server, VANILLA_LAN_MAX);
        if (getters.isEmpty()) return false;
        try {
            for (Method m : server.getClass().getMethods()) {
                if (m.getParameterCount() != 0 || Modifier.isStatic(m.getModifiers())) continue;
                if (!looksLikePlayerList(m.getReturnType())) continue;
                Object playerList;
                try { playerList = m.invoke(server); } catch (Throwable ignored) { continue; }
                if (playerList == null) continue;
                // Every int field equal to 8 is trial-written with n and kept only if some witness
                // getter now reports n; otherwise it is restored to 8 and the search continues.
                for (Class<?> c = playerList.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
                    for (Field f : c.getDeclaredFields()) {
                        if (Modifier.isStatic(f.getModifiers()) || f.getType() != int.class) continue;
                        try {
                            f.setAccessible(true);
                            if (f.getInt(playerList) != VANILLA_LAN_MAX) continue;
                            f.setInt(playerList, n);
                            if (anyReturns(server, getters, n)) return true; // tasdiqlandi
                            f.setInt(playerList, VANILLA_LAN_MAX); // tasdiqlanmadi - qayat
                        } catch (Throwable ignored) {}
                    }
                }
            }
        } catch (Throwable ignored) {}
        return false;
    }

    private static int freePort() {
        // Port 0 asks the OS for any free port; the socket is closed before return so publish can
        // bind it, and 25565 is used if this fails.
        try (java.net.ServerSocket s = new java.net.ServerSocket(0)) {
            return s.getLocalPort();
        } catch (Throwable ignored) {
            return 25565;
        }
    }

    private static void run() {
        try {
            Class<?> mcClass = null;
            // 240 tries × 500 ms gives about two minutes.
            for (int i = 0; i < 240 && mcClass == null; i++) { // ~2 min
                mcClass = findMinecraftClass();
                if (mcClass == null) Thread.sleep(500);
            }
            if (mcClass == null) {
                log("Auto LAN: Minecraft klassi topilmadi (server yoki noma'lum muhit) - o'chirildi");
                return;
            }
            Method getInstance = findGetInstance(mcClass);
            if (getInstance == null) {
                log("Auto LAN: getInstance topilmadi - o'chirildi");
                return;
            }

            Object client = null;
            // 1200 tries × 250 ms gives about five minutes; the worker ends silently if the
            // instance never appears.
            for (int i = 0; i < 1200 && client == null; i++) { // ~5 min
                client = getInstance.invoke(null);
                if (client == null) Thread.sleep(250);
            }
            if (client == null) return;

            // O'yin to'liq yuklanishini kutish.
            Thread.sleep(10000);

            Method serverGetter = null;
            Method publish = null;
            // Takes the first public zero-argument instance method whose return type has a
            // publish-shaped method.
            for (Method m : mcClass.getMethods()) {
                if (m.getParameterCount() != 0 || Modifier.isStatic(m.getModifiers())) continue;
                Method pub = findPublish(m.getReturnType());
                if (pub != null) { serverGetter = m; publish = pub; break; }
            }
            // A null result is allowed; readiness then falls back to time only.
            Field playerField = findPlayerField(mcClass);

            if (serverGetter == null || publish == null) {
                log("Auto LAN: bir o'yinchi serveri / publish imzosi topilmadi - lider Open to LAN'ni qo'lda bosadi");
                return;
            }
            log("Auto LAN tayyor: server=" + serverGetter.getName() + " publish=" + publish.getName()
                    + " player=" + (playerField != null ? playerField.getName() : "(yo'q: vaqt bo'yicha)"));

            final Method publishMethod = publish;
            Object lastPublished = null;   // server obyekti (identity)
            int stable = 0;
            int attempts = 0;
            // The loop has no normal exit; it ends only through a throwable caught below, such as
            // an interrupted sleep.
            while (true) {
                Thread.sleep(POLL_MS);
                Object server;
                Object player = null;
                try {
                    server = serverGetter.invoke(client);
                    if (playerField != null) player = playerField.get(client);
                } catch (Throwable t) {
                    continue; // hali tayyor emas
                }

                if (server == null) {          // singleplayerdan chiqdi/menu
                    lastPublished = null;
                    stable = 0;
                    attempts = 0;
                    continue;
                }
                // Compares by identity, so a new world yields a new server object that gets
                // published again.
                if (server == lastPublished) continue; // har o'yin uchun BIR marta

                // ready is computed before the increment. With a player field, publishing happens
                // on the poll where stable reaches 8, once the player is non-null. Without one,
                // stable must already be 48 (about 12 s), so publishing happens on the 49th poll.
                boolean ready = (playerField == null) ? stable >= 48 : player != null; // 12s yoki player
                stable++;
                if (!ready || stable < SETTLE_POLLS) continue;
                // A fresh port is picked for every attempt, so a retry uses a different one.
                int port = freePort();

                // publish Minecraft (client) executor'ida bajariladi, natija kutiladi.
                // One-element arrays let the lambda hand back its result and error.
                final Boolean[] result = new Boolean[1];
                final Throwable[] error = new Throwable[1];
                final Object done = new Object();
                Runnable task = () -> {
                    try {
                        // Arguments are a null game type, false, and the chosen port.
                        result[0] = (Boolean) publishMethod.invoke(server, null, Boolean.FALSE, port);
                    } catch (Throwable t) {
                        error[0] = t;
                    }
                    synchronized (done) { done.notifyAll(); }
                };
                // The lock is held while the task is submitted, and wait releases it. The task's
                // notifyAll needs the same lock, so it cannot fire before the wait begins.
                synchronized (done) {
                    if (client instanceof java.util.concurrent.Executor) {
                        ((java.util.concurrent.Executor) client).execute(task);
                    } else {
                        task.run(); // fallback
                    }
                    // If the task has not finished within 15 s, result stays null and the attempt
                    // counts as not ok.
                    done.wait(15000);
                }
                boolean ok = Boolean.TRUE.equals(result[0]);
                attempts++;
                if (error[0] != null) log("Auto LAN: Open to LAN xatosi: " + error[0]);
                log("auto Open to LAN: ok=" + ok + " port=" + port + " urinish=" + attempts);
                if (ok) {
                    int wantedMax = wantedMaxPlayers();
                    if (wantedMax > 0) {
                        // Getter allaqachon so'ralgan qiymatni ko'rsatsa yoki maydon oshirilsa - muvaffaqiyat.
                        boolean raised = !intGettersReturning(server, wantedMax).isEmpty()
                                || raiseMaxPlayers(server, wantedMax);
                        log("LAN max players: " + (raised ? "raised " + wantedMax : "failed " + VANILLA_LAN_MAX));
                    }
                }
                // Retries only when publish returned false without an error and fewer than 3
                // attempts were made; timeouts also count here because result is null.
                if (!ok && attempts < MAX_ATTEMPTS && error[0] == null) {
                    // false - boshqa port bilan qayta urinish
                    stable = SETTLE_POLLS;
                    Thread.sleep(3000);
                    continue;
                }
                // Marks this server as done after success, an error, or the last failed attempt,
                // so it is not published again.
                lastPublished = server;
            }
        } catch (Throwable t) {
            log("Auto LAN to'xtadi: " + t);
        }
    }
}
