package name.modid.client;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import name.modid.CobblemonBattleInfoClient;

/**
 * All tracking state is static, so only one battle is tracked at a time, and reset() must run
 * between battles or values from the last battle carry over.
 */
public class BattleMessageSubscriber {
    // State tracking
    private static String currentWeather = "";

    /**
     * Reset to 0 between battles, together with the weather name.
     */
    private static int weatherTurns = 0;

    // Stat stage tracking - keys are "side_pokemonName" (e.g., "player_Flygon", "opponent_Pikachu")
    private static final Map<String, Map<String, Integer>> statStages = new ConcurrentHashMap<>();

    // Pending stat stages carried over by Baton Pass
    private static final Map<String, Map<String, Integer>> pendingBatonPassStats = new ConcurrentHashMap<>();

    // Screen tracking: side (player/opponent) -> screen name -> turns remaining
    private static final Map<String, Map<String, Integer>> screens = new ConcurrentHashMap<>();

    // Hazard tracking: side (player/opponent) -> hazard name -> layers (or turns for some)
    private static final Map<String, Map<String, Integer>> hazards = new ConcurrentHashMap<>();

    // Simple status tracking
    private static final Map<String, Boolean> leechSeeded = new ConcurrentHashMap<>();
    /**
     * Like every map here, this is a ConcurrentHashMap, which rejects null keys and values. A name
     * must be resolved before anything is stored under it.
     */
    private static final Map<String, Boolean> ingrained = new ConcurrentHashMap<>();
    private static final Map<String, Boolean> aquaRing = new ConcurrentHashMap<>();
    // Substitute tracking
    // Key: Pokemon name, Value: true if has Substitute
    private static final Map<String, Boolean> hasSubstitute = new ConcurrentHashMap<>();

    // Confusion tracking - key is "side_pokemonName"
    // Value: true if confused, false/absent otherwise
    private static final Map<String, Boolean> confused = new ConcurrentHashMap<>();

    // Identified tracking - key is "side_pokemonName"
    // Value: true if identified by Foresight/Odor Sleuth
    private static final Map<String, Boolean> identified = new ConcurrentHashMap<>();

    // Trick Room tracking - turns remaining
    private static int trickRoomTurns = 0;

    // Tailwind tracking - value is turns remaining
    private static final Map<String, Integer> tailwind = new ConcurrentHashMap<>();

    // Tera type tracking - key is "side_pokemonName"
    // Value is the current tera type
    private static final Map<String, String> terastallized = new ConcurrentHashMap<>();

    // Soak tracking - key is "side_pokemonName"
    // Value is true if Soak has been used (Pokemon's type is forced to Water)
    private static final Map<String, Boolean> soaked = new ConcurrentHashMap<>();

    // Burn Up tracking - key is "side_pokemonName"
    // Value is true if Fire type has been removed via Burn Up
    private static final Map<String, Boolean> burnedUp = new ConcurrentHashMap<>();

    // Double Shock tracking - key is "side_pokemonName"
    // Value is true if Electric type has been removed via Double Shock
    private static final Map<String, Boolean> doubleShocked = new ConcurrentHashMap<>();

    // Track who Burn Up/Double Shock was just used on
    private static String pendingBurnUpPokemon = null;
    /**
     * Each pending field holds only one name, so a second move message before the first one's
     * follow-up overwrites it.
     */
    private static String pendingDoubleShockPokemon = null;
    // Side (player/opponent) for the most recent Burn Up/Double Shock target
    private static final Map<String, String> lastBurnUpDoubleShockSide = new ConcurrentHashMap<>();

    // Track who Soak was just used on
    private static String pendingSoakPokemon = null;

    // Track who Terastallized
    private static String pendingTeraPokemon = null;

    // Roost tracking - key is "side_pokemonName"
    private static final Map<String, Integer> roosted = new ConcurrentHashMap<>();

    // Mega Evolution tracking - key is "side_pokemonName"
    private static final Map<String, List<String>> megaEvolved = new ConcurrentHashMap<>();

    // Meloetta form tracking (Relic Song)
    private static final Map<String, String> meloettaForm = new ConcurrentHashMap<>();

    // Track who Relic Song was used on
    private static String pendingMeloettaFormPokemon = null;

    // Magnet Rise tracking - key is "side_pokemonName"
    // Value is turns remaining
    private static final Map<String, Integer> magnetRise = new ConcurrentHashMap<>();

