/*
 * A Forge mod whose constructor registers one AutoLanClient on the game event bus, so the bus
 * calls its tick handlers.
 */
package org.jalberen.autolan;

import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.fml.common.Mod;

@Mod("autolan")
public final class AutoLanForge {
    public AutoLanForge() {
        MinecraftForge.EVENT_BUS.register(new AutoLanClient());
    }
}
