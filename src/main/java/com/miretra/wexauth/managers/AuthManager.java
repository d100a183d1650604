/*
 * Keeps in-memory authentication state per player UUID: who is logged in, failed password counts,
 * and lockout end times. It also holds the boss bar, action bar task and kick timeout shown to
 * unauthenticated players. The join code creates those three; setLoggedIn removes them, records
 * the login in the database, shows a success title and can teleport the player to a configured
 * spawn. removePlayer and clearCache release the per-player resources. Passwords are hashed with
 * BCrypt or unsalted SHA-256 depending on config, either stored format is verified, and new
 * passwords are checked against config length and character rules.
 */
package com.miretra.wexauth.managers;

import com.miretra.wexauth.WexAuth;
import org.mindrot.jbcrypt.BCrypt;
import com.miretra.wexauth.utils.MessageUtil;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.entity.Player;
import org.bukkit.potion.PotionEffectType;
import org.bukkit.scheduler.BukkitTask;

public class AuthManager {

    private final WexAuth plugin;
    private final Set<UUID> loggedIn = new HashSet<>();
    /**
     * Counts wrong passwords since the last successful login or the last expired lockout.
     */
    private final Map<UUID, Integer> failedAttempts = new HashMap<>();
    /**
     * Epoch milliseconds at which the player's lockout ends.
     */
    private final Map<UUID, Long> cooldowns = new HashMap<>();
    private final Map<UUID, BossBar> bossBars = new HashMap<>();
    private final Map<UUID, BukkitTask> timeoutTasks = new HashMap<>();
    private final Map<UUID, BukkitTask> actionbarTasks = new HashMap<>(); // ActionBar döngüsü

    public AuthManager(WexAuth plugin) {
        this.plugin = plugin;
    }

    public boolean isLoggedIn(UUID uuid) {
        return loggedIn.contains(uuid);
    }

    /**
     * Adding to loggedIn comes first, so a pending timeout or action bar tick sees the player as
     * logged in even before its task is cancelled.
     */
    public void setLoggedIn(Player player) {
        UUID uuid = player.getUniqueId();
        loggedIn.add(uuid);
        cancelTimeout(uuid);
        removeBossBar(uuid);
        removeActionBar(uuid);    // ActionBar döngüsünü durdur
        player.removePotionEffect(PotionEffectType.BLINDNESS);
        failedAttempts.remove(uuid);
        cooldowns.remove(uuid);
        // The database receives "unknown" when the player's address is null.
        plugin.getDatabaseManager().updateLastLogin(uuid.toString(),
                player.getAddress() != null ? player.getAddress().getAddress().getHostAddress() : "unknown");

        // Başarılı giriş title'ı
        MessageUtil msg = plugin.getMessageUtil();
        if (plugin.getConfig().getBoolean("title.enabled", true)) {
            String title = msg.getLang("title.login-success.title").replace("{player}", player.getName());
            String subtitle = msg.getLang("title.login-success.subtitle").replace("{player}", player.getName());
            int fi = plugin.getConfig().getInt("title.fade-in",  10);
            int st = plugin.getConfig().getInt("title.stay",     60);
            int fo = plugin.getConfig().getInt("title.fade-out", 10);
            player.sendTitle(msg.color(title), msg.color(subtitle), fi, st, fo);
        }

        // Girişten sonra spawn noktasına ışınla
        if (plugin.getConfig().getBoolean("spawn.teleport-to-spawn", true)) {
            String world = plugin.getConfig().getString("spawn.location.world", "");
            // An empty world name, which is the default, or a world that is not loaded turns the
            // teleport off.
            if (!world.isEmpty() && Bukkit.getWorld(world) != null) {
                double x = plugin.getConfig().getDouble("spawn.location.x", 0);
                double y = plugin.getConfig().getDouble("spawn.location.y", 64);
                double z = plugin.getConfig().getDouble("spawn.location.z", 0);
                float  yaw   = (float) plugin.getConfig().getDouble("spawn.location.yaw",   0);
                float  pitch = (float) plugin.getConfig().getDouble("spawn.location.pitch", 0);
                player.teleport(new Location(Bukkit.getWorld(world), x, y, z, yaw, pitch));
            }
        }
    }

    /**
     * Only clears the flag; it does not restart the bar, the timeout or the blindness.
     */
    public void setLoggedOut(UUID uuid) {
        loggedIn.remove(uuid);
    }

