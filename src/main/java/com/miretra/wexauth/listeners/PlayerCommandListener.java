/*
 * Blocks chat commands from players who are not logged in, unless they hold the bypass permission,
 * the config allows every command, or the command's first word is in the fixed allow list. A
 * blocked command is cancelled and the player gets a prefixed, colored "no-command" message. Login
 * state is read from the plugin's AuthManager.
 */
package com.miretra.wexauth.listeners;

import com.miretra.wexauth.WexAuth;

import java.util.Set;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;

public class PlayerCommandListener implements Listener {

    private final WexAuth plugin;

    // İzin verilen komutlar (bunlar oyuncu giriş yapmadan da çalışabilir)
    private static final Set<String> ALLOWED_COMMANDS = Set.of(
        "/login", "/register", "/l", "/reg",
        "/giris", "/giriş", "/kayıt", "/kayit",
        "/verifyemail", "/emaildogrula", "/resetpassword", "/sifresifrela"
    );

    public PlayerCommandListener(WexAuth plugin) {
        this.plugin = plugin;
    }

    /**
     * HIGHEST runs after lower-priority listeners; with ignoreCancelled, a command another
     * listener already cancelled never reaches this check.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void onCommand(PlayerCommandPreprocessEvent event) {
        // Zaten giriş yapmışsa engel olma
        if (plugin.getAuthManager().isLoggedIn(event.getPlayer().getUniqueId())) return;

        // Bypass yetkisi
        if (event.getPlayer().hasPermission("wexauth.bypass")) return;

        // Tüm komutlara izin verildiyse engelleme
        if (plugin.getConfig().getBoolean("general.allow-commands", false)) return;

        // İzin verilen komut mu?
        String cmd = event.getMessage().toLowerCase().split(" ")[0];
        // Only the exact lowercased first token is matched, so "/LOGIN secret" becomes "/login"
        // and passes, but any alias not in the set is blocked.
        if (ALLOWED_COMMANDS.contains(cmd)) return;

        event.setCancelled(true);
        event.getPlayer().sendMessage(
            plugin.getMessageUtil().color(
                plugin.getMessageUtil().prefix() +
                plugin.getMessageUtil().getLang("general.no-command")
            )
        );
    }
}
