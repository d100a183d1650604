/*
 * Holds sessions in memory only, keyed by player UUID, each with the IP it was made from and its
 * expiry time. Sessions therefore survive a quit and rejoin but not a restart. hasValidSession
 * accepts one only while session.enabled is on, the time has not passed and the player's current
 * IP equals the stored one.
 */
package com.miretra.wexauth.managers;

import com.miretra.wexauth.WexAuth;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.entity.Player;

/**
 * Oyuncunun UUID'sine ve oturumu açtığı IP'ye bağlı oturumlar. Çıkışta (quit) korunur, /logout siler.
 */
public class SessionManager {

    private record Session(String ip, long expiresAt) { }

    private final WexAuth plugin;
    private final Map<UUID, Session> sessions = new HashMap<>();

    public SessionManager(WexAuth plugin) {
        this.plugin = plugin;
    }

    public void createSession(Player player) {
        if (!plugin.getConfig().getBoolean("session.enabled", true) || player.getAddress() == null) return;
        // session.duration is in seconds. The default 300 becomes 300000 ms, so a session made at
        // time t is valid until t + 300000.
        long duration = plugin.getConfig().getLong("session.duration", 300) * 1000L;
        sessions.put(player.getUniqueId(), new Session(ipOf(player), System.currentTimeMillis() + duration));
    }

    public void removeSession(Player player) {
        sessions.remove(player.getUniqueId());
    }

    public boolean hasValidSession(Player player) {
        Session session = sessions.get(player.getUniqueId());
        return plugin.getConfig().getBoolean("session.enabled", true) && session != null
                && System.currentTimeMillis() < session.expiresAt()
                && player.getAddress() != null && session.ip().equals(ipOf(player));
    }

    private String ipOf(Player player) {
        return player.getAddress().getAddress().getHostAddress();
    }
}
