/*
 * Keeps one static instance whose public fields Gson reads from and writes to the JSON file. load
 * swaps in a fresh instance, save writes the current one back, and get and the is...Enabled
 * accessors read it. Gson builds the object through its no-argument constructor, so any field
 * missing from the file keeps its initialiser value.
 */
package name.modid.client;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;

import name.modid.CobblemonBattleInfoClient;

/**
 * Client settings, read from config/cobblemon-battle-extras.json at start and written back on
 * save. A missing file gives the defaults.
 */
public class BattleExtrasConfig {
    private static final Path FILE = Path.of("config", "cobblemon-battle-extras.json");
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Starts as the defaults so the accessors work before load runs. load replaces this object
     * rather than changing it.
     */
    private static BattleExtrasConfig instance = new BattleExtrasConfig();

    public boolean statStages = true;
    public boolean speedRange = true;
    public boolean hideBattleTiles = false;
    public boolean screensDisplay = true;
    public boolean volatileStatusIcons = true;
    public boolean entryHazards = true;
    public boolean pokemonCount = true;
    public boolean instantNPCForfeit = false;
    public boolean instantWildRun = false;
    public float battleAnimationSpeed = 1.0f;
    /**
     * Read through BattleOpacityHelper, which clamps it to 0..1, so a value of 1.5 in the file
     * acts as 1.
     */
    public float battleOpacity = 1.0f;

    public static BattleExtrasConfig get() {
        return instance;
    }

    public static void load() {
        // A missing file gives the defaults without writing a file; one only appears after save.
        if (!Files.exists(FILE)) {
            instance = new BattleExtrasConfig();
            return;
        }
        try (Reader reader = Files.newBufferedReader(FILE)) {
            BattleExtrasConfig loaded = GSON.fromJson(reader, BattleExtrasConfig.class);
            // Gson returns null for an empty file, and that also falls back to the defaults.
            instance = loaded != null ? loaded : new BattleExtrasConfig();
        } catch (IOException | RuntimeException e) {
            CobblemonBattleInfoClient.LOGGER.warn("Could not read {}, using defaults", FILE, e);
            instance = new BattleExtrasConfig();
        }
    }

    public static void save() {
        try {
            // Creates the config directory if it is missing, and does nothing if it exists.
            Files.createDirectories(FILE.getParent());
            // The default open options truncate an existing file. On an IOException only a warning
            // is logged, and the settings in memory are kept.
            try (Writer writer = Files.newBufferedWriter(FILE)) {
                GSON.toJson(instance, writer);
            }
        } catch (IOException e) {
            CobblemonBattleInfoClient.LOGGER.warn("Could not write {}", FILE, e);
        }
    }

    public static boolean isStatStagesEnabled() { return instance.statStages; }
    public static boolean isSpeedRangeEnabled() { return instance.speedRange; }
    public static boolean isHideBattleTilesEnabled() { return instance.hideBattleTiles; }
    public static boolean isScreensDisplayEnabled() { return instance.screensDisplay; }
    public static boolean isVolatileStatusIconsEnabled() { return instance.volatileStatusIcons; }
    public static boolean isEntryHazardsEnabled() { return instance.entryHazards; }
    public static boolean isPokemonCountEnabled() { return instance.pokemonCount; }
    public static boolean isInstantNPCForfeitEnabled() { return instance.instantNPCForfeit; }
    public static boolean isInstantWildRunEnabled() { return instance.instantWildRun; }
    public static float getBattleAnimationSpeed() { return instance.battleAnimationSpeed; }
}
