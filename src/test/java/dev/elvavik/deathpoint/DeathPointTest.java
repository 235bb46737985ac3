/*
 * Drives the compiled plugin from target/classes through a StubServer: each line passed to run is
 * a console action (join, move, die, perm, tab, or a sender name followed by /dp ...), and the
 * assertions search the text the server printed. Each test starts with an empty @TempDir root, so
 * config.yml and history.yml are created fresh. restart stops the server and starts a new one on
 * that same root. run resets the buffer first, so it returns only the output of the lines it was
 * given.
 */
package dev.elvavik.deathpoint;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import stubs.StubServer;

class DeathPointTest {
    @TempDir
    Path dir;
    StubServer server;
    ByteArrayOutputStream out;

    @BeforeEach
    void start() throws Exception {
        out = new ByteArrayOutputStream();
        // target/classes must already hold the compiled plugin and its plugin.yml, because
        // StubServer loads both from that path.
        server = new StubServer(Path.of("target/classes"), dir.toFile(), new PrintStream(out, true));
    }

    void restart() throws Exception {
        // stop only calls onDisable, so the next server sees only what the plugin has already
        // written to files under dir.
        server.stop();
        start();
    }

    String run(String... lines) {
        out.reset();
        for (String line : lines) {
            server.run(line);
        }
        return out.toString();
    }

    void twoDeaths(String join) {
        // Leaves Steve with two deaths, #1 at 1 2 3 and #2 at 10 70 -5, because newer deaths come
        // first.
        run(join, "move Steve world 10 70 -5", "die Steve", "move Steve world 1 2 3", "die Steve");
    }

    @Test
    void deathIsRecordedShownAndListed() {
        String death = run("join Steve", "move Steve world 10 70 -5", "die Steve");
        assertTrue(death.contains("[Steve] actionbar: You died at 10 70 -5"));
        assertTrue(death.contains("[Steve] Death point saved: 10 70 -5 in world."));
        assertTrue(death.contains("[Steve] sound: ENTITY_EXPERIENCE_ORB_PICKUP"));
        assertTrue(run("Steve /dp").contains("#1 10 70 -5 in world"));
        run("move Steve world 1 2 3", "die Steve");
        String list = run("Steve /dp l");
        assertTrue(list.indexOf("#1 1 2 3 in world") < list.indexOf("#2 10 70 -5 in world"));
    }

    @Test
    void compassPointsAtChosenDeath() {
        twoDeaths("join Steve");
        assertTrue(run("Steve /dp compass 2").contains("[Steve] compass: world 10 70 -5"));
    }

    @Test
    void tpTakesPlayerToChosenDeath() {
        twoDeaths("join Steve op");
        assertTrue(run("Steve /dp tp 2").contains("[Steve] teleport: world 10 70 -5\n[Steve] Teleported to death #2."));
    }

    @Test
    void clearEmptiesOwnHistory() {
        twoDeaths("join Steve");
        assertTrue(run("Steve /dp clear").contains("Your death history is cleared."));
        assertTrue(run("Steve /dp").contains("You have no recorded deaths."));
    }

    @Test
    void helpAndUnknownSubcommandShowHelp() {
        run("join Steve");
        assertTrue(run("Steve /dp help").contains("--- DeathPoint ---\n[Steve] /dp - your last death"));
        assertEquals(run("Steve /dp help"), run("Steve /dp nonsense"));
    }

    @Test
    void tabCompletesSubcommandIndexAndPlayer() {
        twoDeaths("join Steve op");
        // The stub prints all suggestions on one line joined by ", ", and here c matches compass
        // and clear in that order.
        assertEquals("[Steve] tab: compass, clear\n", run("tab Steve /dp c"));
        // The trailing space yields an empty last argument, because tab lines are split with limit
        // -1, so every death number, 1 and 2, is offered.
        assertEquals("[Steve] tab: 1, 2\n", run("tab Steve /dp tp "));
        assertEquals("[Steve] tab: Steve\n", run("tab Steve /dp clear St"));
    }

    @Test
    void historySurvivesRestartAndUnloadedWorldIsRefused() throws Exception {
        // The move creates nether only inside this server. After restart only world exists again,
        // so the saved death's world is not loaded and tp must refuse.
        run("join Steve op", "move Steve nether 5 6 7", "die Steve");
        restart();
        run("join Steve op");
        assertTrue(run("Steve /dp").contains("#1 5 6 7 in nether"));
        String tp = run("Steve /dp tp");
        assertTrue(tp.contains("That death is in world nether"));
        assertFalse(tp.contains("teleport:"));
    }

