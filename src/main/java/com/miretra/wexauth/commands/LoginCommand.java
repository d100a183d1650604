/*
 * Handles the login command. It rejects non-players, players already logged in, unregistered
 * players and players on cooldown, then checks the given password against the stored hash. On a
 * match it marks the player logged in, creates a session and resets the database attempt counter.
 * On a miss it raises both the in-memory and the database failure counts and reports either the
 * attempts left or the cooldown.
 */
package com.miretra.wexauth.commands;

import com.miretra.wexauth.WexAuth;
import com.miretra.wexauth.managers.AuthManager;
import com.miretra.wexauth.utils.MessageUtil;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class LoginCommand implements CommandExecutor {
    private final WexAuth plugin;
    public LoginCommand(WexAuth plugin) { this.plugin = plugin; }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        MessageUtil msg = plugin.getMessageUtil();
        AuthManager auth = plugin.getAuthManager();

        if (!(sender instanceof Player player)) {
            sender.sendMessage(msg.color(msg.getLang("general.only-player")));
            return true;
        }

        if (auth.isLoggedIn(player.getUniqueId())) {
            msg.send(player, "login.already-logged-in");
            return true;
        }

        if (!plugin.getDatabaseManager().isRegistered(player.getUniqueId().toString())) {
            msg.send(player, "login.not-registered");
            return true;
        }

        // The cooldown check comes before the argument check, so a player on cooldown gets the
        // cooldown message even when no password was given.
        if (auth.isOnCooldown(player.getUniqueId())) {
            long remaining = auth.getCooldownRemaining(player.getUniqueId());
            msg.send(player, "login.too-many-attempts", "{seconds}", String.valueOf(remaining));
            return true;
        }

        if (args.length < 1) { msg.send(player, "login.usage"); return true; }

        String storedHash = plugin.getDatabaseManager().getPassword(player.getUniqueId().toString());
        // A null stored hash counts as a wrong password and never reaches verifyPassword.
        if (storedHash != null && auth.verifyPassword(args[0], storedHash)) {
            auth.setLoggedIn(player);
            plugin.getSessionManager().createSession(player); // Session oluştur
            plugin.getDatabaseManager().resetLoginAttempts(player.getUniqueId().toString());
            msg.send(player, "login.success", "{player}", player.getName());
        } else {
            auth.incrementFailedAttempts(player.getUniqueId());
            plugin.getDatabaseManager().incrementLoginAttempts(player.getUniqueId().toString());

            // A maximum of 0 or less turns the limit off, and the message then shows "∞". Example:
            // with max 5 and 3 failures, remaining is 2; at 5 failures remaining is 0, so the
            // cooldown message is sent instead.
            int max       = plugin.getConfig().getInt("general.max-login-attempts", 5);
            int failed    = auth.getFailedAttempts(player.getUniqueId());
            int remaining = max - failed;

            if (max > 0 && remaining <= 0) {
                long cooldown = auth.getCooldownRemaining(player.getUniqueId());
                msg.send(player, "login.too-many-attempts", "{seconds}", String.valueOf(cooldown));
            } else {
                String attemptsStr = max > 0 ? String.valueOf(Math.max(0, remaining)) : "∞";
                msg.send(player, "login.wrong-password", "{attempts}", attemptsStr);
            }
        }
        return true;
    }
}
