/*
 * Handles the password-change command for a logged-in player, who passes the old password, the new
 * one and a confirmation. The checks run in a fixed order, and each failure sends one language
 * message and stops: sender type, login state, argument count, the old password against the stored
 * hash, a new password equal to the old, a confirmation mismatch, then AuthManager's strength
 * rule. Only when every check passes is the new hash written to the database and the player's
 * session created again.
 */
package com.miretra.wexauth.commands;

import com.miretra.wexauth.WexAuth;
import com.miretra.wexauth.managers.AuthManager;
import com.miretra.wexauth.utils.MessageUtil;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class ChangePasswordCommand implements CommandExecutor {
    private final WexAuth plugin;
    public ChangePasswordCommand(WexAuth plugin) { this.plugin = plugin; }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        MessageUtil msg = plugin.getMessageUtil();
        AuthManager auth = plugin.getAuthManager();

        if (!(sender instanceof Player player)) {
            sender.sendMessage(msg.color(msg.getLang("general.only-player")));
            return true;
        }

        if (!auth.isLoggedIn(player.getUniqueId())) {
            msg.send(player, "changepassword.not-logged-in");
            return true;
        }

        // Fewer than three arguments stops here; any arguments after the third are ignored.
        if (args.length < 3) { msg.send(player, "changepassword.usage"); return true; }

        String oldPass      = args[0];
        String newPass      = args[1];
        String confirmPass  = args[2];

        // Eski şifreyi doğrula
        String storedHash = plugin.getDatabaseManager().getPassword(player.getUniqueId().toString());
        if (!auth.verifyPassword(oldPass, storedHash)) {
            msg.send(player, "changepassword.wrong-old-password");
            return true;
        }

        // Aynı şifre kontrolü
        if (auth.verifyPassword(newPass, storedHash)) {
            msg.send(player, "changepassword.same-password");
            return true;
        }

        // Yeni şifre tekrar kontrolü
        if (!newPass.equals(confirmPass)) {
            msg.send(player, "register.password-mismatch");
            return true;
        }

        // Şifre güvenlik kontrolü
        String error = auth.validatePassword(newPass);
        // validatePassword returns null for an acceptable password; any other value is ready
        // message text, sent after the prefix.
        if (error != null) { player.sendMessage(msg.color(msg.prefix() + error)); return true; }

        // Şifreyi güncelle
        String hashed = auth.hashPassword(newPass);
        plugin.getDatabaseManager().updatePassword(player.getUniqueId().toString(), hashed);

        // Session KORUNUYOR — yeniden oluştur
        plugin.getSessionManager().createSession(player);

        msg.send(player, "changepassword.success");
        return true;
    }
}