    // ─── Şifre Hashing ────────────────────────

    public String hashPassword(String password) {
        // Any value other than SHA256, compared case-insensitively, falls through to BCrypt.
        String algorithm = plugin.getConfig().getString("password.hash-algorithm", "BCRYPT");
        if (algorithm.equalsIgnoreCase("SHA256")) {
            return sha256(password);
        }
        // gensalt takes the log2 of the round count, so the default 10 means 2^10 rounds.
        int strength = plugin.getConfig().getInt("password.bcrypt-strength", 10);
        return BCrypt.hashpw(password, BCrypt.gensalt(strength));
    }

    public boolean verifyPassword(String password, String hashed) {
        // The choice follows the stored hash's prefix rather than the config, so changing
        // password.hash-algorithm keeps old hashes verifiable; any other string is compared as
        // lowercase hex SHA-256.
        if (hashed.startsWith("$2a$") || hashed.startsWith("$2b$")) {
            return BCrypt.checkpw(password, hashed);
        }
        return sha256(password).equals(hashed);
    }

    private String sha256(String input) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] bytes = md.digest(input.getBytes());
            StringBuilder sb = new StringBuilder();
            // Each of the 32 digest bytes becomes two lowercase hex digits, giving 64 characters;
            // %x on a negative byte prints its unsigned value, for example -1 as "ff".
            for (byte b : bytes) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException("SHA-256 desteklenmiyor", e);
        }
    }

    // ─── Şifre Doğrulama ──────────────────────

    public String validatePassword(String password) {
        MessageUtil msg = plugin.getMessageUtil();
        int min = plugin.getConfig().getInt("password.min-length", 6);
        int max = plugin.getConfig().getInt("password.max-length", 32);

        // With min 6, "abc" (length 3) returns the too-short message with {min} replaced by 6.
        if (password.length() < min)
            return msg.getLang("register.password-too-short").replace("{min}", String.valueOf(min));
        if (password.length() > max)
            return msg.getLang("register.password-too-long").replace("{max}", String.valueOf(max));
        // The require-* keys have no default here, so a missing key means false and the rule is
        // skipped.
        if (plugin.getConfig().getBoolean("password.require-uppercase") && !password.matches(".*[A-Z].*"))
            return msg.getLang("register.password-no-uppercase");
        if (plugin.getConfig().getBoolean("password.require-digit") && !password.matches(".*[0-9].*"))
            return msg.getLang("register.password-no-digit");
        if (plugin.getConfig().getBoolean("password.require-special") && !password.matches(".*[!@#$%^&*()_+\\-=\\[\\]{};':\"\\\\|,.<>/?].*"))
            return msg.getLang("register.password-no-special");
        return null;
    }

    // ─── Başarısız Giriş / Fail Ban ───────────

    public int getFailedAttempts(UUID uuid) {
        return failedAttempts.getOrDefault(uuid, 0);
    }

    /**
     * With max 5 and duration 300, the fifth failure sets a lockout ending 300000 ms from now, and
     * each later failure pushes that end forward. A max of 0 or less turns lockout off, but the
     * count still rises.
     */
    public void incrementFailedAttempts(UUID uuid) {
        int attempts = failedAttempts.getOrDefault(uuid, 0) + 1;
        failedAttempts.put(uuid, attempts);
        int max = plugin.getConfig().getInt("general.max-login-attempts", 5);
        if (max > 0 && attempts >= max) {
            long duration = plugin.getConfig().getLong("general.fail-ban-duration", 300) * 1000L;
            cooldowns.put(uuid, System.currentTimeMillis() + duration);
        }
    }

    /**
     * Expired lockouts are removed lazily here and the failure count is reset, so the next wrong
     * password counts as 1 again.
     */
    public boolean isOnCooldown(UUID uuid) {
        if (!cooldowns.containsKey(uuid)) return false;
        if (System.currentTimeMillis() >= cooldowns.get(uuid)) {
            cooldowns.remove(uuid);
            failedAttempts.remove(uuid);
            return false;
        }
        return true;
    }

    public long getCooldownRemaining(UUID uuid) {
        if (!cooldowns.containsKey(uuid)) return 0;
        // Integer division truncates, so 1999 ms remaining reports as 1 second.
        return (cooldowns.get(uuid) - System.currentTimeMillis()) / 1000;
    }

    // ─── Boss Bar ─────────────────────────────

    public void showBossBar(Player player, String text, boolean registered) {
        // Config'de kapalıysa gösterme
        if (!plugin.getConfig().getBoolean("bossbar.enabled", true)) return;

        // Removing any existing bar first keeps repeated calls from leaving an old bar attached to
        // the player.
        removeBossBar(player.getUniqueId());
        String colorName = plugin.getConfig().getString("bossbar.color", "PURPLE");
        String styleName = plugin.getConfig().getString("bossbar.style", "SOLID");
        BarColor color;
        // Names that do not match an enum constant fall back to PURPLE and SOLID.
        try { color = BarColor.valueOf(colorName); } catch (IllegalArgumentException e) { color = BarColor.PURPLE; }
        BarStyle style;
        try { style = BarStyle.valueOf(styleName); } catch (IllegalArgumentException e) { style = BarStyle.SOLID; }

        BossBar bar = Bukkit.createBossBar(plugin.getMessageUtil().color(text), color, style);
        bar.addPlayer(player);
        bossBars.put(player.getUniqueId(), bar);
    }

    public void removeBossBar(UUID uuid) {
        BossBar bar = bossBars.remove(uuid);
        if (bar != null) bar.removeAll();
    }

    // ─── ActionBar Döngüsü ────────────────────

    /**
     * Giriş yapmamış oyuncuya her 2 saniyede bir ActionBar mesajı gönderir.
     */
    public void startActionBarTask(Player player) {
        // Cancels any task already running, so each player has at most one action bar task.
        removeActionBar(player.getUniqueId()); // eski varsa durdur

        MessageUtil msg = plugin.getMessageUtil();
        // The text is fixed when the task starts; registering later does not change it, but
        // setLoggedIn cancels the task.
        boolean registered = plugin.getDatabaseManager().isRegistered(player.getUniqueId().toString());
        String message = registered
            ? msg.color(msg.prefix() + msg.getLang("actionbar.not-logged-in"))
            : msg.color(msg.prefix() + msg.getLang("actionbar.not-registered"));

        // Her 40 tick (2 saniye) mesaj gönder
        BukkitTask task = Bukkit.getScheduler().runTaskTimer(plugin, () -> {
            if (!player.isOnline() || isLoggedIn(player.getUniqueId())) return;
            player.spigot().sendMessage(
                ChatMessageType.ACTION_BAR,
                TextComponent.fromLegacyText(message)
            );
        }, 0L, 40L);
        actionbarTasks.put(player.getUniqueId(), task);
    }

    public void removeActionBar(UUID uuid) {
        BukkitTask task = actionbarTasks.remove(uuid);
        if (task != null) task.cancel();
    }

    // ─── Giriş Zaman Aşımı ────────────────────

    public void startTimeout(Player player) {
        cancelTimeout(player.getUniqueId());
        // The setting is in seconds; the default 60 becomes 1200 ticks, and 0 or less means no
        // kick timer.
        int timeout = plugin.getConfig().getInt("general.login-timeout", 60);
        if (timeout <= 0) return;
        BukkitTask task = Bukkit.getScheduler().runTaskLater(plugin, () -> {
            // Both conditions are checked when the task fires, so a player who logged in or left
            // in the meantime is not kicked.
            if (player.isOnline() && !isLoggedIn(player.getUniqueId())) {
                player.kickPlayer(plugin.getMessageUtil().color(plugin.getMessageUtil().getLang("general.timeout")));
            }
        }, timeout * 20L);
        timeoutTasks.put(player.getUniqueId(), task);
    }

    public void cancelTimeout(UUID uuid) {
        BukkitTask task = timeoutTasks.remove(uuid);
        if (task != null) task.cancel();
    }

    // ─── Cleanup ──────────────────────────────

    public void clearCache() {
        loggedIn.clear();
        failedAttempts.clear();
        cooldowns.clear();
        bossBars.values().forEach(BossBar::removeAll);
        bossBars.clear();
        timeoutTasks.values().forEach(BukkitTask::cancel);
        timeoutTasks.clear();
        actionbarTasks.values().forEach(BukkitTask::cancel);
        actionbarTasks.clear();
    }

    /**
     * Unlike clearCache, this keeps failedAttempts and cooldowns for the UUID.
     */
    public void removePlayer(UUID uuid) {
        loggedIn.remove(uuid);
        removeBossBar(uuid);
        cancelTimeout(uuid);
        removeActionBar(uuid);
    }
}
