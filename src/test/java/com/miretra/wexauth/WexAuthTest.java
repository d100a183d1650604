/*
 * End-to-end tests that load the compiled plugin from target/classes into a StandInServer on its
 * own thread. They feed it typed lines and assert on the text it prints for players and the
 * console. Each test gets a fresh temporary root, with config.yml copied from src/main/resources
 * after text replacements. Output is only polled, so await waits about ten seconds for an expected
 * line, and out.reset between steps keeps later checks from matching earlier output. sql opens the
 * same SQLite file directly to seed or inspect rows.
 */
package com.miretra.wexauth;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.ServerSetupTest;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.StandInServer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.junit.jupiter.api.io.TempDir;

/** Drives the plugin from target/classes through the stand-in server, as typed lines, and reads what each was shown. */
class WexAuthTest {
    /**
     * Registered statically so JUnit runs this SMTP server for the tests. ServerSetupTest.SMTP
     * fixes its port, which the mail tests write into config.yml.
     */
    @RegisterExtension
    static GreenMailExtension mail = new GreenMailExtension(ServerSetupTest.SMTP);

    /**
     * Root for one test's server; the plugin's folder becomes plugins/WexAuth under it, named
     * after plugin.yml.
     */
    @TempDir
    Path dir;

    /**
     * Collects every printed line, player and console alike. The autoflushing PrintStream makes
     * each line visible to await at once.
     */
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private StandInServer server;
    private Thread thread;

    /** Starts the server; each pair of edits replaces a text of config.yml in the data folder. */
    private void start(String... edits) throws Exception {
        // When a test restarts the server, the config already in the data folder is reused, so
        // earlier edits and the database carry over; otherwise the bundled default is the base.
        Path config = dir.resolve("plugins/WexAuth/config.yml");
        edit(Files.exists(config) ? config : Path.of("src/main/resources/config.yml"), config, edits);
        // target/classes must hold a current build, since the plugin and its plugin.yml are loaded
        // from there.
        server = new StandInServer(dir.toFile(), new PrintStream(out, true, UTF_8), List.of(new File("target/classes")));
        // run blocks until stop, so it gets its own thread while the test types into its queue.
        thread = new Thread(server::run);
        thread.start();
    }

    private static void edit(Path from, Path to, String... edits) throws Exception {
        String text = Files.readString(from);
        // Edits come in pairs, old text then new, and each String.replace changes every
        // occurrence. For example, the pair "min-length: 6" and "min-length: 9" rewrites that
        // setting. A text that is absent leaves the file as it was, with no error.
        for (int i = 0; i < edits.length; i += 2) text = text.replace(edits[i], edits[i + 1]);
        Files.createDirectories(to.getParent());
        Files.writeString(to, text);
    }

    @AfterEach
    void stop() throws InterruptedException {
        // stop is queued behind everything typed earlier, so those lines run first. join waits for
        // onDisable, which closes the database before a later start.
        server.type("stop");
        thread.join();
    }

    private void type(String... lines) {
        for (String line : lines) server.type(line);
    }

    /** Waits until the output holds the text, and returns the output. */
    private String await(String text) throws InterruptedException {
        // Polls every 50 ms up to 200 times, about ten seconds, then asserts so that a missing
        // line fails with the whole output in the message.
        for (int i = 0; i < 200 && !out.toString(UTF_8).contains(text); i++) Thread.sleep(50);
        String shown = out.toString(UTF_8);
        assertTrue(shown.contains(text), () -> "'" + text + "' not shown in:\n" + shown);
        return shown;
    }

    private void registerAli() throws InterruptedException {
        type("join Ali", "as Ali /register Sifre123 Sifre123");
        await("[Ali] [WexAuth] Kayıt başarılı, hoş geldin Ali!");
        // Cleared so the checks that follow only see output produced after registering.
        out.reset();
    }

