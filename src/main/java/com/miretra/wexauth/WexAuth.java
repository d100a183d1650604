/*
 * Plugin entry point. onEnable writes the default config, builds the message helper, opens the
 * SQLite database, then creates the auth, session and email managers. It then binds each command
 * name to its executor and registers the join, quit and command listeners. Every command and
 * listener receives this plugin and reaches the managers through the getters below, so those
 * getters return null until onEnable has set the fields. onDisable clears the auth cache before
 * closing the database. reload rereads config.yml and lang.yml without rebuilding any manager.
 */
package com.miretra.wexauth;

import com.miretra.wexauth.commands.ChangePasswordCommand;
import com.miretra.wexauth.commands.LoginCommand;
import com.miretra.wexauth.commands.LogoutCommand;
import com.miretra.wexauth.commands.RegisterCommand;
import com.miretra.wexauth.commands.ResetPasswordCommand;
import com.miretra.wexauth.commands.VerifyEmailCommand;
import com.miretra.wexauth.commands.WexAuthCommand;
import com.miretra.wexauth.listeners.PlayerCommandListener;
import com.miretra.wexauth.listeners.PlayerJoinListener;
import com.miretra.wexauth.listeners.PlayerQuitListener;
import com.miretra.wexauth.managers.AuthManager;
import com.miretra.wexauth.managers.DatabaseManager;
import com.miretra.wexauth.managers.EmailManager;
import com.miretra.wexauth.managers.SessionManager;
import com.miretra.wexauth.utils.MessageUtil;

import org.bukkit.Bukkit;
import org.bukkit.plugin.java.JavaPlugin;

public class WexAuth extends JavaPlugin {

    private MessageUtil messageUtil;
    private DatabaseManager databaseManager;
    private AuthManager authManager;
    private SessionManager sessionManager;
    private EmailManager emailManager;

    @Override
    public void onEnable() {
        // Writes config.yml only when the data folder has none, so edits made there survive
        // restarts. It also creates the data folder that DatabaseManager.connect puts database.db
        // in, which is why it runs before connect.
        saveDefaultConfig();
        messageUtil     = new MessageUtil(this);
        databaseManager = new DatabaseManager(this);
        // connect logs an SQLException instead of throwing it, so enabling carries on to the
        // commands and listeners either way.
        databaseManager.connect();
        authManager     = new AuthManager(this);
        sessionManager  = new SessionManager(this);
        emailManager    = new EmailManager(this);

        // getCommand returns null for a name not declared in plugin.yml, so each name bound here
        // must be listed there.
        getCommand("login").setExecutor(new LoginCommand(this));
        getCommand("register").setExecutor(new RegisterCommand(this));
        getCommand("logout").setExecutor(new LogoutCommand(this));
        getCommand("changepassword").setExecutor(new ChangePasswordCommand(this));
        getCommand("resetpassword").setExecutor(new ResetPasswordCommand(this));
        getCommand("verifyemail").setExecutor(new VerifyEmailCommand(this));
        getCommand("wexauth").setExecutor(new WexAuthCommand(this));

        Bukkit.getPluginManager().registerEvents(new PlayerJoinListener(this), this);
        Bukkit.getPluginManager().registerEvents(new PlayerQuitListener(this), this);
        Bukkit.getPluginManager().registerEvents(new PlayerCommandListener(this), this);
        getLogger().info("WexAuth etkinleştirildi.");
    }

    @Override
    public void onDisable() {
        // A field stays null if onEnable stopped before creating it, so each call is guarded.
        if (authManager != null) authManager.clearCache();
        if (databaseManager != null) databaseManager.close();
    }

    /** Config ve dil dosyasını yeniden okur. */
    public void reload() {
        // SessionManager and EmailManager call getConfig on every use, so they see the reread
        // values without being rebuilt.
        reloadConfig();
        messageUtil.reload();
    }

    public MessageUtil getMessageUtil()         { return messageUtil; }
    public AuthManager getAuthManager()         { return authManager; }
    public DatabaseManager getDatabaseManager() { return databaseManager; }
    public SessionManager getSessionManager()   { return sessionManager; }
    public EmailManager getEmailManager()       { return emailManager; }
}
