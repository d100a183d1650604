/*
 * Completes email verification for a logged-in player. The code given as the first argument is
 * compared, ignoring case, with the stored VERIFY code for the player's UUID. On a match the email
 * is marked verified and the stored code is removed.
 */
package com.miretra.wexauth.commands;

import com.miretra.wexauth.WexAuth;
import com.miretra.wexauth.utils.MessageUtil;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class VerifyEmailCommand implements CommandExecutor {
    private final WexAuth plugin;
    public VerifyEmailCommand(WexAuth plugin) { this.plugin = plugin; }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        MessageUtil msg = plugin.getMessageUtil();
        if (!(sender instanceof Player player)) {
            sender.sendMessage(msg.color(msg.getLang("general.only-player")));
            return true;
        }
        if (!plugin.getAuthManager().isLoggedIn(player.getUniqueId())) {
            msg.send(player, "general.not-logged-in"); return true;
        }
        if (args.length < 1) { msg.send(player, "email.verify-usage"); return true; }

        String uuid       = player.getUniqueId().toString();
        String storedCode = plugin.getDatabaseManager().getEmailCode(uuid, "VERIFY");

        // A null code means none was requested for this player, which is reported separately from
        // a wrong code.
        if (storedCode == null) { msg.send(player, "email.verify-not-requested"); return true; }
        if (!storedCode.equalsIgnoreCase(args[0])) { msg.send(player, "email.verify-wrong-code"); return true; }

        plugin.getDatabaseManager().setEmailVerified(uuid);
        plugin.getDatabaseManager().removeEmailCode(uuid);
        msg.send(player, "email.verify-success");
        return true;
    }
}