    // Track who Magnet Rise was just used on
    private static String pendingMagnetRisePokemon = null;

    // Telekinesis tracking - key is "side_pokemonName"
    // Value is turns remaining
    private static final Map<String, Integer> telekinesis = new ConcurrentHashMap<>();

    // Track who Telekinesis was just used on for pairing with the message
    private static String pendingTelekinesisMessage = null;

    // Heal Block tracking - value is turns remaining
    private static final Map<String, Integer> healBlock = new ConcurrentHashMap<>();

    // Track who Heal Block was just used on for pairing with the message
    private static String pendingHealBlockPokemon = null;

    // Embargo tracking - value is turns remaining
    private static final Map<String, Integer> embargo = new ConcurrentHashMap<>();

    // Track who Embargo was just used on for pairing with the message
    private static String pendingEmbargoPokemon = null;

    // Team effect setup tracking
    // Side: "player" or "opponent" - which team is being protected
    private static String pendingSafeguardSide = null;
    /**
     * Holds "player" or "opponent" until the matching effect message arrives. It is null when
     * nothing is pending.
     */
    private static String pendingLuckyChantSide = null;
    private static String pendingMistSide = null;

    // Trainer whose send-out message is pending
    private static String pendingSendOutTrainer = null;

    // Transform type copy tracking
    private static String pendingTransformTypePokemon = null;
    /**
     * Paired with pendingTransformTypePokemon. The two are set and cleared together in reset().
     */
    private static String pendingTransformTypeName = null;
    // Copied type per Pokemon
    private static final Map<String, String> transformedTypes = new ConcurrentHashMap<>();

    // "Token types" tracking
    //
    // addedTypes: a type granted by Trick-or-Treat or Forest's Curse,
    //   which the Pokemon GAINS in addition to its original types
    //   (unlike Soak/transform which REPLACE).
  private static final Map<String, String> addedTypes = new ConcurrentHashMap<>();
    /**
     * A single type slot, which holds nothing about which Pokemon it belongs to.
     */
    private static String pendingAddedType = null;

    // reflectTypes: list of types copied by Reflect Type.
    private static final Map<String, List<String>> reflectTypes = new ConcurrentHashMap<>();
    /**
     * Reflect Type needs both the user and the target before the type list can be copied.
     */
    private static String pendingReflectTypePokemon = null;
    private static String pendingReflectTypeTarget = null;

    // Per-Pokemon move PP tracking
    // Key: Pokemon name, Value: Map of move name -> int[]{ppRemaining, maxPP}
    private static final Map<String, Map<String, int[]>> pokemonMovePP = new ConcurrentHashMap<>();

    // Smack Down grounded flags
    private static final Map<String, Boolean> smackDownGrounded = new ConcurrentHashMap<>();

    // Wonder Room tracking - turns remaining
    // Defense and Special Defense are swapped for all Pokemon
    private static int wonderRoomTurns = 0;

    // Magic Room tracking - turns remaining
    // All held items have no effect
    private static int magicRoomTurns = 0;

    // Light Clay tracking
    private static boolean hasLightClay = false;

    // Weather Rock tracking
    private static boolean hasWeatherRock = false;

    // Turn number when the weather was set
    private static int weatherStartTurn = 0;

    // Turn number when the terrain was set
    private static int terrainStartTurn = 0;

    // Current terrain type
    private static String currentTerrain = "";
    // Turns remaining for terrain
    private static int terrainTurns = 0;

    // Water Sport tracking -- countdown of turns remaining
    private static int waterSportTurns;

    // Mud Sport tracking -- countdown of turns remaining
    private static int mudSportTurns = 0;

    // Gravity tracking -- countdown of turns remaining
    private static int gravityTurns = 0;

    // Subscription state
    private static boolean subscribed = false;
    /**
     * Held as Object, so only identity is tracked here.
     */
    private static Object lastBattle = null;
    private static int lastTurnNumber = 0;

    // Current turn number
    private static int currentTurnNumber = 0;

    // Most recently mentioned Pokemon
    private static String lastPokemonName = null;

    // Active Pokemon on each side
    private static String currentActivePlayerPokemon = null;
    /**
     * Null means no active Pokemon is known for that side, which is also the state after reset().
     */
    private static String currentActiveOpponentPokemon = null;

    // Pending stat message (paired with subsequent stat text)
    private static String pendingStatMessage = null;

