/*
 * Hovers over and clicks the battle speed button at (5,255) during an NPC battle. Hovering draws a
 * tooltip with the client animation speed and the server turn speed, both 1x, and writes nothing,
 * since the config file does not exist yet. Each click moves the label through the cycle 2x, 3x,
 * 4x and back to 1x, plays the button click sound and saves the new speed to the config file.
 */
package name.modid.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonParser;
import java.nio.file.Files;
import name.modid.Host;
import org.junit.jupiter.api.Test;

class BattleSpeedButtonTest {
    private static float savedSpeed() throws Exception {
        // Reads battleAnimationSpeed back from the saved JSON, so the test sees what a click wrote
        // to disk rather than a value held in memory.
        return JsonParser.parseString(Files.readString(Host.CONFIG)).getAsJsonObject().get("battleAnimationSpeed").getAsFloat();
    }

    @Test
    void hoverShowsBothSpeedsAndEachClickCyclesPlaysAndSaves() throws Exception {
        Host.run("""
                team player Garchomp great_ball 100
                team npc Corviknight poke_ball 100
                battle npc singles
                hover 5 255
                """);
        String frame = Host.frame();
        assertTrue(frame.contains("\"Battle Speed\""), frame);
        assertTrue(frame.contains("text  (10,226) #FFAAAAAA \"Client animation\""), frame);
        assertTrue(frame.contains("text  (132,226) #FFFFFFFF \"1x\""), frame);
        assertTrue(frame.contains("text  (10,237) #FFAAAAAA \"Server turn speed\""), frame);
        assertTrue(frame.contains("text  (132,237) #FFFFFF55 \"1x\""), frame);
        assertTrue(Files.notExists(Host.CONFIG));

        String[] labels = {"2x", "3x", "4x", "1x"};
        float[] speeds = {2, 3, 4, 1};
        for (int i = 0; i < 4; i++) {
            String out = Host.run("click 5 255");
            // %08X prints the colour as eight upper-case hex digits, the form colours take in the
            // frame text.
            assertTrue(out.contains("text  (5,255) #" + String.format("%08X", color(labels[i])) + " \"" + labels[i] + "\""), out);
            assertTrue(out.contains("sound: minecraft:ui.button.click"), out);
            assertEquals(speeds[i], savedSpeed());
        }
        Host.run("end");
    }

    private static int color(String label) {
        return switch (label) {
            case "2x" -> 0xFF55FF55;
            case "3x" -> 0xFFFFFF55;
            case "4x" -> 0xFFFF5555;
            default -> 0xFFFFFFFF;
        };
    }
}
