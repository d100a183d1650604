/*
 * Keeps one JDBC connection to database.db in the plugin's data folder and wraps each query in a
 * small typed method. connect opens the connection and creates three tables when they are missing:
 * players keyed by uuid, email_codes with no key, and ip_bans keyed by ip. The account, email and
 * ban methods bind their parameters through prepare, then run through update or queryString. Those
 * two close the statement and turn an SQLException into a logged warning, so a failed read gives
 * null and a failed write does nothing visible. getPlayerInfo is the exception: it throws, and
 * hands back an open ResultSet.
 */
package com.miretra.wexauth.managers;

import com.miretra.wexauth.WexAuth;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Hesaplar, e-posta kodları ve IP banları; eklenti klasöründeki SQLite dosyasında.
 */
public class DatabaseManager {

    private final WexAuth plugin;
    /**
     * Stays null until connect succeeds, and stays null if opening the file failed.
     */
    private Connection connection;

    public DatabaseManager(WexAuth plugin) {
        this.plugin = plugin;
    }

    public void connect() {
        try {
            // SQLite creates database.db when it is missing, but not the folder it sits in.
            connection = DriverManager.getConnection("jdbc:sqlite:" + new File(plugin.getDataFolder(), "database.db"));
            try (Statement st = connection.createStatement()) {
                // IF NOT EXISTS leaves an existing table untouched, so a column added to this
                // statement never reaches a database file created earlier.
                st.executeUpdate("CREATE TABLE IF NOT EXISTS players (uuid TEXT PRIMARY KEY, name TEXT, password TEXT,"
                        + " ip_address TEXT, email TEXT, email_verified INTEGER DEFAULT 0, registered_at INTEGER,"
                        + " last_login INTEGER DEFAULT 0, login_attempts INTEGER DEFAULT 0)");
                // With no key, one uuid can hold several codes. getEmailCode returns the first
                // match for a uuid and type, and removeEmailCode deletes them all.
                st.executeUpdate("CREATE TABLE IF NOT EXISTS email_codes (uuid TEXT, code TEXT, type TEXT)");
                st.executeUpdate("CREATE TABLE IF NOT EXISTS ip_bans (ip TEXT PRIMARY KEY, reason TEXT, banned_by TEXT, banned_at INTEGER)");
            }
        } catch (SQLException e) {
            plugin.getLogger().severe("Veritabanı açılamadı: " + e.getMessage());
        }
    }

    public void close() {
        try {
            if (connection != null) connection.close();
        } catch (SQLException e) {
            plugin.getLogger().warning("Veritabanı kapatılamadı: " + e.getMessage());
        }
    }

    // ─── Hesaplar ─────────────────────────────

    public boolean isRegistered(String uuid) {
        return queryString("SELECT uuid FROM players WHERE uuid = ?", uuid) != null;
    }

    public void registerPlayer(String uuid, String name, String hash, String ip) {
        // Only these five columns are set. email stays null, while email_verified, last_login and
        // login_attempts take their default of 0. A second insert for the same uuid breaks the
        // primary key, and update only logs that.
        update("INSERT INTO players (uuid, name, password, ip_address, registered_at) VALUES (?, ?, ?, ?, ?)",
                uuid, name, hash, ip, System.currentTimeMillis());
    }

    public String getPassword(String uuid) {
        return queryString("SELECT password FROM players WHERE uuid = ?", uuid);
    }

    public void updatePassword(String uuid, String hash) {
        update("UPDATE players SET password = ? WHERE uuid = ?", hash, uuid);
    }

    public void updateLastLogin(String uuid, String ip) {
        // Also overwrites ip_address, so the stored IP is the one from the latest login rather
        // than from registration, and countAccountsByIP counts by this column.
        update("UPDATE players SET last_login = ?, ip_address = ? WHERE uuid = ?", System.currentTimeMillis(), ip, uuid);
    }

    public void incrementLoginAttempts(String uuid) {
        // The increment happens inside SQL, so no read-modify-write is needed; a uuid with no row
        // changes nothing.
        update("UPDATE players SET login_attempts = login_attempts + 1 WHERE uuid = ?", uuid);
    }

