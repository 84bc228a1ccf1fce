package com.mojang.authlib;

/** Stand-in for the player's account profile; the Fabric part only looks for its type. */
public final class GameProfile {
}
