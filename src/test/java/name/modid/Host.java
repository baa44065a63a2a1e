package name.modid;

import host.Launcher;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/** Starts the mod once per test JVM as the launcher does, and runs scenario steps on it. */
public final class Host {
    /**
     * Shared by every test in the JVM; run() returns only what was added since it began.
     */
    public static final List<String> OUT = new ArrayList<>();
    public static final Path CONFIG = Path.of("config", "cobblemon-battle-extras.json");
    /** A PvP singles battle under way: Garchomp against the rival's Dragonite, turn 1. */
    public static final String PVP_SINGLES = """
            team player Garchomp great_ball 100 Pikachu poke_ball 100
            team rival Dragonite ultra_ball 100 Gyarados poke_ball 100
            battle pvp singles
            msg cobblemon.battle.switch.self Garchomp
            msg cobblemon.battle.switch.other trainer:Rival Dragonite
            msg cobblemon.battle.turn 1
            """;
    private static Launcher launcher;

    private Host() {
    }

    /** Starts with the default settings: no config file. */
    public static Launcher start() throws Exception {
        // The config is deleted only before the first start; later calls reuse the running
        // launcher.
        if (launcher == null) {
            Files.deleteIfExists(CONFIG);
            return startWith();
        }
        return launcher;
    }

    /** Starts with whatever config file is there now. */
    public static Launcher startWith() throws Exception {
        // Started once per JVM, so a config must be written before then to be there at startup.
        if (launcher == null) {
            launcher = new Launcher(OUT::add);
            launcher.start();
        }
        return launcher;
    }

    /** Runs the steps (one per line) and returns what the launcher printed for them. */
    public static String run(String steps) throws Exception {
        int from = OUT.size();
        // split drops the trailing empty string left by a text block's final newline.
        start().run(List.of(steps.split("\n")));
        return String.join("\n", OUT.subList(from, OUT.size()));
    }

    public static void writeConfig(String json) throws Exception {
        Files.createDirectories(CONFIG.getParent());
        Files.writeString(CONFIG, json);
    }

    /** The draws of the last frame, one per line as the launcher prints them. */
    public static String frame() {
        StringBuilder out = new StringBuilder();
        // Needs a started launcher; before any start this throws NullPointerException.
        launcher.lastFrame().draws().forEach(d -> out.append(d).append('\n'));
        return out.toString();
    }
}
