/*
 * Handles registration with a password and its confirmation. It refuses non-players, players
 * already logged in or registered, names on the configured blocked list, and IPs that already hold
 * the configured maximum of accounts. It then checks that the two passwords match and pass
 * AuthManager's strength rule. The hash is stored with the name and IP, the player is logged in
 * and given a session, and a welcome mail is sent asynchronously when email is enabled and an
 * address is on record.
 */
package com.miretra.wexauth.commands;

import com.miretra.wexauth.WexAuth;
import com.miretra.wexauth.managers.AuthManager;
import com.miretra.wexauth.managers.EmailManager;
import com.miretra.wexauth.utils.MessageUtil;

import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class RegisterCommand implements CommandExecutor {
    private final WexAuth plugin;
    public RegisterCommand(WexAuth plugin) { this.plugin = plugin; }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        MessageUtil msg = plugin.getMessageUtil();
        AuthManager auth = plugin.getAuthManager();

        if (!(sender instanceof Player player)) {
            sender.sendMessage(msg.color("&c" + msg.getLang("general.only-player")));
            return true;
        }

        if (auth.isLoggedIn(player.getUniqueId())) {
            msg.send(player, "register.already-registered");
            return true;
        }

        // The argument count is checked before the database lookup, so a short command never
        // queries the registration state.
        if (args.length < 2) { msg.send(player, "register.usage"); return true; }

        if (plugin.getDatabaseManager().isRegistered(player.getUniqueId().toString())) {
            msg.send(player, "register.already-registered"); return true;
        }

        // Engelli isim kontrolü
        List<String> blockedNames = plugin.getConfig().getStringList("whitelist.blocked-names");
        // The name match ignores case, so a blocked "Admin" also blocks "admin".
        if (blockedNames.stream().anyMatch(n -> n.equalsIgnoreCase(player.getName()))) {
            msg.send(player, "register.blocked-name");
            return true;
        }

        // IP başına max hesap kontrolü
        int maxAccounts = plugin.getConfig().getInt("general.max-accounts-per-ip", 3);
        if (maxAccounts > 0 && player.getAddress() != null) {
            String ip = player.getAddress().getAddress().getHostAddress();
            int count = plugin.getDatabaseManager().countAccountsByIP(ip);
            if (count >= maxAccounts) {
                msg.send(player, "register.max-accounts-ip");
                return true;
            }
        }

        String password = args[0];
        String confirm  = args[1];

        if (!password.equals(confirm)) { msg.send(player, "register.password-mismatch"); return true; }

        String error = auth.validatePassword(password);
        if (error != null) { player.sendMessage(msg.color(msg.prefix() + error)); return true; }

        String hashed = auth.hashPassword(password);
        // With no address available, the account is stored with the text "unknown" as its IP.
        String ip = player.getAddress() != null ? player.getAddress().getAddress().getHostAddress() : "unknown";
        plugin.getDatabaseManager().registerPlayer(player.getUniqueId().toString(), player.getName(), hashed, ip);

        auth.setLoggedIn(player);
        plugin.getSessionManager().createSession(player);
        msg.send(player, "register.success", "{player}", player.getName());

        // Hoş geldiniz e-postası gönder
        EmailManager emailManager = plugin.getEmailManager();
        if (emailManager.isEnabled()) {
            // The address is read from the database right after registering, and a mail is queued
            // only when it is not null.
            String email = plugin.getDatabaseManager().getEmail(player.getUniqueId().toString());
            if (email != null) {
                // The mail is sent off the main thread, and the task uses only the email and name
                // captured here.
                Bukkit.getScheduler().runTaskAsynchronously(plugin,
                    () -> emailManager.sendWelcomeEmail(email, player.getName()));
            }
        }

        return true;
    }
}
