package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;

/** Stand-in for the game's player in the world, who has an account profile. */
public class LocalPlayer {
    private final GameProfile profile = new GameProfile();

    public GameProfile getGameProfile() {
        return profile;
    }
}
