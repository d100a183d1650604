/*
 * On quit, removePlayer clears the login flag, the boss bar, the timeout task and the action bar
 * task, so a rejoin starts logged out. Failed-attempt counts and cooldowns are left in place, so
 * they carry over to a rejoin.
 */
package com.miretra.wexauth.listeners;

import com.miretra.wexauth.WexAuth;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;

public class PlayerQuitListener implements Listener {

    private final WexAuth plugin;

    public PlayerQuitListener(WexAuth plugin) {
        this.plugin = plugin;
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onPlayerQuit(PlayerQuitEvent event) {
        plugin.getAuthManager().removePlayer(event.getPlayer().getUniqueId());
    }
}
