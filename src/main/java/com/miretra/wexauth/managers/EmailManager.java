/*
 * Sends plain-text UTF-8 mail through the SMTP server set in config.yml, taking the subject and
 * body from lang.yml by key. The two public senders put {player} into the body, and the reset
 * sender also {password}. They then pass the subject key to send, which builds a new mail session
 * from the config on every call and reports success as a boolean. isEnabled only reads
 * email.enabled; send does not check it.
 */
package com.miretra.wexauth.managers;

import com.miretra.wexauth.WexAuth;

import jakarta.mail.Message;
import jakarta.mail.MessagingException;
import jakarta.mail.Session;
import jakarta.mail.Transport;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeMessage;

import java.util.Properties;

/**
 * config.yml'deki SMTP sunucusu üzerinden e-posta gönderir; konu ve metinler dil dosyasında.
 */
public class EmailManager {

    private final WexAuth plugin;

    public EmailManager(WexAuth plugin) {
        this.plugin = plugin;
    }

    public boolean isEnabled() {
        return plugin.getConfig().getBoolean("email.enabled", false);
    }

    public void sendWelcomeEmail(String email, String name) {
        // The boolean from send is dropped here, so a failed welcome mail shows only in the log.
        send(email, "email.welcome-subject", plugin.getMessageUtil().getLang("email.welcome-body").replace("{player}", name));
    }

    public boolean sendPasswordResetEmail(String email, String name, String password) {
        // The caller learns whether the mail left. aMailThatCannotBeSentKeepsTheOldPassword shows
        // that the old password stays valid when this returns false.
        return send(email, "email.reset-subject", plugin.getMessageUtil().getLang("email.reset-body")
                .replace("{player}", name).replace("{password}", password));
    }

    private boolean send(String to, String subjectKey, String body) {
        var config = plugin.getConfig();
        String user = config.getString("email.smtp.username", "");
        Properties props = new Properties();
        props.put("mail.smtp.host", config.getString("email.smtp.host", "localhost"));
        props.put("mail.smtp.port", String.valueOf(config.getInt("email.smtp.port", 25)));
        props.put("mail.smtp.starttls.enable", String.valueOf(config.getBoolean("email.smtp.tls", false)));
        // Authentication is switched on only when a username is set; an empty username connects
        // without a login.
        props.put("mail.smtp.auth", String.valueOf(!user.isEmpty()));
        // Both timeouts are in milliseconds, so an unreachable server holds the calling thread for
        // about 10 seconds at most per phase.
        props.put("mail.smtp.connectiontimeout", "10000");
        props.put("mail.smtp.timeout", "10000");
        try {
            MimeMessage message = new MimeMessage(Session.getInstance(props));
            message.setFrom(new InternetAddress(config.getString("email.smtp.from", "wexauth@localhost")));
            // parse accepts a comma-separated list. A malformed address throws AddressException, a
            // MessagingException, which is caught below.
            message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(to));
            message.setSubject(plugin.getMessageUtil().getLang(subjectKey), "UTF-8");
            message.setText(body, "UTF-8");
            // Passing null for an empty username matches mail.smtp.auth being false above.
            Transport.send(message, user.isEmpty() ? null : user, config.getString("email.smtp.password", ""));
            return true;
        } catch (MessagingException e) {
            plugin.getLogger().warning("E-posta gönderilemedi (" + to + "): " + e.getMessage());
            return false;
        }
    }
}
