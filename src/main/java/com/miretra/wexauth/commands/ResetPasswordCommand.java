/*
 * Resets a player's password by mail. The player gives an email address, which must map in the
 * database to their own UUID. A random 10-character password is generated and hashed on the main
 * thread, the mail is sent in an async task, and a follow-up task back on the main thread stores
 * the hash and reports the result. Both the email.password-reset config flag (default true) and
 * the EmailManager must be enabled.
 */
package com.miretra.wexauth.commands;

import com.miretra.wexauth.WexAuth;
import com.miretra.wexauth.managers.EmailManager;
import com.miretra.wexauth.utils.MessageUtil;

import java.security.SecureRandom;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class ResetPasswordCommand implements CommandExecutor {
    private final WexAuth plugin;

    public ResetPasswordCommand(WexAuth plugin) { this.plugin = plugin; }

    /**
     * Alphabet for generated passwords: lower-case and upper-case letters, digits and four
     * symbols, 66 characters in all.
     */
    private static final String CHARS = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789!@#$";
    private static final SecureRandom RANDOM = new SecureRandom();

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        MessageUtil msg = plugin.getMessageUtil();
        EmailManager emailManager = plugin.getEmailManager();

        if (!(sender instanceof Player player)) {
            sender.sendMessage(msg.color(msg.getLang("general.only-player")));
            return true;
        }

        if (!plugin.getConfig().getBoolean("email.password-reset", true)) {
            msg.sendRaw(player, "&cŞifre sıfırlama özelliği devre dışı."); return true;
        }
        if (!emailManager.isEnabled()) {
            msg.sendRaw(player, "&cE-posta özelliği devre dışı."); return true;
        }

        if (args.length < 1) { msg.send(player, "email.reset-usage"); return true; }

        String email = args[0];
        String uuid  = plugin.getDatabaseManager().getUUIDByEmail(email);
        // An unknown address and an address that belongs to another account both produce the same
        // not-found message.
        if (uuid == null || !uuid.equals(player.getUniqueId().toString())) {
            msg.send(player, "email.reset-not-found"); return true;
        }

        // Rastgele yeni şifre üret
        String newPassword = generatePassword(10);
        String hashed      = plugin.getAuthManager().hashPassword(newPassword);

        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            boolean sent = emailManager.sendPasswordResetEmail(email, player.getName(), newPassword);
            // runTask brings the database write and the message back onto the main server thread.
            Bukkit.getScheduler().runTask(plugin, () -> {
                // The new password is stored only once the mail carrying it went out.
                if (sent) plugin.getDatabaseManager().updatePassword(uuid, hashed);
                if (sent) msg.send(player, "email.reset-sent", "{email}", email);
                else      msg.send(player, "email.smtp-error");
            });
        });
        return true;
    }

    /**
     * Builds a string of the given length, drawing each character independently and uniformly from
     * CHARS with SecureRandom; a length of 0 gives an empty string.
     */
    private String generatePassword(int length) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < length; i++)
            sb.append(CHARS.charAt(RANDOM.nextInt(CHARS.length())));
        return sb.toString();
    }
}
