/*
 * Dispatches the admin command for senders with the wexauth.admin permission. The first argument,
 * lowercased, selects a subcommand and the remaining arguments are its parameters. The subcommands
 * reload the plugin, force a player's login, unregister a player, set a new password, show stored
 * account details, and ban or unban an IP. Subcommands that target a player look up only players
 * currently online by name, and an unknown or missing subcommand prints the usage text.
 */
package com.miretra.wexauth.commands;

import com.miretra.wexauth.WexAuth;
import com.miretra.wexauth.utils.MessageUtil;

import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class WexAuthCommand implements CommandExecutor {
    private final WexAuth plugin;
    public WexAuthCommand(WexAuth plugin) { this.plugin = plugin; }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        MessageUtil msg = plugin.getMessageUtil();
        if (!sender.hasPermission("wexauth.admin")) {
            msg.send((Player) sender, "admin.no-permission"); return true;
        }
        if (args.length == 0) { sender.sendMessage(msg.color(msg.getLang("admin.usage"))); return true; }

        // Lowercasing makes subcommand names case-insensitive; for example, "Reload" and "RELOAD"
        // both reach the reload branch.
        switch (args[0].toLowerCase()) {
            case "reload" -> { plugin.reload(); sender.sendMessage(msg.color(msg.prefix() + msg.getLang("admin.reload-success"))); }

            case "forcelogin" -> {
                if (args.length < 2) { sender.sendMessage("Kullanım: /wa forcelogin <oyuncu>"); return true; }
                Player target = Bukkit.getPlayer(args[1]);
                if (target == null) { sender.sendMessage(msg.color(msg.prefix() + msg.getLang("admin.player-not-found").replace("{player}", args[1]))); return true; }
                // Only AuthManager's logged-in state is set; unlike the login command, no session
                // is created and no password is checked.
                plugin.getAuthManager().setLoggedIn(target);
                sender.sendMessage(msg.color(msg.prefix() + msg.getLang("admin.force-login-success").replace("{player}", target.getName())));
            }

            case "unregister" -> {
                if (args.length < 2) { sender.sendMessage("Kullanım: /wa unregister <oyuncu>"); return true; }
                Player target = Bukkit.getPlayer(args[1]);
                // uuid is null exactly when no online player has that name, so an offline player
                // cannot be unregistered here.
                String uuid = target != null ? target.getUniqueId().toString() : null;
                if (uuid == null) { sender.sendMessage(msg.color(msg.prefix() + msg.getLang("admin.player-not-found").replace("{player}", args[1]))); return true; }
                plugin.getDatabaseManager().unregisterPlayer(uuid);
                // After the database row is removed, the player's in-memory logged-in state is
                // cleared as well.
                if (target.isOnline()) plugin.getAuthManager().setLoggedOut(target.getUniqueId());
                sender.sendMessage(msg.color(msg.prefix() + msg.getLang("admin.unregister-success").replace("{player}", args[1])));
            }

            case "resetpass" -> {
                if (args.length < 3) { sender.sendMessage("Kullanım: /wa resetpass <oyuncu> <yeni_şifre>"); return true; }
                Player target = Bukkit.getPlayer(args[1]);
                if (target == null) { sender.sendMessage("Oyuncu bulunamadı!"); return true; }
                // The new password is hashed without going through validatePassword, so the
                // strength rule does not apply to passwords set here.
                String hashed = plugin.getAuthManager().hashPassword(args[2]);
                plugin.getDatabaseManager().updatePassword(target.getUniqueId().toString(), hashed);
                sender.sendMessage(msg.color(msg.prefix() + msg.getLang("admin.reset-pass-success").replace("{player}", target.getName())));
            }

            case "info" -> {
                if (args.length < 2) { sender.sendMessage("Kullanım: /wa info <oyuncu>"); return true; }
                Player target = Bukkit.getPlayer(args[1]);
                if (target == null) { sender.sendMessage("Oyuncu bulunamadı!"); return true; }
                // try-with-resources closes the ResultSet when the branch ends; any failure while
                // reading it, including a missing column, ends in one generic error message.
                try (ResultSet rs = plugin.getDatabaseManager().getPlayerInfo(target.getUniqueId().toString())) {
                    if (rs.next()) {
                        // Timestamps are read as epoch milliseconds and shown as day.month.year
                        // hour:minute in the default time zone.
                        SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm");
                        String regTime  = sdf.format(new Date(rs.getLong("registered_at")));
                        long lastLogin  = rs.getLong("last_login");
                        // A last_login of 0 means the player has never logged in, and it is shown
                        // as "Hiç" rather than as a 1970 date.
                        String lastLoginStr = lastLogin == 0 ? "Hiç" : sdf.format(new Date(lastLogin));
                        String email    = rs.getString("email");
                        boolean emailVerified = rs.getBoolean("email_verified");
                        boolean session = plugin.getAuthManager().isLoggedIn(target.getUniqueId());

                        // Each placeholder in the language template is filled by plain text
                        // replacement. A missing IP or email falls back to a fixed word, and the
                        // verified and session flags become green or red words through § colour
                        // codes.
                        String msgStr = msg.getLang("admin.player-info")
                            .replace("{player}", target.getName())
                            .replace("{registered}", regTime)
                            .replace("{last-login}", lastLoginStr)
                            .replace("{last-ip}", rs.getString("ip_address") != null ? rs.getString("ip_address") : "Bilinmiyor")
                            .replace("{email}", email != null ? email : "Yok")
                            .replace("{email-verified}", emailVerified ? "§aEvet" : "§cHayır")
                            .replace("{session}", session ? "§aAktif" : "§cPasif");
                        sender.sendMessage(msg.color(msgStr));
                    } else {
                        sender.sendMessage("Oyuncu kayıtlı değil!");
                    }
                } catch (Exception e) { sender.sendMessage("§cBilgi alınırken hata oluştu!"); }
            }

            case "ipban" -> {
                if (args.length < 2) { sender.sendMessage("Kullanım: /wa ipban <IP>"); return true; }
                // The ban is recorded with a fixed reason text and the sender's name as the one
                // who issued it.
                plugin.getDatabaseManager().banIP(args[1], "Yönetici tarafından banlandı", sender.getName());
                sender.sendMessage(msg.color(msg.prefix() + msg.getLang("admin.ip-banned").replace("{ip}", args[1])));
            }

            case "ipunban" -> {
                if (args.length < 2) { sender.sendMessage("Kullanım: /wa ipunban <IP>"); return true; }
                plugin.getDatabaseManager().unbanIP(args[1]);
                sender.sendMessage(msg.color(msg.prefix() + msg.getLang("admin.ip-unbanned").replace("{ip}", args[1])));
            }

            default -> sender.sendMessage(msg.color(msg.getLang("admin.usage")));
        }
        return true;
    }
}