    public void resetLoginAttempts(String uuid) {
        update("UPDATE players SET login_attempts = 0 WHERE uuid = ?", uuid);
    }

    public int countAccountsByIP(String ip) {
        // COUNT(*) always returns one row, giving "0" when nothing matches. On a query error
        // queryString gives null, and parseInt then throws NumberFormatException to the caller.
        return Integer.parseInt(queryString("SELECT COUNT(*) FROM players WHERE ip_address = ?", ip));
    }

    public void unregisterPlayer(String uuid) {
        // Deletes only the players row; codes stored for the uuid remain in email_codes.
        update("DELETE FROM players WHERE uuid = ?", uuid);
    }

    /** registered_at, last_login, ip_address, email ve email_verified sütunlarıyla oyuncunun satırı. */
    public ResultSet getPlayerInfo(String uuid) throws SQLException {
        // The statement is not closed here because the ResultSet must outlive this method.
        // closeOnCompletion closes the statement once the caller closes the ResultSet, so the
        // caller must close it.
        PreparedStatement ps = prepare("SELECT * FROM players WHERE uuid = ?", uuid);
        ps.closeOnCompletion();
        return ps.executeQuery();
    }

    // ─── E-posta ──────────────────────────────

    public String getEmail(String uuid) {
        return queryString("SELECT email FROM players WHERE uuid = ?", uuid);
    }

    public String getUUIDByEmail(String email) {
        // If several rows share the email, the first row SQLite returns decides the result; no row
        // gives null.
        return queryString("SELECT uuid FROM players WHERE email = ?", email);
    }

    public String getEmailCode(String uuid, String type) {
        // Matches uuid and type exactly; no match or an error gives null.
        return queryString("SELECT code FROM email_codes WHERE uuid = ? AND type = ?", uuid, type);
    }

    public void removeEmailCode(String uuid) {
        // Removes every code of the uuid, whatever its type.
        update("DELETE FROM email_codes WHERE uuid = ?", uuid);
    }

    public void setEmailVerified(String uuid) {
        update("UPDATE players SET email_verified = 1 WHERE uuid = ?", uuid);
    }

    // ─── IP Ban ───────────────────────────────

    public void banIP(String ip, String reason, String bannedBy) {
        // INSERT OR REPLACE makes a second ban of the same ip overwrite reason, banned_by and
        // banned_at instead of failing on the key.
        update("INSERT OR REPLACE INTO ip_bans (ip, reason, banned_by, banned_at) VALUES (?, ?, ?, ?)",
                ip, reason, bannedBy, System.currentTimeMillis());
    }

    public void unbanIP(String ip) {
        update("DELETE FROM ip_bans WHERE ip = ?", ip);
    }

    public boolean isIPBanned(String ip) {
        return queryString("SELECT ip FROM ip_bans WHERE ip = ?", ip) != null;
    }

    // ─── Yardımcılar ──────────────────────────

    private PreparedStatement prepare(String sql, Object... params) throws SQLException {
        PreparedStatement ps = connection.prepareStatement(sql);
        // JDBC parameters count from 1, hence i + 1. setObject leaves the type to the driver, so
        // the long timestamps go in as integers and the strings as text.
        for (int i = 0; i < params.length; i++) ps.setObject(i + 1, params[i]);
        return ps;
    }

    private void update(String sql, Object... params) {
        // The statement closes even when executeUpdate throws. The error is only logged, so
        // callers cannot tell that a write failed.
        try (PreparedStatement ps = prepare(sql, params)) {
            ps.executeUpdate();
        } catch (SQLException e) {
            plugin.getLogger().warning("Veritabanı hatası: " + e.getMessage());
        }
    }

    /** İlk satırın ilk sütunu; satır yoksa ya da hata olursa null. */
    private String queryString(String sql, Object... params) {
        // The statement and result both close on return, so only the first column's text escapes.
        // For COUNT(*) that is the count as a string, for example "3".
        try (PreparedStatement ps = prepare(sql, params); ResultSet rs = ps.executeQuery()) {
            return rs.next() ? rs.getString(1) : null;
        } catch (SQLException e) {
            plugin.getLogger().warning("Veritabanı hatası: " + e.getMessage());
            return null;
        }
    }
}
