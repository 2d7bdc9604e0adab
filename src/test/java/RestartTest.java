/*
 * Checks that settings survive a restart by running the game twice, each time in a JVM of its own.
 * Both JVMs get the same temporary user home, and without "--rms memory" the record stores are
 * files under that home. The first run changes the language, name and sound. Each run prints one
 * STATE line, which the parent collects and compares.
 */
import static org.junit.Assert.assertEquals;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** Starts the game twice, each time in a JVM of its own that keeps its record stores in one home. */
public class RestartTest {

    /** One start of the phone; the first changes the settings, both report what they found. */
    public static void main(String[] args) {
        // Any failure prints its trace and exits with 1, so the parent's exit-code check fails.
        // Exit 0 ends the JVM even if other threads are still running.
        try {
            run();
        } catch (Throwable e) {
            e.printStackTrace();
            System.exit(1);
        }
        System.exit(0);
    }

    private static void run() throws Exception {
        Phone.start();
        // Only a start with an empty home shows the language picker; a later start goes straight
        // to the menu.
        boolean first = Phone.screen() == Phone.LANGUAGES;
        if (first) {
            Phone.press(Phone.DOWN);
            Phone.press(Phone.FIRE);
            Phone.waitForScreen(Phone.MENU);
            // The name is set directly through reflection, then saved along with the sound change
            // made by the "mso" item.
            Phone.set(GameCanvas.class, "playerName", "ZED");
            Phone.choose("mso");
        }
        // Fields are separated by spaces. The sixth field joins table name, score and the tenth
        // name with no spaces between them, so it is compared as one token.
        System.out.println("STATE " + first + " " + Language.current() + " " + GameCanvas.soundOff + " "
                + GameCanvas.sound.muted + " " + Phone.get(GameCanvas.class, "playerName") + " "
                + GameCanvas.scores.nameAt(1) + GameCanvas.scores.scoreAt(1) + GameCanvas.scores.nameAt(10));
        // Quitting saves and ends the MIDlet; the join waits for its frame loop to finish before
        // main exits.
        Phone.choose("mqu");
        GameCanvas.thread.join(20000);
    }

    private static String start(File home) throws Exception {
        // The child uses the same Java and class path, runs headless, and gets the given directory
        // as user.home.
        Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Djava.awt.headless=true", "-Duser.home=" + home,
                "-cp", System.getProperty("java.class.path"), "RestartTest").redirectErrorStream(true).start();
        List<String> states = new ArrayList<>();
        BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()));
        // All output is read to the end before waiting, so the child cannot block on a full pipe.
        for (String line; (line = out.readLine()) != null; ) {
            if (line.startsWith("STATE ")) {
                states.add(line.substring(6));
            }
        }
        assertEquals(0, process.waitFor());
        assertEquals(1, states.size());
        return states.get(0);
    }

    @Test
    public void languageSoundNameAndTableSurviveARestart() throws Exception {
        File home = Files.createTempDirectory("phone").toFile();
        String[] first = start(home).split(" ");
        String[] second = start(home).split(" ");
        // The first run reports it was first, with Deutsch, sound off, muted and the set name.
        assertEquals("true Deutsch 1 true ZED", String.join(" ", first[0], first[1], first[2], first[3], first[4]));
        assertEquals("false Deutsch 1 true ZED", String.join(" ", second[0], second[1], second[2], second[3], second[4]));
        // The score table field is the same in both runs.
        assertEquals(first[5], second[5]);
    }
}