    /** Runs SQL on the plugin's database; gives the first column of the first row of a query. */
    private String sql(String sql, String... params) throws Exception {
        // A separate connection to the file the plugin holds open; SQLite allows several
        // connections to one file.
        try (Connection db = DriverManager.getConnection("jdbc:sqlite:" + dir.resolve("plugins/WexAuth/database.db"));
             PreparedStatement ps = db.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) ps.setString(i + 1, params[i]);
            // execute returns false for an update, so updates give null.
            if (!ps.execute()) return null;
            ResultSet rs = ps.getResultSet();
            return rs.next() ? rs.getString(1) : null;
        }
    }

    // ─── What it does ─────────────────────────

    @Test
    void startsWithItsFilesAndReloadsThem() throws Exception {
        // min-length and a lang text are changed on disk after start, so the reworded message with
        // 9 proves that wa reload reread both files.
        start();
        type("join Ali");
        await("[Ali] title: Kayıt Ol | /register <şifre> <şifre>");
        Path folder = dir.resolve("plugins/WexAuth");
        edit(folder.resolve("config.yml"), folder.resolve("config.yml"), "min-length: 6", "min-length: 9");
        edit(folder.resolve("lang.yml"), folder.resolve("lang.yml"), "en az {min}", "asgari {min}");
        type("wa reload", "as Ali /register Sifre123 Sifre123");
        assertTrue(await("[Ali] [WexAuth] Şifre asgari 9 karakter olmalı.").contains("[CONSOLE] [WexAuth] Ayarlar yeniden yüklendi."));
    }

    @Test
    void joiningPlayerIsBlindedRemindedAndKickedAfterTheTimeout() throws Exception {
        // login-timeout is in seconds and is cut to 3 so the kick comes quickly.
        start("login-timeout: 60", "login-timeout: 3");
        type("join Ali");
        String shown = await("[Ali] kicked: Giriş süren doldu.");
        assertTrue(shown.contains("[Ali] effect: BLINDNESS\n[Ali] bossbar: Kayıt ol: /register <şifre> <şifre>\n[Ali] title: Kayıt Ol |"));
        // Splitting on the reminder text gives one piece more than there are matches, so length -
        // 1 == 2 means exactly two action-bar reminders appeared before the kick.
        assertEquals(2, shown.split("\\[Ali] actionbar: \\[WexAuth] Kayıt olmak için").length - 1);
    }

    @Test
    void bannedIpIsRefusedUntilUnbanned() throws Exception {
        start();
        // The kick line is printed because the login event was refused, before the player is ever
        // added.
        type("wa ipban 127.0.0.9", "join Ali 127.0.0.9");
        await("[Ali] kicked: IP adresin yasaklı.");
        type("wa ipunban 127.0.0.9", "join Ali 127.0.0.9");
        await("[Ali] title: Kayıt Ol");
    }

    @Test
    void commandsAreBlockedBeforeLoginButTheAllowedOnes() throws Exception {
        start();
        // /spawn is refused before login, while /giriş reaches the login command, which answers
        // that Ali is not registered. After /reg registers him, /spawn passes the filter and
        // reaches the server as an unknown command.
        type("join Ali", "as Ali /spawn", "as Ali /giriş Sifre123");
        assertTrue(await("[Ali] [WexAuth] Kayıtlı değilsin").contains("[Ali] [WexAuth] Giriş yapmadan bu komutu kullanamazsın."));
        type("as Ali /reg Sifre123 Sifre123", "as Ali /spawn");
        await("[Ali] Unknown command.");
    }

    @Test
    void registerLogsInAndLiftsTheBlindness() throws Exception {
        start();
        // /kayıt registers Ali, and the second /register proves the account was stored. The
        // asserted block fixes the order in which the join effects are undone.
        type("join Ali", "as Ali /kayıt Sifre123 Sifre123", "as Ali /register Sifre123 Sifre123");
        String shown = await("[Ali] [WexAuth] Zaten kayıtlısın.");
        assertTrue(shown.contains("[Ali] bossbar removed\n[Ali] effect removed: BLINDNESS\n[Ali] title: Hoş geldin | Ali\n"
                + "[Ali] [WexAuth] Kayıt başarılı, hoş geldin Ali!"));
    }

    @Test
    void loginWorksAfterARestart() throws Exception {
        start();
        registerAli();
        // The restart reuses the same temporary folder, so the account must come back from
        // database.db.
        stop();
        start();
        type("join Ali", "as Ali /login Sifre123");
        await("[Ali] [WexAuth] Giriş başarılı, hoş geldin Ali!");
    }

    @Test
    void loginTeleportsToTheSpawn() throws Exception {
        // The spawn world is set to world, the only world the server resolves, so login ends with
        // a teleport to 0, 64, 0.
        start("world: \"\"", "world: world");
        registerAli();
        type("as Ali /logout", "as Ali /l Sifre123");
        assertTrue(await("[Ali] [WexAuth] Giriş başarılı").contains("[Ali] title: Hoş geldin | Ali\n[Ali] teleport: world 0.0 64.0 0.0"));
    }

    @Test
    void logoutEndsTheSession() throws Exception {
        start();
        registerAli();
        // Registering made a session. After /logout, a rejoin from the same IP must still ask for
        // a login, unlike a plain quit.
        type("as Ali /logout", "quit Ali", "join Ali");
        assertTrue(await("[Ali] title: Giriş Yap").contains("[Ali] bossbar: Giriş yap: /login <şifre>\n[Ali] [WexAuth] Çıkış yaptın."));
    }

    @Test
    void changePasswordChecksTheOldOneAndReplacesIt() throws Exception {
        start();
        registerAli();
        // Wrong old password, then a new one equal to the old, then a real change. With the
        // default max-login-attempts of 5, the first failed login with the old password leaves 5 -
        // 1 = 4.
        type("as Ali /changepassword yanlis Yeni456 Yeni456", "as Ali /changepassword Sifre123 Sifre123 Sifre123",
                "as Ali /changepassword Sifre123 Yeni456 Yeni456", "as Ali /logout", "as Ali /login Sifre123", "as Ali /login Yeni456");
        String shown = await("[Ali] [WexAuth] Giriş başarılı");
        assertTrue(shown.contains("Eski şifre yanlış.") && shown.contains("Yeni şifre eskisiyle aynı olamaz.")
                && shown.contains("Şifren değiştirildi.") && shown.contains("Yanlış şifre, kalan deneme: 4"));
    }

    @Test
    void resetMailsANewPasswordThatLogsIn() throws Exception {
        // The indented enabled line is the mail switch, and port 25 becomes GreenMail's test port.
        start("  enabled: false", "  enabled: true", "port: 25", "port: " + ServerSetupTest.SMTP.getPort());
        registerAli();
        // No command sets an email here, so it is written straight into Ali's row.
        sql("UPDATE players SET email = ? WHERE name = ?", "ali@example.com", "Ali");
        type("as Ali /logout", "as Ali /resetpassword bob@example.com", "as Ali /sifresifrela ali@example.com");
        assertTrue(await("[Ali] [WexAuth] Yeni şifren ali@example.com adresine gönderildi.").contains("Bu e-posta hesabına bağlı değil."));
        // The new password is read from the body GreenMail captured; logging in with it shows the
        // stored hash was replaced.
        Matcher password = Pattern.compile("Yeni şifren: (\\S+)").matcher((String) mail.getReceivedMessages()[0].getContent());
        assertTrue(password.find());
        type("as Ali /login " + password.group(1));
        await("[Ali] [WexAuth] Giriş başarılı");
    }

    @Test
    void verifyEmailTakesTheStoredCodeOnce() throws Exception {
        start();
        registerAli();
        // INSERT ... SELECT copies the uuid of every players row, here only Ali's, into a VERIFY
        // code ABC123.
        sql("INSERT INTO email_codes SELECT uuid, ?, ? FROM players", "ABC123", "VERIFY");
        // The wrong code is rejected, the lowercase code verifies through the other command name,
        // and the same code sent again finds nothing left.
        type("as Ali /verifyemail XYZ", "as Ali /emaildogrula abc123", "as Ali /verifyemail abc123", "wa info Ali");
        String shown = await("[CONSOLE] Ali: kayıt");
        assertTrue(shown.contains("Kod yanlış.\n[Ali] [WexAuth] E-posta adresin doğrulandı.\n[Ali] [WexAuth] Doğrulama kodu istenmemiş."));
        // In the info line, Yok is the missing email and Evet the verified flag.
        assertTrue(shown.contains("IP 127.0.0.1, e-posta Yok Evet, oturum Aktif"));
    }

    @Test
    void sessionIsRestoredOnlyFromTheSameIpWithinItsTime() throws Exception {
        start("duration: 300", "duration: 2");
        registerAli();
        type("quit Ali", "join Ali");
        String shown = await("[Ali] [WexAuth] Oturumun geri yüklendi, Ali.");
        assertFalse(shown.contains("effect: BLINDNESS") || shown.contains("bossbar: "));
        type("quit Ali", "join Ali 127.0.0.2");
        await("[Ali] title: Giriş Yap");
        // Cleared so the last await cannot match the title already shown.
        out.reset();
        // 2100 ms passes the 2000 ms session with a small margin.
        Thread.sleep(2100);
        type("quit Ali", "join Ali");
        await("[Ali] title: Giriş Yap");
    }

    @Test
    void quittingClearsTheLoginAndTheBossBar() throws Exception {
        start();
        registerAli();
        // Ali rejoins from another IP, so no session applies. Bob joins and quits without
        // registering, and his boss bar must still be removed on quit.
        type("quit Ali", "join Ali 127.0.0.2", "join Bob", "quit Bob", "as Ali /spawn");
        assertTrue(await("[Ali] [WexAuth] Giriş yapmadan bu komutu kullanamazsın.").contains("[Bob] bossbar removed"));
    }

    @Test
    void adminCommandsNeedThePermission() throws Exception {
        start();
        registerAli();
        // Bob is refused /wa forcelogin until perm grants wexauth.admin. The console then resets
        // Ali's password, reads his info and unregisters him, so the final login finds no account.
        type("as Ali /logout", "join Bob", "as Bob /register Sifre123 Sifre123", "as Bob /wa forcelogin Ali",
                "perm Bob wexauth.admin", "as Bob /wa forcelogin Ali", "wa resetpass Ali Yeni456", "as Ali /logout",
                "as Ali /login Yeni456", "wa info Ali", "wa unregister Ali", "as Ali /login Yeni456");
        String shown = await("[Ali] [WexAuth] Kayıtlı değilsin");
        assertTrue(shown.contains("[Bob] [WexAuth] Bunun için yetkin yok.\n") && shown.contains("[Bob] [WexAuth] Ali giriş yaptırıldı.")
                && shown.contains("[CONSOLE] [WexAuth] Ali şifresi değiştirildi.") && shown.contains("[Ali] [WexAuth] Giriş başarılı")
                && shown.contains("IP 127.0.0.1, e-posta Yok Hayır, oturum Aktif") && shown.contains("[CONSOLE] [WexAuth] Ali kaydı silindi."));
    }

    // ─── The rules they rest on ───────────────

    @Test
    void passwordRules() throws Exception {
        // Turns on the uppercase, digit and special-character rules. Each attempt that follows
        // breaks exactly one rule, so the asserted block also fixes the order in which the rules
        // are checked.
        start("require-uppercase: false", "require-uppercase: true", "require-digit: false", "require-digit: true",
                "require-special: false", "require-special: true");
        // "Ab1!" repeated 9 times is 36 characters, over the 32 maximum, while meeting the other
        // three rules.
        type("join Ali", "as Ali /register abc abc", "as Ali /register " + "Ab1!".repeat(9) + " " + "Ab1!".repeat(9),
                "as Ali /register sifre12! sifre12!", "as Ali /register Sifreabc! Sifreabc!", "as Ali /register Sifre123 Sifre123",
                "as Ali /register Sifre12! Sifre13!", "as Ali /register Sifre12! Sifre12!");
        assertTrue(await("Kayıt başarılı").contains("""
                [Ali] [WexAuth] Şifre en az 6 karakter olmalı.
                [Ali] [WexAuth] Şifre en fazla 32 karakter olabilir.
                [Ali] [WexAuth] Şifre en az bir büyük harf içermeli.
                [Ali] [WexAuth] Şifre en az bir rakam içermeli.
                [Ali] [WexAuth] Şifre en az bir özel karakter içermeli.
                [Ali] [WexAuth] Şifreler uyuşmuyor."""));
    }

    @Test
    void sha256AndBcryptHashesBothVerify() throws Exception {
        // Ali's password is hashed with SHA256. The algorithm is then switched to BCRYPT and
        // reloaded before Bob registers, and both logins must pass. The stored forms are 64 hex
        // characters and a $2a$10$ prefix respectively.
        start("hash-algorithm: BCRYPT", "hash-algorithm: SHA256");
        registerAli();
        edit(dir.resolve("plugins/WexAuth/config.yml"), dir.resolve("plugins/WexAuth/config.yml"), "SHA256", "BCRYPT");
        type("wa reload", "join Bob", "as Bob /register Sifre456 Sifre456", "as Ali /logout", "as Bob /logout",
                "as Ali /login Sifre123", "as Bob /login Sifre456");
        await("[Bob] [WexAuth] Giriş başarılı");
        await("[Ali] [WexAuth] Giriş başarılı");
        assertTrue(sql("SELECT password FROM players WHERE name = ?", "Ali").matches("[0-9a-f]{64}"));
        assertTrue(sql("SELECT password FROM players WHERE name = ?", "Bob").startsWith("$2a$10$"));
    }

    @Test
    void failuresCountDownToACooldown() throws Exception {
        // Allows 2 attempts and a 2-second cooldown.
        start("max-login-attempts: 5", "max-login-attempts: 2", "fail-ban-duration: 300", "fail-ban-duration: 2");
        registerAli();
        // A quit and rejoin between the two failures shows that the count survives reconnecting;
        // the second failure starts the cooldown.
        type("as Ali /logout", "as Ali /login yanlis", "quit Ali", "join Ali", "as Ali /login yanlis");
        assertTrue(await("Çok fazla hatalı deneme, 1 saniye bekle.").contains("Yanlış şifre, kalan deneme: 1"));
        out.reset();
        type("quit Ali", "join Ali", "as Ali /login Sifre123");
        await("Çok fazla hatalı deneme");
        // Waits out the 2-second cooldown before the right password is accepted.
        Thread.sleep(2000);
        type("as Ali /login Sifre123");
        await("[Ali] [WexAuth] Giriş başarılı");
    }

    @Test
    void blockedNamesAndTheFourthAccountOfAnIpAreRefused() throws Exception {
        start("blocked-names: []", "blocked-names: [Admin]");
        type("join admin 127.0.0.3", "as admin /register Sifre123 Sifre123");
        for (String name : List.of("Ali", "Bob", "Cem", "Dan")) type("join " + name, "as " + name + " /register Sifre123 Sifre123");
        String shown = await("[Dan] [WexAuth] Bu IP adresinden daha fazla hesap açılamaz.");
        assertTrue(shown.contains("[admin] [WexAuth] Bu isimle kayıt olunamaz.") && shown.contains("[Cem] [WexAuth] Kayıt başarılı"));
    }

    @Test
    void aMailThatCannotBeSentKeepsTheOldPassword() throws Exception {
        // No SMTP server listens on port 1, so sending fails and Sifre123 must still log in.
        start("  enabled: false", "  enabled: true", "port: 25", "port: 1");
        registerAli();
        sql("UPDATE players SET email = ? WHERE name = ?", "ali@example.com", "Ali");
        type("as Ali /logout", "as Ali /resetpassword ali@example.com");
        await("[Ali] [WexAuth] E-posta gönderilemedi.");
        type("as Ali /login Sifre123");
        await("[Ali] [WexAuth] Giriş başarılı");
    }
}
