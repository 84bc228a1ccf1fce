/*
 * A Java agent that, at JVM startup, installs a class transformer that rewrites the bytecode of
 * one client class. After the rewrite, its max-players method returns the number given as the
 * agent argument instead of the constant 8. premain parses and range-checks the argument, and the
 * transformer passes only the matching class's bytes to patch. patch walks the class-file layout
 * by hand using the big-endian readers readU2 and readU4. A failed parse or a missing match yields
 * null, which leaves the class as loaded.
 */
package org.jalberen.autolan;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.security.ProtectionDomain;

public final class MaxPlayersAgent {
    /**
     * Internal binary name with slashes, the form in which className reaches transform.
     */
    private static final String TARGET = "net/minecraft/client/server/IntegratedServer";

    private MaxPlayersAgent() {}

    public static void premain(final String agentArgs, final Instrumentation instrumentation) {
        int maxPlayers;
        try {
            // A null argument becomes a string that fails parsing, so the catch returns without
            // installing any transformer.
            maxPlayers = Integer.parseInt(agentArgs == null ? "" : agentArgs.trim());
        } catch (final Throwable ignored) {
            return;
        }
        // The accepted range is 9 to 64; every such value fits bipush's signed byte operand, so
        // the cast in patch cannot wrap.
        if (maxPlayers <= 8 || maxPlayers > 64) {
            return;
        }
        instrumentation.addTransformer(new ClassFileTransformer() {
            @Override
            public byte[] transform(final ClassLoader loader, final String className, final Class<?> classBeingRedefined,
                    final ProtectionDomain protectionDomain, final byte[] classfileBuffer) {
                if (!TARGET.equals(className)) {
                    // Returning null tells the instrumentation framework to keep every other class
                    // unchanged.
                    return null;
                }
                try {
                    final byte[] patched = patch(classfileBuffer, maxPlayers);
                    if (patched != null) {
                        System.out.println("[JalbeRen] LAN max players: patched IntegratedServer.getMaxPlayers 8 -> " + maxPlayers);
                    }
                    return patched;
                } catch (final Throwable ignored) {
                    // A malformed class file that indexes past the array end falls back to the
                    // original bytes.
                    return null;
                }
            }
        });
    }

    private static int readU2(final byte[] bs, final int i) {
        // Masking with 0xFF stops sign extension of negative bytes; for example, bytes 0x01 0xF4
        // give 500.
        return ((bs[i] & 0xFF) << 8) | (bs[i + 1] & 0xFF);
    }

    private static int readU4(final byte[] bs, final int i) {
        return ((bs[i] & 0xFF) << 24) | ((bs[i + 1] & 0xFF) << 16) | ((bs[i + 2] & 0xFF) << 8) | (bs[i + 3] & 0xFF);
    }

    // Walks the class file and rewrites "bipush 8; ireturn" inside getMaxPlayers()I to return newMax.
    // Returns null when nothing was changed or the class file could not be parsed.
    static byte[] patch(final byte[] classBytes, final int newMax) throws Exception {
        // At least the magic, the versions and constant_pool_count must be present before reading.
        if (classBytes.length < 10 || readU4(classBytes, 0) != 0xCAFEBABE) {
            return null;
        }
        // Skips the 4-byte magic and the 2-byte minor and major versions.
        int pos = 8;
        final int cpCount = readU2(classBytes, pos);
        pos += 2;
        // Only UTF-8 constants are kept; other entries are skipped by their fixed sizes.
        final String[] utf8 = new String[cpCount];
        // Constant pool indices start at 1, so utf8[0] stays null.
        for (int idx = 1; idx < cpCount; idx += 1) {
            final int tag = classBytes[pos] & 0xFF;
            switch (tag) {
                case 1: {
                    final int strLen = readU2(classBytes, pos + 1);
                    utf8[idx] = new String(classBytes, pos + 3, strLen, "UTF-8");
                    pos += 3 + strLen;
                    break;
                }
                case 7: case 8: case 16: case 19: case 20:
                    pos += 3;
                    break;
                case 3: case 4:
                    pos += 5;
                    break;
                case 15:
                    pos += 4;
                    break;
                case 5: case 6:
                    // long and double take two constant pool slots
                    pos += 9;
                    idx += 1;
                    break;
                case 9: case 10: case 11: case 12: case 17: case 18:
                    pos += 5;
                    break;
                default:
                    // An unknown tag has an unknown size, so parsing stops and nothing is patched.
                    return null;
            }
        }
        // access_flags, this_class, super_class
        pos += 6;
        final int interfacesCount = readU2(classBytes, pos);
        pos += 2 + (2 * interfacesCount);
        final int fieldsCount = readU2(classBytes, pos);
        pos += 2;
        for (int f = 0; f < fieldsCount; f += 1) {
            // Skips each field's access_flags, name_index and descriptor_index.
            pos += 6;
            final int attrCount = readU2(classBytes, pos);
            pos += 2;
            for (int a = 0; a < attrCount; a += 1) {
                // Each attribute is a 2-byte name index and a 4-byte length, followed by that many
                // bytes.
                final int attrLength = readU4(classBytes, pos + 2);
                pos += 6 + attrLength;
            }
        }
        final int methodsCount = readU2(classBytes, pos);
        pos += 2;
        byte[] patched = null;
        for (int m = 0; m < methodsCount; m += 1) {
            final int nameIdx = readU2(classBytes, pos + 2);
            final int descIdx = readU2(classBytes, pos + 4);
            // Both name and descriptor must match, so overloads with other signatures are left
            // alone.
            final boolean isTarget = "getMaxPlayers".equals(utf8[nameIdx]) && "()I".equals(utf8[descIdx]);
            final int methodAttrCount = readU2(classBytes, pos + 6);
            pos += 8;
            for (int a = 0; a < methodAttrCount; a += 1) {
                final int attrNameIdx = readU2(classBytes, pos);
                final int attrLength = readU4(classBytes, pos + 2);
                if (isTarget && "Code".equals(utf8[attrNameIdx])) {
                    // Code attribute: max_stack (2), max_locals (2), code_length (4), then the bytecode
                    final int codeLength = readU4(classBytes, pos + 6 + 4);
                    final int codeStart = pos + 6 + 8;
                    // The k + 2 bound keeps the whole three-byte pattern inside the code array.
                    for (int k = codeStart; k + 2 < codeStart + codeLength; k += 1) {
                        if ((classBytes[k] & 0xFF) == 0x10 && classBytes[k + 1] == 8 && (classBytes[k + 2] & 0xFF) == 0xAC) {
                            if (patched == null) {
                                // The copy is made on the first match only, so classBytes is never
                                // written and later matches reuse the copy.
                                patched = classBytes.clone();
                            }
                            // Only the operand changes, so code length and offsets stay valid; for
                            // example, newMax 16 turns 10 08 AC into 10 10 AC.
                            patched[k + 1] = (byte) newMax;
                        }
                    }
                }
                // Every attribute is stepped over, whether or not it was scanned, keeping pos
                // aligned with the next attribute or method.
                pos += 6 + attrLength;
            }
        }
        return patched;
    }
}
