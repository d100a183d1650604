/*
 * Rejects banned IP addresses at connect time. On join, it either marks the player logged in or
 * sets up the unauthenticated state: blindness, a boss bar, a title, a repeating action bar and a
 * kick timeout. A player is marked logged in if they hold the bypass permission, or if they are
 * registered and have a valid session. The registered flag from the database picks between the
 * "not logged in" and "not registered" texts. AuthManager.setLoggedIn later removes the bar, the
 * action bar task, the timeout and the blindness.
 */
package com.miretra.wexauth.listeners;

import com.miretra.wexauth.WexAuth;
import com.miretra.wexauth.managers.AuthManager;
import com.miretra.wexauth.utils.MessageUtil;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerLoginEvent;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

public class PlayerJoinListener implements Listener {

    private final WexAuth plugin;

    public PlayerJoinListener(WexAuth plugin) {
        this.plugin = plugin;
    }

    @EventHandler(priority = EventPriority.HIGH)
    public void onPlayerLogin(PlayerLoginEvent event) {
        // At login time the player has not joined yet, so the address comes from the event rather
        // than from the player.
        String ip = event.getAddress().getHostAddress();
        // IP ban checking is on when the key is missing.
        if (plugin.getConfig().getBoolean("security.ip-ban-enabled", true)) {
            if (plugin.getDatabaseManager().isIPBanned(ip)) {
                event.disallow(PlayerLoginEvent.Result.KICK_BANNED,
                    plugin.getMessageUtil().color(plugin.getMessageUtil().getLang("login.ip-banned")));
            }
        }
    }

    @EventHandler(priority = EventPriority.HIGH)
    public void onPlayerJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        MessageUtil msg = plugin.getMessageUtil();
        AuthManager auth = plugin.getAuthManager();

        // Bypass yetkisi
        if (player.hasPermission("wexauth.bypass")) {
            auth.setLoggedIn(player);
            return;
        }

        // The database is asked once here; startActionBarTask asks again on its own.
        boolean registered = plugin.getDatabaseManager().isRegistered(player.getUniqueId().toString());
        String ip = player.getAddress() != null
                ? player.getAddress().getAddress().getHostAddress() : null;

        // Session kontrolü — otomatik giriş
        if (registered && ip != null
                && plugin.getSessionManager().hasValidSession(player)) {
            auth.setLoggedIn(player);
            msg.send(player, "login.session-restored", "{player}", player.getName());
            return;
        }

        // Blindness efekti
        if (plugin.getConfig().getBoolean("general.blindness-effect", true)) {
            // A duration of Integer.MAX_VALUE ticks keeps the blindness until setLoggedIn removes
            // it; amplifier 1 with no ambient flag and no particles.
            player.addPotionEffect(new PotionEffect(
                PotionEffectType.BLINDNESS, Integer.MAX_VALUE, 1, false, false));
        }

        // Boss bar
        String bossBarText = registered
            ? msg.getLang("bossbar.not-logged-in")
            : msg.getLang("bossbar.not-registered");
        // showBossBar returns without a bar when bossbar.enabled is false.
        auth.showBossBar(player, bossBarText, registered);

        // Title
        if (plugin.getConfig().getBoolean("title.enabled", true)) {
            String titleKey = registered ? "title.not-logged-in" : "title.not-registered";
            String title    = msg.color(msg.getLang(titleKey + ".title"));
            String subtitle = msg.color(msg.getLang(titleKey + ".subtitle"));
            // Values are in ticks; the defaults 10/60/10 give half a second of fade in, three
            // seconds on screen and half a second of fade out.
            int fi = plugin.getConfig().getInt("title.fade-in",  10);
            int st = plugin.getConfig().getInt("title.stay",     60);
            int fo = plugin.getConfig().getInt("title.fade-out", 10);
            player.sendTitle(title, subtitle, fi, st, fo);
        }

        // ActionBar döngüsü
        auth.startActionBarTask(player);

        // Giriş zaman aşımı başlat
        auth.startTimeout(player);
    }
}
