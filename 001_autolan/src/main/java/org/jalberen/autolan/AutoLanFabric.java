/*
 * Fabric client entrypoint that starts the auto-LAN worker during client initialization.
 */
package org.jalberen.autolan;

import net.fabricmc.api.ClientModInitializer;

public final class AutoLanFabric implements ClientModInitializer {
    @Override
    public void onInitializeClient() {
        AutoLanCore.start();
    }
}