    @Test
    void indexIsOneBasedAndChecked() {
        twoDeaths("join Steve");
        // 0 and 3 fall just outside 1..2, and x is not a number; all three must give the same
        // range message.
        for (String bad : new String[] {"0", "3", "x"}) {
            assertTrue(run("Steve /dp compass " + bad).contains("Invalid death number. Choose 1 to 2."));
        }
        assertTrue(run("Steve /dp c").contains("compass: world 1 2 3"));
    }

    @Test
    void tpCooldownHoldsBackAllButAdmins() {
        twoDeaths("join Steve");
        // A plain player given deathpoint.tp teleports once and is then held back by the 30-second
        // cooldown.
        run("perm Steve deathpoint.tp true", "Steve /dp tp");
        String again = run("Steve /dp tp");
        assertTrue(again.contains("Wait 30 seconds"));
        assertFalse(again.contains("teleport:"));
        // After rejoining as op, a second tp in a row still goes through, so ops skip the
        // cooldown.
        assertTrue(run("join Steve op", "Steve /dp tp", "Steve /dp tp").matches("(?s).*teleport:.*teleport:.*"));
    }

    @Test
    void otherWorldWarnsCompassStaysTpGoes() {
        run("join Steve", "move Steve nether 5 6 7", "die Steve", "move Steve world 0 0 0");
        String compass = run("Steve /dp compass");
        assertTrue(compass.contains("That death is in world nether"));
        assertFalse(compass.contains("compass:"));
        String tp = run("perm Steve deathpoint.tp true", "Steve /dp tp");
        assertTrue(tp.contains("Taking you to world nether.\n[Steve] teleport: nether 5 6 7"));
    }

    @Test
    void permissionsGateEachPart() {
        assertEquals("[console] Only players can use this command.\n", run("console /dp"));
        twoDeaths("join Steve");
        assertTrue(run("Steve /dp tp").contains("You don't have permission to teleport."));
        assertFalse(run("Steve /dp help").contains("/dp tp"));
        assertFalse(run("tab Steve /dp ").contains("tp"));
        run("perm Steve deathpoint.tp true");
        assertTrue(run("Steve /dp help").contains("/dp tp"));
        assertTrue(run("tab Steve /dp ").contains("tp"));
        run("perm Steve deathpoint.compass false");
        assertTrue(run("Steve /dp c").contains("permission to use the compass"));
        run("perm Steve deathpoint.use false");
        assertEquals("[Steve] You don't have permission.\n", run("Steve /dp"));
    }

    @Test
    void adminClearsOthersByName() {
        // Bob leaves before he is cleared, so clearing by name must also work for an offline
        // player the server has seen.
        run("join Admin op", "join Alex", "die Alex", "join Bob", "die Bob", "leave Bob");
        assertTrue(run("Admin /dp clear Alex").contains("Cleared the death history of Alex."));
        assertTrue(run("Admin /dp clear Bob").contains("Cleared the death history of Bob."));
        assertTrue(run("Admin /dp clear Nobody").contains("Player Nobody not found."));
        // Bob dies again at spawn 0 64 0, and Alex, who is not an op, then tries to clear Bob,
        // which must leave that death in place.
        run("join Bob", "die Bob", "Alex /dp clear Bob");
        assertTrue(run("Alex /dp").contains("no recorded deaths"));
        assertTrue(run("Bob /dp").contains("#1 0 64 0"));
    }

    @Test
    void configSwitchesActionBarAndSound() throws Exception {
        Path config = dir.resolve("plugins/DeathPoint/config.yml");
        // The edit relies on the default config.yml containing these exact texts. NO_SUCH_SOUND
        // names no Sound constant, so the death must play no sound and still be saved.
        Files.writeString(config, Files.readString(config).replace("death-actionbar: true", "death-actionbar: false")
            .replace("ENTITY_EXPERIENCE_ORB_PICKUP", "NO_SUCH_SOUND"));
        restart();
        assertEquals("[Steve] Death point saved: 0 64 0 in world. Use /dp to see it.\n", run("join Steve", "die Steve"));
        assertTrue(run("Steve /dp").contains("#1 0 64 0"));
    }
}
