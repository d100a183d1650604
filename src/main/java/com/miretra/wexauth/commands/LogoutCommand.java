/*
 * Handles logout for a logged-in player. It clears the logged-in state and the session, then puts
 * the player back into the pre-login state: it starts the action-bar task, shows the not-logged-in
 * boss bar and starts the login timeout, and finally confirms with a message.
 */
package com.miretra.wexauth.commands;

import com.miretra.wexauth.WexAuth;
import com.miretra.wexauth.utils.MessageUtil;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class LogoutCommand implements CommandExecutor {
    private final WexAuth plugin;
    public LogoutCommand(WexAuth plugin) { this.plugin = plugin; }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        MessageUtil msg = plugin.getMessageUtil();
        if (!(sender instanceof Player player)) {
            sender.sendMessage(msg.color(msg.getLang("general.only-player")));
            return true;
        }
        if (!plugin.getAuthManager().isLoggedIn(player.getUniqueId())) {
            msg.send(player, "logout.not-logged-in");
            return true;
        }
        plugin.getAuthManager().setLoggedOut(player.getUniqueId());
        plugin.getSessionManager().removeSession(player); // Session'ı temizle
        // Logout'da timeout başlat
        plugin.getAuthManager().startActionBarTask(player);
        plugin.getAuthManager().showBossBar(player, msg.getLang("bossbar.not-logged-in"), true);
        plugin.getAuthManager().startTimeout(player);
        msg.send(player, "logout.success");
        return true;
    }
}
