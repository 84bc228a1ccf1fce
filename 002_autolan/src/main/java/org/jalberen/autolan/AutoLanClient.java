package org.jalberen.autolan;

import net.minecraft.client.Minecraft;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.network.chat.Component;
import net.minecraft.server.commands.PublishCommand;
import net.minecraft.util.HttpUtil;
import net.minecraft.world.level.GameType;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Tek-oyuncu dünyayı, insan "Open to LAN" basar gibi LAN'e açar.
 *
 * <p>m_7386_(GameType, cheats, port) ile mevcut oyun modu ve hile ayarı
 * korunarak boş bir portta yayın başlatılır.
 */
public final class AutoLanClient {

    private static final Logger LOGGER = LoggerFactory.getLogger("JalbeRenAutoLan");
    private static final int DELAY_TICKS = 40;

    /**
     * Oyuncu dünyadayken sayılan tick'ler; bir kez publish edilince (ya da
     * dünya zaten açıksa) handled set edilir.
     */
    private int ticks;
    private boolean handled;

    /**
     * Oyuncu dünyaya girdikten DELAY_TICKS tick sonra, dünya henüz LAN'e
     * açık değilse publish eder.
     */
    @SubscribeEvent
    public void onClientTick(final TickEvent.ClientTickEvent event) {
        // Only the END phase counts; without this check both phases would increment ticks and
        // halve the delay.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        final Minecraft minecraft = Minecraft.m_91087_();
        final IntegratedServer server = minecraft.m_91092_();
        if (server != null && minecraft.f_91074_ != null) {
            if (handled) {
                return;
            }
            // Dünya zaten LAN'e açıksa tekrar açma
            if (server.m_6992_()) {
                handled = true;
                return;
            }
            ticks++;
            // At the client's 20 ticks per second, 40 ticks is about two seconds after the player
            // appears.
            if (ticks < DELAY_TICKS) {
                return;
            }
            // Set before publishing, so a failed or throwing attempt is not retried every tick
            // while in the same world.
            handled = true;
            publish(minecraft, server);
        } else {
            // Dünya yokken sayaç ve durum sıfırlanır
            ticks = 0;
            handled = false;
        }
    }

    private void publish(final Minecraft minecraft, final IntegratedServer server) {
        final int port = HttpUtil.m_13939_();
        final GameType gameMode = server.m_130008_();
        final boolean cheats = server.m_129910_().m_5468_();

        boolean ok = false;
        // Any Throwable is caught so it cannot escape the tick handler; ok then stays false and
        // the failure message is shown.
        try {
            ok = server.m_7386_(gameMode, cheats, port);
        } catch (Throwable t) {
            LOGGER.error("[JalbeRen] Open to LAN ochilmadi", t);
        }

        LOGGER.info("[JalbeRen] auto Open to LAN: ok={} port={} gameMode={} cheats={}",
                ok, port, gameMode, cheats);

        minecraft.f_91065_.m_93076_().m_93785_(ok
                ? PublishCommand.m_257556_(port)
                : Component.m_237115_("commands.publish.failed"));
        minecraft.m_91341_();
    }
}