    // Accumulated message text
    private static final StringBuilder messageBuffer = new StringBuilder();
    /**
     * Zero means no buffered message time has been recorded. reset() restores it along with the
     * empty buffer.
     */
    private static long lastBufferMessageTime = 0;
    // Pokemon names on the player's side and on the opponent's side
    private static final Set<String> localPlayerPokemon = ConcurrentHashMap.newKeySet();
    /**
     * newKeySet gives a set backed by a ConcurrentHashMap, so it also rejects null names.
     */
    private static final Set<String> opponentPokemon = ConcurrentHashMap.newKeySet();

    // Owner name -> side mapping
    private static final Map<String, String> ownerTextToSide = new ConcurrentHashMap<>();

    // Held items per Pokemon
    private static final Map<String, String> heldItems = new ConcurrentHashMap<>();

    // Track who Ingrain/Aqua Ring was just used on
    private static String pendingIngrainPokemon;
    private static String pendingAquaRingPokemon;

    private static void parseAbility(String message) {
        // Matching uses the lowercased copy, while name extraction works on the original so the
        // Pokemon name keeps its case.
        String lower = message.toLowerCase();

        // Boost/lower messages only get an ability popup for Intimidate
        if (lower.contains(" rose") || lower.contains(" fell") ||
                lower.contains(" was lowered") || lower.contains(" was raised")) {
            // Exception: show ability popup for Intimidate itself
            if (lower.contains("intimidate")) {
                // The name comes from the "'s " pattern, so an Intimidate message without it shows
                // no popup.
                String pokemonName = extractPokemonName(message);
                if (pokemonName != null) {
                    AbilityPopupRenderer.showAbilityPopup(pokemonName, "Intimidate");
                }
            }
            // Any message with a stat-change phrase stops here, even if it also names another
            // ability in the table. Only Intimidate gets a popup from such a message.
            return;
        }

        // The name is resolved before the table scan, so a message without a usable "'s " pattern
        // never shows a popup, even if it names a known ability.
        String pokemonName = extractPokemonName(message);
        if (pokemonName == null) {
            return;
        }

        // Map ability text to display names
        String[][] knownAbilities = {
                { "sand stream", "Sand Stream" },
                { "drizzle", "Drizzle" },
                { "drought", "Drought" },
                { "snow warning", "Snow Warning" },
                { "electric surge", "Electric Surge" },
                { "grassy surge", "Grassy Surge" },
                { "misty surge", "Misty Surge" },
                { "psychic surge", "Psychic Surge" },
                { "intimidate", "Intimidate" },
                { "pressure", "Pressure" },
                { "mold breaker", "Mold Breaker" },
                { "teravolt", "Teravolt" },
                { "turboblaze", "Turboblaze" },
                { "trace", "Trace" },
                { "download", "Download" },
                { "flash fire", "Flash Fire" },
                { "levitate", "Levitate" },
                { "sturdy", "Sturdy" },
                { "wonder guard", "Wonder Guard" },
                { "lightning rod", "Lightning Rod" },
                { "storm drain", "Storm Drain" },
                { "volt absorb", "Volt Absorb" },
                { "water absorb", "Water Absorb" },
                { "motor drive", "Motor Drive" },
                { "justified", "Justified" },
                { "rattled", "Rattled" },
                { "speed boost", "Speed Boost" },
                { "moody", "Moody" },
                { "unnerve", "Unnerve" },
                { "frisk", "Frisk" },
                { "forewarn", "Forewarn" },
                { "anticipation", "Anticipation" },
                { "synchronize", "Synchronize" },
                { "moxie", "Moxie" },
                { "beast boost", "Beast Boost" },
                { "soul-heart", "Soul-Heart" },
                { "protean", "Protean" },
                { "libero", "Libero" },
                { "imposter", "Imposter" },
                { "dry skin", "Dry Skin" },
                { "thick fat", "Thick Fat" },
                { "defiant", "Defiant" },
                { "competitive", "Competitive" },
                { "contrary", "Contrary" },
                { "poison heal", "Poison Heal" },
                { "guts", "Guts" },
                { "marvel scale", "Marvel Scale" },
                { "toxic boost", "Toxic Boost" },
                { "flare boost", "Flare Boost" },
                { "quick feet", "Quick Feet" },
                { "magic bounce", "Magic Bounce" },
                { "mirror armor", "Mirror Armor" },
                { "prankster", "Prankster" },
                { "technician", "Technician" },
                { "adaptability", "Adaptability" },
                { "sheer force", "Sheer Force" },
                { "iron fist", "Iron Fist" },
                { "mega launcher", "Mega Launcher" },
                { "strong jaw", "Strong Jaw" },
                { "tough claws", "Tough Claws" },
                { "pixilate", "Pixilate" },
                { "refrigerate", "Refrigerate" },
                { "aerilate", "Aerilate" },
                { "galvanize", "Galvanize" },
                { "scrappy", "Scrappy" },
                { "regenerator", "Regenerator" },
                { "natural cure", "Natural Cure" },
                { "poison point", "Poison Point" },
                { "static", "Static" },
                { "flame body", "Flame Body" },
                { "effect spore", "Effect Spore" },
                { "rough skin", "Rough Skin" },
                { "iron barbs", "Iron Barbs" },
                { "aftermath", "Aftermath" },
                { "cute charm", "Cute Charm" },
                { "cursed body", "Cursed Body" },
                { "shadow tag", "Shadow Tag" },
                { "arena trap", "Arena Trap" },
                { "magnet pull", "Magnet Pull" },
                { "weak armor", "Weak Armor" },
                { "stamina", "Stamina" },
                { "berserk", "Berserk" },
                { "emergency exit", "Emergency Exit" },
                { "wimp out", "Wimp Out" },
                { "water compaction", "Water Compaction" },
                { "sand spit", "Sand Spit" },
                { "anger point", "Anger Point" },
                { "white smoke", "White Smoke" },
                { "clear body", "Clear Body" },
                { "full metal body", "Full Metal Body" },
                { "hyper cutter", "Hyper Cutter" },
                { "keen eye", "Keen Eye" },
                { "big pecks", "Big Pecks" },
                { "own tempo", "Own Tempo" },
                { "inner focus", "Inner Focus" },
                { "oblivious", "Oblivious" },
                { "limber", "Limber" },
                { "insomnia", "Insomnia" },
                { "vital spirit", "Vital Spirit" },
                { "immunity", "Immunity" },
                { "water veil", "Water Veil" },
                { "magma armor", "Magma Armor" },
                { "sand veil", "Sand Veil" },
                { "snow cloak", "Snow Cloak" },
                { "tangled feet", "Tangled Feet" },
                { "air lock", "Air Lock" },
                { "cloud nine", "Cloud Nine" },
                { "overcoat", "Overcoat" },
                { "sap sipper", "Sap Sipper" },
                { "steam engine", "Steam Engine" },
                { "intrepid sword", "Intrepid Sword" },
                { "dauntless shield", "Dauntless Shield" },
                { "chilling neigh", "Chilling Neigh" },
                { "grim neigh", "Grim Neigh" },
                { "as one", "As One" },
                { "curious medicine", "Curious Medicine" },
                { "gulp missile", "Gulp Missile" },
                { "ice face", "Ice Face" },
                { "mimicry", "Mimicry" },
                { "power spot", "Power Spot" },
                { "screen cleaner", "Screen Cleaner" },
                { "steely spirit", "Steely Spirit" },
                { "perish body", "Perish Body" },
                { "wandering spirit", "Wandering Spirit" },
                { "gorilla tactics", "Gorilla Tactics" },
                { "neutralizing gas", "Neutralizing Gas" },
                { "pastel veil", "Pastel Veil" },
                { "hunger switch", "Hunger Switch" },
                { "quick draw", "Quick Draw" },
                { "unseen fist", "Unseen Fist" },
                { "transistor", "Transistor" },
                { "dragon's maw", "Dragon's Maw" },
                { "thermal exchange", "Thermal Exchange" },
                { "anger shell", "Anger Shell" },
                { "purifying salt", "Purifying Salt" },
                { "well-baked body", "Well-Baked Body" },
                { "wind rider", "Wind Rider" },
                { "guard dog", "Guard Dog" },
                { "rocky payload", "Rocky Payload" },
                { "wind power", "Wind Power" },
                { "zero to hero", "Zero to Hero" },
                { "commander", "Commander" },
                { "electromorphosis", "Electromorphosis" },
                { "opportunist", "Opportunist" },
                { "cud chew", "Cud Chew" },
                { "sharpness", "Sharpness" },
                { "supreme overlord", "Supreme Overlord" },
                { "costar", "Costar" },
                { "toxic debris", "Toxic Debris" },
                { "armor tail", "Armor Tail" },
                { "earth eater", "Earth Eater" },
                { "mycelium might", "Mycelium Might" },
                { "hospitality", "Hospitality" },
                { "minds eye", "Mind's Eye" },
                { "embody aspect", "Embody Aspect" },
                { "toxic chain", "Toxic Chain" },
                { "supersweet syrup", "Supersweet Syrup" },
                { "hadron engine", "Hadron Engine" },
                { "orichalcum pulse", "Orichalcum Pulse" },
                { "protosynthesis", "Protosynthesis" },
                { "quark drive", "Quark Drive" },
                { "good as gold", "Good as Gold" },
                { "vessel of ruin", "Vessel of Ruin" },
                { "sword of ruin", "Sword of Ruin" },
                { "tablets of ruin", "Tablets of Ruin" },
                { "beads of ruin", "Beads of Ruin" },
                { "lingering aroma", "Lingering Aroma" },
                { "seed sower", "Seed Sower" },
                { "thermal exchange", "Thermal Exchange" },
                // Additional abilities
                { "berserk", "Berserk" },
                { "analytic", "Analytic" },
                { "harvest", "Harvest" },
                { "illusion", "Illusion" },
                { "pickpocket", "Pickpocket" },
                { "receiver", "Receiver" },
                { "power of alchemy", "Power of Alchemy" },
                { "symbiosis", "Symbiosis" },
                { "stakeout", "Stakeout" },
                { "battery", "Battery" },
                { "fluffy", "Fluffy" },
                { "dazzling", "Dazzling" },
                { "queenly majesty", "Queenly Majesty" },
                { "innards out", "Innards Out" },
                { "stall", "Stall" },
                { "slow start", "Slow Start" },
                { "truant", "Truant" },
                { "schooling", "Schooling" },
                { "shields down", "Shields Down" },
                { "disguise", "Disguise" },
                { "battle bond", "Battle Bond" },
                { "power construct", "Power Construct" },
                { "corrosion", "Corrosion" },
                { "comatose", "Comatose" },
                { "dancer", "Dancer" },
                { "ball fetch", "Ball Fetch" },
                { "cotton down", "Cotton Down" },
                { "propeller tail", "Propeller Tail" },
                { "ice scales", "Ice Scales" },
                { "ripen", "Ripen" },
                { "stalwart", "Stalwart" },
        };

        // Matching is a plain substring test on the lowercased message, and the first table entry
        // that matches wins. A phrase that contains a shorter entry must therefore sit above it,
        // or the shorter entry claims the message first.
        for (String[] ability : knownAbilities) {
            if (lower.contains(ability[0])) {
                AbilityPopupRenderer.showAbilityPopup(pokemonName, ability[1]);
                CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Ability popup: {} - {}",
                        pokemonName, ability[1]);
                // Only one popup per message, even when the text contains several ability phrases.
                return; // Only show one ability per message
            }
        }
    }

    // ========== Switch-out Parsing ==========

    private static void parseSwitchOut(String message) {
        String lower = message.toLowerCase();

        // Pokemon-initiated switch-outs
        boolean isSwitchOut = lower.contains("withdrew") || // "Trainer withdrew Flygon!"
                lower.contains("come back") || // "Flygon, come back!"
                lower.contains("that's enough") || // "Flygon, that's enough!"
                lower.contains("switch out") || // "Flygon, switch out!"
                lower.contains("switched out") || // "Flygon switched out!"
                lower.contains("was dragged out") || // "Flygon was dragged out!"
                lower.contains("was blown away"); // "Flygon was blown away!"

        if (isSwitchOut) {
            // Extract the Pokemon name that's switching out
            String pokemonName = extractSwitchOutPokemonName(message);
            // A null name means nothing is cleared for this message.
            if (pokemonName != null) {
                // Clear stat stages and volatile status for the Pokemon that switched out
                // In Pokemon, stat changes are reset when a Pokemon switches out
                clearStatStagesForPokemon(pokemonName);
                // Stat stages are cleared before volatile status. Both are keyed by name only, so
                // both sides' entries for that name are affected.
                clearVolatileStatus(pokemonName);
                CobblemonBattleInfoClient.debug(
                        "[BattleMessageSubscriber] Cleared stat stages and volatile status for switched-out Pokemon: {}",
                        pokemonName);
            }
        }
    }

    /**
     * Extracts the Pokemon name from specific switch-out messages.
     * Examples:
     * - "Trainer withdrew Flygon!" → "Flygon"
     * - "Flygon, come back!" → "Flygon"
     * - "Flygon was dragged out!" → "Flygon"
     */
    private static String extractSwitchOutPokemonName(String message) {
        String lower = message.toLowerCase();

        // Pattern: "[Trainer] withdrew [Pokemon]!" - Pokemon name comes AFTER "withdrew"
        if (lower.contains("withdrew")) {
            int idx = lower.indexOf("withdrew");
            if (idx >= 0) {
                // Get the text after "withdrew" and extract until "!" or ","
                String afterWithdrew = message.substring(idx + "withdrew ".length()).trim();
                int endIdx = afterWithdrew.indexOf('!');
                // The test is > 0, not >= 0, so a '!' or ',' right at the start is ignored and the
                // next delimiter or the first word is tried instead.
                if (endIdx > 0) {
                    return afterWithdrew.substring(0, endIdx).trim();
                }
                endIdx = afterWithdrew.indexOf(',');
                if (endIdx > 0) {
                    return afterWithdrew.substring(0, endIdx).trim();
                }
                // If no delimiter, get the first word
                String[] words = afterWithdrew.split("\\s+");
                if (words.length > 0) {
                    return words[0].replaceAll("[!.,]", "").trim();
                }
            }
        }

        // Pattern: "[Owner's ]Pokemon was dragged out" or "[Owner's ]Pokemon was blown away"
        if (lower.contains("was dragged out") || lower.contains("was blown away")) {
            // Find the " was " position
            int wasIdx = lower.indexOf(" was ");
            if (wasIdx > 0) {
                // Get text before " was " and extract after "'s "
                String beforeWas = message.substring(0, wasIdx).trim();
                // Pokemon name follows an owner's "'s " prefix, if there is one
                int apostropheS = beforeWas.lastIndexOf("'s ");
                // lastIndexOf picks the final "'s ", and +3 skips the apostrophe, the 's' and the
                // space, so the example above yields "Flygon". An "'s " at index 0 is not treated
                // as an owner prefix.
                if (apostropheS > 0) {
                    return beforeWas.substring(apostropheS + 3).trim();
                }
                // No owner prefix - the whole text before " was " is the name
                return beforeWas;
            }
        }

        // Pattern: "[Pokemon], come back" or "[Pokemon], that's enough"
        if (lower.contains(", come back") || lower.contains(", that's enough")) {
            // Only the first comma counts, so "Flygon, come back!" yields "Flygon". With an owner
            // prefix, the part after the last "'s " is used.
            int commaIdx = message.indexOf(',');
            if (commaIdx > 0) {
                String beforeComma = message.substring(0, commaIdx).trim();
                // Pokemon name follows an owner's "'s " prefix, if there is one
                int apostropheS = beforeComma.lastIndexOf("'s ");
                if (apostropheS > 0) {
                    return beforeComma.substring(apostropheS + 3).trim();
                }
                // No owner prefix - the whole text before the comma is the name
                return beforeComma;
            }
        }

        // Messages matched in parseSwitchOut only by "switch out" or "switched out" reach here and
        // yield null.
        return null;
    }

    /**
     * Clears all stat stages for the specified Pokemon.
     * Stat stages are reset when a Pokemon switches out in the main Pokemon series.
     * Clears stats for both player and opponent sides since we don't know which side the displayed Pokemon is on.
     */
    private static void clearStatStagesForPokemon(String pokemonName) {
        // A null name returns early, so a failed extraction never triggers the broad match below.
        if (pokemonName == null)
            return;

        // Try multiple key formats since the Pokemon could be on either side
        String lowerName = pokemonName.toLowerCase();

        // Remove keys for both sides and all case variations
        statStages.remove(pokemonName);
        // Exact removals cover bare keys in their given case and lowercased, plus both
        // side-prefixed keys built by makeSidedKey.
        statStages.remove(lowerName);
        statStages.remove(makeSidedKey("player", pokemonName));
        statStages.remove(makeSidedKey("opponent", pokemonName));

        // Also check case-insensitive matches for side-prefixed keys
        statStages.entrySet().removeIf(entry -> {
            String key = entry.getKey();
            String keyLower = key.toLowerCase();
            // Check if the key contains the Pokemon name (after side prefix) - case insensitive
            if (key.equalsIgnoreCase(pokemonName)
                    || keyLower.contains(lowerName)
                    || lowerName.contains(keyLower)) {
                return true;
            }
            // Check for side-prefixed keys where the Pokemon name part matches
            if (key.contains("_")) {
                // The name part starts after the first underscore, so "opponent_Mr_Mime" gives
                // "Mr_Mime".
                String namePart = key.substring(key.indexOf("_") + 1);
                if (namePart.equalsIgnoreCase(pokemonName) || namePart.equalsIgnoreCase(lowerName)) {
                    return true;
                }
            }
            return false;
        });

        CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Stat stages after clearing {}: {}",
                pokemonName, statStages);
    }

    /**
     * Clears only the negative stat stages for one Pokemon, keeping its boosts.
     * 
     * @param statKey     The side-prefixed Pokemon key (e.g., "player_Pikachu") to clear
     * @param pokemonName The Pokemon name (not used)
     * @return true if any stages were removed
     */
    private static boolean clearNegativeStatStages(String statKey, String pokemonName) {
        // statKey must be the side-prefixed key. The pokemonName argument is never read.
        if (statKey == null) return false;

        Map<String, Integer> stages = statStages.get(statKey);
        if (stages == null || stages.isEmpty())
            return false;

        // Only drops are removed and boosts stay. Example: {attack=-1, speed=2} becomes {speed=2},
        // and the call returns true. Null values are left in place.
        boolean removed = stages.entrySet().removeIf(e -> e.getValue() != null && e.getValue() < 0);

        // Remove empty map
        if (stages.isEmpty()) {
            statStages.remove(statKey);
        }

        // False also covers a missing or already empty map.
        return removed;
    }

    /**
     * Extracts Pokemon name from messages like:
     * "Porygon-Z's stats were boosted!" -> "Porygon-Z"
     * "The opposing Porygon-Z's stats were boosted!" -> "Porygon-Z"
     */
    /**
     * Extracts Pokemon name from battle messages.
     * Handles both owner-prefixed and bare Pokemon names.
     * Examples:
     * - "The opposing Plusle's stats were lowered!" → "Plusle"
     * - "Plusle's stats were lowered!" → "Plusle"
     * Returns null if the message has no "'s " pattern.
     */
    private static String extractPokemonName(String message) {
        // Only the exact-case prefix "The opposing " is stripped. A lowercase "the opposing" stays
        // in the text.
        String workingMessage = message;

        // Remove "The opposing" prefix
        if (workingMessage.startsWith("The opposing ")) {
            workingMessage = workingMessage.substring("The opposing ".length());
        }

        // Find the FIRST apostrophe-s pattern in the message
        int firstApostrophe = workingMessage.indexOf("'s ");
        // An "'s " at index 0 has no name before it, so it is treated the same as no apostrophe
        // and returns null.
        if (firstApostrophe <= 0) {
            // No apostrophe pattern - can't extract a Pokemon name reliably
            return null;
        }

        // Try to find a second 's pattern
        int secondApostrophe = workingMessage.indexOf("'s ", firstApostrophe + 3);

        // Example: "Trainer's Pikachu's Attack rose!" gives "Pikachu", the text between the two
        // "'s " marks.
        if (secondApostrophe > 0) {
            // There are 2+ apostrophes - Pokemon name is between first and second
            // Pattern: "[Possibly Owner's ]Pokemon's stats"
            String pokemon = workingMessage.substring(firstApostrophe + 3, secondApostrophe).trim();
            CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Extracted Pokemon (between apostrophes): {}",
                    pokemon);
            return pokemon;
        }

        // Only ONE apostrophe - could be:
        // 1. "Owner's Pokemon used..." -> Pokemon is after apostrophe
        // 2. "Pokemon's stats..." (bare Pokemon name)

        // Get text before and after the apostrophe
        String beforeApostrophe = workingMessage.substring(0, firstApostrophe).trim();
        String afterApostrophe = workingMessage.substring(firstApostrophe + 3).trim();

        // Extract the word after the apostrophe
        String[] words = afterApostrophe.split(" ");
        if (words.length > 0) {
            String firstWord = words[0].trim();

            // If first word after apostrophe starts with uppercase, it's likely a Pokemon name
            // Example: "Owner's Pikachu used..."
            // If it's lowercase, it's likely an action word like "stats", "speed", etc.
            if (!firstWord.isEmpty() && Character.isUpperCase(firstWord.charAt(0))) {
                // Also check it's not a common stat word that follows "Pokemon's"
                String lowerFirst = firstWord.toLowerCase();
                if (!lowerFirst.equals("attack") && !lowerFirst.equals("defense") &&
                        !lowerFirst.equals("speed") && !lowerFirst.equals("special") &&
                        !lowerFirst.equals("accuracy") && !lowerFirst.equals("evasion") &&
                        !lowerFirst.equals("evasiveness") && !lowerFirst.equals("hp") &&
                        !lowerFirst.equals("sand") && !lowerFirst.equals("drizzle") &&
                        !lowerFirst.equals("drought") && !lowerFirst.equals("snow") &&
                        !lowerFirst.equals("heal") && !lowerFirst.equals("leech") &&
                        !lowerFirst.equals("substitute") && !lowerFirst.equals("stat")) {
                    CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Extracted Pokemon (after owner): {}",
                            firstWord);
                    return firstWord;
                }
            }
        }

        // Fall back to the text before the apostrophe
        String pokemon = beforeApostrophe;
        CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Extracted Pokemon (first part): {}", pokemon);
        return pokemon;
    }

    // ========== Reset ==========

    /**
     * Resets all BattleMessageSubscriber static state between battles.
     */
    private static void reset() {
        // Battle state fields
        currentWeather = "";
        currentTerrain = "";
        weatherTurns = 0;
        terrainTurns = 0;
        trickRoomTurns = 0;
        weatherStartTurn = 0;
        terrainStartTurn = 0;
        hasWeatherRock = false;
        waterSportTurns = 0;
        mudSportTurns = 0;
        gravityTurns = 0;

        // Player/team state
        statStages.clear();
        pendingBatonPassStats.clear();
        screens.clear();
        hazards.clear();
        leechSeeded.clear();
        ingrained.clear();
        aquaRing.clear();
        hasSubstitute.clear();
        confused.clear();
        identified.clear();
        tailwind.clear();
        terastallized.clear();
        soaked.clear();
        burnedUp.clear();
        roosted.clear();
        megaEvolved.clear();
        magnetRise.clear();
        telekinesis.clear();
        smackDownGrounded.clear();
        pokemonMovePP.clear();

        // Side/id tracking
        localPlayerPokemon.clear();
        opponentPokemon.clear();
        ownerTextToSide.clear();

        // Misc
        transformedTypes.clear();
        heldItems.clear();
        doubleShocked.clear();
        lastBurnUpDoubleShockSide.clear();

        wonderRoomTurns = 0;
        magicRoomTurns = 0;
        hasLightClay = false;
        embargo.clear();
        healBlock.clear();
        // The subscription flag and last battle are cleared too, so the next battle starts
        // unsubscribed with no turn history.
        subscribed = false;
        lastBattle = null;
        lastTurnNumber = 0;
        currentTurnNumber = 0;
        lastPokemonName = null;
        currentActivePlayerPokemon = null;
        currentActiveOpponentPokemon = null;
        // Every pending slot holds a single name or side between a move message and its follow-up.
        // It is nulled here so a half-paired message cannot attach to the next battle.
        pendingStatMessage = null;
        pendingSoakPokemon = null;
        pendingTeraPokemon = null;
        pendingBurnUpPokemon = null;
        pendingDoubleShockPokemon = null;
        pendingMagnetRisePokemon = null;
        pendingTelekinesisMessage = null;
        pendingHealBlockPokemon = null;
        pendingEmbargoPokemon = null;
        pendingSafeguardSide = null;
        pendingLuckyChantSide = null;
        pendingMistSide = null;
        pendingSendOutTrainer = null;
        pendingTransformTypePokemon = null;
        pendingTransformTypeName = null;
        pendingIngrainPokemon = null;
        pendingAquaRingPokemon = null;
        pendingAddedType = null;
        pendingReflectTypePokemon = null;
        pendingReflectTypeTarget = null;
        pendingMeloettaFormPokemon = null;
        addedTypes.clear();
        reflectTypes.clear();
        meloettaForm.clear();
        // setLength(0) empties the final builder while keeping the same instance.
        messageBuffer.setLength(0);
        lastBufferMessageTime = 0;
        // Helper state in the renderer and colorizer is reset after this class's own state.
        TurnCounterRenderer.reset();
        BattleMessageColorizer.clearOpponentPokemon();
    }
}
