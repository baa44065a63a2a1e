package name.modid.client;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import name.modid.CobblemonBattleInfoClient;

// Parses battle log messages to track field screens, Tera types, soak, Burn Up, Double Shock,
// and Meloetta form changes.
public class BattleMessageSubscriber {

    // Track Tailwind state - maps side to turns remaining
    private static final Map<String, Integer> tailwind = new ConcurrentHashMap<>();

    // Track Terastallized Pokemon - maps pokemon name/side to Tera type
    private static final Map<String, String> terastallized = new ConcurrentHashMap<>();

    // Track soaked Pokemon - maps pokemon name to true (now pure Water type)
    private static final Map<String, Boolean> soaked = new ConcurrentHashMap<>();

    // Track Burn Up users - maps pokemon name to true (lost Fire type)
    private static final Map<String, Boolean> burnedUp = new ConcurrentHashMap<>();

    // Track Double Shock users - maps pokemon name to true (lost Electric type)
    private static final Map<String, Boolean> doubleShocked = new ConcurrentHashMap<>();

    // Track pending Burn Up - after "used Burn Up", we apply this on "???'s type!"
    private static String pendingBurnUpPokemon = null;

    // Track pending Double Shock - after "used Double Shock", we apply this on "???'s type!"
    private static String pendingDoubleShockPokemon = null;

    // Track pending soak - set when a "transformed into" line arrives without the full "the Water type"
    private static String pendingSoakPokemon = null;

    // Track the last Pokemon seen in a "'s " line - likely soak victim for the multi-line format
    private static String pendingSoakTarget = null;

    // Track pending Tera from a previous message that did not yet contain the Tera type
    private static String pendingTeraPokemon = null;
    /**
     * Meaningful only while pendingTeraPokemon is non-null. It is set from determineSide at the
     * same moment and is null when no side could be found.
     */
    private static String pendingTeraSide = null;

    // Track pending Safeguard activation - "cloaked" line without "Mystical Veil" on it yet
    private static String pendingSafeguardSide = null;

    // Track pending Lucky Chant activation - "shielded" line without "critical hits" on it yet
    private static String pendingLuckyChantSide = null;

    // Track pending Mist activation - "team became" line without "shrouded in Mist" on it yet
    private static String pendingMistSide = null;

    /**
     * Parses Safeguard messages
     *
     * KNOWLEDGE:
     * - "...the team cloaked themselves in Mystical Veil!" => set Safeguard (5 turns)
     * - "used Safeguard" => set Safeguard (5 turns)
     * - "...Safeguard wore off" => remove Safeguard
     *
     * Supports 2-line format for Safeguard activation.
     */
    private static void parseSafeguard(String text) {
        // Matching uses toLowerCase() with the default locale, and all the phrases checked are
        // lowercase ASCII.
        final String lower = text.toLowerCase();

        // Check for pending Safeguard continuation from previous message
        if (pendingSafeguardSide != null && lower.contains("mystical veil")) {
            setScreen(pendingSafeguardSide, "Safeguard", 5);
            CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] {} set Safeguard (5 turns) [from continuation]", pendingSafeguardSide);
            pendingSafeguardSide = null;
            return;
        }

        // Pattern: "used Safeguard" => set, "...wore off/faded/ended/no longer protected" => remove
        if (lower.contains("safeguard")) {
            final String pokemonName = extractPokemonName(text);
            final String side = determineSide(pokemonName, text);

            // Expiry wording is checked before "used safeguard", so a line containing both only
            // removes the screen.
            if (lower.contains("wore off") || lower.contains("faded") || lower.contains("ended") ||
                lower.contains("no longer protected")) {
                removeScreen(side, "Safeguard");
                CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] {} Safeguard ended", side);
            } else if (lower.contains("used safeguard")) {
                setScreen(side, "Safeguard", 5);
                CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] {} set Safeguard (5 turns)", side);
            }
        }

        // Handle multi-line format: "...the team cloaked themselves" then next line has "in Mystical Veil!"
        if (lower.contains("cloaked") || lower.contains("your team cloaked")) {
            // The side comes from the word "your" alone, and everything else is treated as the
            // opponent.
            final String side = lower.contains("your") ? "player" : "opponent";

            // Check if this message already contains "Mystical Veil" (single-line format)
            if (lower.contains("mystical veil")) {
                // Single-line format: set Safeguard immediately
                setScreen(side, "Safeguard", 5);
                CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] {} set Safeguard (5 turns) [from cloaked message]", side);
                // A completed single-line activation discards any older pending Safeguard.
                pendingSafeguardSide = null;
            } else {
                // Multi-line format: track as pending
                pendingSafeguardSide = side;
                CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Pending Safeguard for side: {}", side);
            }
        }
    }

    /**
     * Parses Mist messages
     *
     * KNOWLEDGE:
     * - "...the team became shrouded in Mist!" => set Mist (5 turns)
     * - "...no longer protected by Mist" => remove Mist
     * - "used Mist" => set Mist (5 turns)
     *
     * Supports 2-line format for Mist activation.
     * Ignores Misty Terrain (different from Mist move)
     */
    private static void parseMist(String text) {
        final String lower = text.toLowerCase();

        // Ignore Misty Terrain - it's different from Mist move
        final boolean isMistyTerrain = lower.contains("misty terrain");

        // Check for Mist expiration message (e.g., "...'s team is no longer protected by Mist!")
        // This runs BEFORE the continuation check
        if (!isMistyTerrain && (lower.contains("no longer protected by mist") ||
            (lower.contains("mist") && (lower.contains("wore off") || lower.contains("faded") || lower.contains("ended"))))) {
            // Determine which side the Mist is for
            String side;
            // "your" or "ally" is checked before the opponent words, so a line with both kinds of
            // word resolves to the player.
            if (lower.contains("your") || lower.contains("ally")) {
                side = "player";
            } else if (lower.contains("opposing") || lower.contains("foe") || lower.contains("enemy")) {
                side = "opponent";
            } else {
                // Try to extract Pokemon name and determine side
                final String pokemonName = extractPokemonName(text);
                side = determineSide(pokemonName, text);
            }
            removeScreen(side, "Mist");
            CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] {} Mist ended (no longer protected)", side);
            return;
        }

        // Check for pending Mist continuation from previous message
        if (pendingMistSide != null && !isMistyTerrain && lower.contains("shrouded in mist")) {
            setScreen(pendingMistSide, "Mist", 5);
            CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] {} set Mist (5 turns) [from continuation]", pendingMistSide);
            pendingMistSide = null;
            return;
        }

        // Pattern: "...the team became shrouded in Mist!" => set Mist (5 turns)
        if (lower.contains("team became")) {
            final String side = lower.contains("your") ? "player" : "opponent";
            if (lower.contains("shrouded in mist")) {
                setScreen(side, "Mist", 5);
                CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] {} set Mist (5 turns)", side);
            } else {
                // Track as pending for the next message
                pendingMistSide = side;
                CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Pending Mist for side: {}", side);
            }
            return;
        }

        // Pattern: "used Mist!" => set Mist (5 turns)
        // Only apply to actual Mist move, not Misty Terrain
        if (!isMistyTerrain && lower.contains("mist")) {
            final String pokemonName = extractPokemonName(text);
            final String side = determineSide(pokemonName, text);
            // Other lines that mention "mist" reach this point but change nothing.
            if (lower.contains("used mist")) {
                setScreen(side, "Mist", 5);
                CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] {} set Mist (5 turns) [from used mist]", side);
                return;
            }
        }
    }

    /**
     * Parses Lucky Chant messages
     *
     * KNOWLEDGE:
     * - "...shielded the team from critical hits!" => set Lucky Chant (5 turns)
     * - "used Lucky Chant" => set Lucky Chant (5 turns)
     * - "...Lucky Chant wore off" => remove Lucky Chant
     *
     * Supports 2-line format: first line sets pending, next line gives confirmation
     */
    private static void parseLuckyChant(String text) {
        final String lower = text.toLowerCase();

        // Check for pending Lucky Chant continuation from previous message
        if (pendingLuckyChantSide != null && (lower.contains("critical hits") || lower.contains("team from"))) {
            setScreen(pendingLuckyChantSide, "Lucky Chant", 5);
            CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] {} set Lucky Chant (5 turns) [from continuation]", pendingLuckyChantSide);
            pendingLuckyChantSide = null;
            return;
        }

        // Check for Lucky Chant activation
        if (lower.contains("lucky chant")) {
            final String pokemonName = extractPokemonName(text);
            final String side = determineSide(pokemonName, text);

            if (lower.contains("wore off") || lower.contains("faded") || lower.contains("ended")) {
                // Lucky Chant expiring
                removeScreen(side, "Lucky Chant");
                CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] {} Lucky Chant ended", side);
            } else if (lower.contains("used lucky chant")) {
                // Set Lucky Chant immediately when used
                setScreen(side, "Lucky Chant", 5);
                CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] {} set Lucky Chant (5 turns)", side);
            } else if (lower.contains("shielded")) {
                final String targetSide = lower.contains("your") ? "player" : "opponent";
                // If the message already mentions "critical hits", apply immediately
                if (lower.contains("critical hits")) {
                    setScreen(targetSide, "Lucky Chant", 5);
                    CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] {} set Lucky Chant (5 turns) [from shielded message]", targetSide);
                } else {
                    pendingLuckyChantSide = targetSide;
                    CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Pending Lucky Chant for side: {}", targetSide);
                }
            }
        }
    }

    /**
     * Parses Tailwind messages
     *
     * KNOWLEDGE:
     * - "...blew from behind!" => set Tailwind (4 turns)
     * - "...petered out!" => remove Tailwind
     * - Tailwind lasts exactly 4 turns
     */
    private static void parseTailwind(String text) {
        final String lower = text.toLowerCase();

        // Check for Tailwind-related messages
        if (lower.contains("tailwind")) {
            final String pokemonName = extractPokemonName(text);
            final String side = determineSide(pokemonName, text);

            // Expiry and activation both need "tailwind" on the same line. Expiry wins if a line
            // has words for both.
            if (lower.contains("petered out") || lower.contains("wore off") || lower.contains("subsided")) {
                // Tailwind expiring
                tailwind.remove(side);
                CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] {} Tailwind ended", side);
            } else if (lower.contains("blew from behind") || lower.contains("used tailwind")) {
                // Tailwind activating - set to 4 turns
                tailwind.put(side, 4);
                CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] {} Tailwind activated!", side);
            }
        }
    }

    /**
     * Parses Terastallization messages and extracts Pokemon + Tera type
     *
     * Supports multiple formats:
     * 1. Single-line: the "terastalliz" message already names the type
     * 2. Two-line: a "terastalliz" message without type, followed by a line naming the type
     * 3. "X has" line followed by a line like "terastallized into Type type!"
     */
    private static void parseTerastallization(String text) {
        final String lower = text.toLowerCase();
        CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] parseTerastallization checking: '{}'", text);

        // Check if this line contains the Tera type (continuation from previous message)
        if (pendingTeraPokemon != null) {
            final String teraType = extractTeraType(text);
            if (teraType != null) {
                final String pokemonLower = pendingTeraPokemon.toLowerCase();
                // Stored under the plain lowercase name and, when a side is known, under the side
                // key as well, so lookups with or without a side find it.
                terastallized.put(pokemonLower, teraType);
                // Also store with full side key
                if (pendingTeraSide != null) {
                    final String sidedKey = makeSidedKey(pendingTeraSide, pokemonLower);
                    terastallized.put(sidedKey, teraType);
                    CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] {} terastallized to {} type! (from continuation, side: {})",
                        pendingTeraPokemon, teraType, pendingTeraSide);
                } else {
                    CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] {} terastallized to {} type! (from continuation)",
                        pendingTeraPokemon, teraType);
                }
                pendingTeraPokemon = null;
                pendingTeraSide = null;
                return;
            } else if (lower.contains("terastalliz")) {
                // Another Tera message without a type - still waiting for type
                CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Still waiting for Tera type, pending: {}", pendingTeraPokemon);
                return;
            }
        }

        // Handle a message mentioning terastallization
        if (lower.contains("terastalliz")) {
            final String pokemonName = extractPokemonName(text);
            final String teraType = extractTeraType(text);

            CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Tera message - Pokemon: '{}', Type: '{}'", pokemonName, teraType);

            // Both name and type are needed to record at once. A "terastalliz" line with no
            // extractable name falls through to the bare return below and leaves the pending state
            // as it was.
            if (pokemonName != null && teraType != null) {
                // The type is already in this message
                final String pokemonLower = pokemonName.toLowerCase();
                final String side = determineSide(pokemonName, text);
                terastallized.put(pokemonLower, teraType);
                // Also store with full side key
                if (side != null) {
                    final String sidedKey = makeSidedKey(side, pokemonLower);
                    terastallized.put(sidedKey, teraType);
                    CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] {} terastallized to {} type! (side: {})",
                        pokemonName, teraType, side);
                } else {
                    CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] {} terastallized to {} type!", pokemonName, teraType);
                }
                pendingTeraPokemon = null;
                pendingTeraSide = null;
                return;
            } else if (pokemonName != null) {
                // No type in this message - wait for the next one
                pendingTeraPokemon = pokemonName;
                pendingTeraSide = determineSide(pokemonName, text);
                CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Pending Tera for: {}, side: {}, waiting for type", pokemonName, pendingTeraSide);
                return;
            }
            return;
        }

        // Handle "X has" line - the next message contains the Tera type
        if ((lower.contains("'s ") || lower.contains("'s ")) && lower.trim().endsWith(" has") && !lower.contains("used")) {
            // Extract Pokemon name from "X has"
            final String pokemonName = extractPokemonName(text);
            if (pokemonName != null) {
                pendingTeraPokemon = pokemonName;
                pendingTeraSide = determineSide(pokemonName, text);
                CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Pending Tera (from 'has' line) for: {}, side: {}", pokemonName, pendingTeraSide);
            }
            return;
        }

        // Handle a continuation line that only names the type, e.g. "terastallized into Water type!"
        if (pendingTeraPokemon != null && (lower.contains("-type") || lower.contains(" type"))) {
            final String teraType = extractTeraType(text);
            if (teraType != null) {
                final String pokemonLower = pendingTeraPokemon.toLowerCase();
                terastallized.put(pokemonLower, teraType);
                // Also store with full side key
                if (pendingTeraSide != null) {
                    final String sidedKey = makeSidedKey(pendingTeraSide, pokemonLower);
                    terastallized.put(sidedKey, teraType);
                    CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] {} terastallized to {} type! (from type-only line, side: {})",
                        pendingTeraPokemon, teraType, pendingTeraSide);
                } else {
                    CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] {} terastallized to {} type! (from type-only line)",
                        pendingTeraPokemon, teraType);
                }
                pendingTeraPokemon = null;
                pendingTeraSide = null;
                return;
            }
        }

        // If we have a pending Tera and this is a different message with "used", clear it
        if (pendingTeraPokemon != null && lower.contains("used")) {
            CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Clearing pending Tera for {} (interrupted by move usage)", pendingTeraPokemon);
            // Only the pending name is cleared here, so a pending Tera is dropped by the first
            // unrelated line that contains "used".
            pendingTeraPokemon = null;
        }
    }

    /**
     * Extracts Tera type from text like "Rhyperior's Rock-type is" or "the Ice type"
     * Only extracts Tera types if we have a pending Tera OR the message has "terastalliz" keyword
     * This prevents extracting Tera types from regular battle messages
     * Supports all Pokemon types including Stellar
     */
    private static String extractTeraType(String text) {
        // Only extract Tera types if:
        // 1. This is a terastallization message (has "terastalliz" keyword), OR
        // 2. We have a pending Tera (meaning we're in the middle of processing a Tera message)
        final String lower = text.toLowerCase();
        // A line counts as Tera-related only if it says "terastalliz" or a Tera is already
        // pending. Any type word on a later line is read as the pending Pokemon's Tera type. Types
        // are tried in array order and the first match wins, so "stellar" is checked before the
        // others. Example: "terastallized into the Water type!" matches "water type" and returns
        // "Water".
        if (!lower.contains("terastalliz") && pendingTeraPokemon == null) {
            return null; // Not a Tera-related message, skip type extraction
        }

        // All Pokemon types that can be teras
        String[] types = {"stellar", "normal", "fire", "water", "electric", "grass", "ice",
                         "fighting", "poison", "ground", "flying", "psychic", "bug", "rock",
                         "ghost", "dragon", "dark", "steel", "fairy"};
        // Try multiple formats: "Type-type", "Type type", "the Type"
        for (String type : types) {
            if (lower.contains(type + "-type") || lower.contains(type + " type") || lower.contains("the " + type)) {
                // Capitalize first letter
                return type.substring(0, 1).toUpperCase() + type.substring(1);
            }
        }
        return null;
    }

    /**
     * Parses soak effect messages (target becomes pure Water type).
     *
     * Supports multiple formats:
     * 1. Single-line: "The opposing Baltoy transformed into the Water type!"
     * 2. Split lines: "X transformed into" followed by a line with "the Water type"
     * 3. Three lines: a "'s " line, then "Transformed into the Water", then "type!"
     *
     * Sets soaked status to true and tracks pending soak for multi-line format.
     */
    private static void parseSoak(String text) {
        final String lower = text.toLowerCase();

        // Last line of the 3-line format: "type!"
        if (lower.equals("type!") && pendingSoakPokemon != null) {
            soaked.put(pendingSoakPokemon.toLowerCase(), true);
            CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] {} was soaked (now pure Water type)! (3-line)", pendingSoakPokemon);
            pendingSoakPokemon = null;
            return;
        }

        // "transformed into the Water" without "type" on the same line
        // This sets pendingSoakPokemon to wait for "type!" on next line
        if (lower.contains("transformed into the water") && !lower.contains("type")) {
            final int idx = lower.indexOf("transformed into");
            // idx is never -1 here because the phrase was found above. At 0 the line starts with
            // "transformed into", so the name comes from the last "'s " line seen earlier instead.
            if (idx > 0) {
                final String beforeTransformed = text.substring(0, idx).trim();
                final String pokemonName = extractPokemonNameFromPrefix(beforeTransformed);
                if (pokemonName != null && !pokemonName.isEmpty()) {
                    pendingSoakPokemon = pokemonName;
                    CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Pending Soak (3-line) for: {}", pokemonName);
                }
            } else if (pendingSoakTarget != null) {
                // Line starts with "Transformed into the" - Pokemon was stored from "'s" detection
                pendingSoakPokemon = pendingSoakTarget;
                CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Pending Soak (3-line from target) for: {}", pendingSoakPokemon);
            }
            return;
        }

        // Continuation line containing "the Water type"
        if (lower.contains("the water type") && pendingSoakPokemon != null) {
            soaked.put(pendingSoakPokemon.toLowerCase(), true);
            CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] {} was soaked (now pure Water type)!", pendingSoakPokemon);
            pendingSoakPokemon = null;
            return;
        }

        // "transformed into" without "the water" (still waiting)
        if (lower.contains("transformed into") && !lower.contains("the water type") && !lower.contains("the water")) {
            final int idx = lower.indexOf("transformed into");
            if (idx > 0) {
                final String beforeTransformed = text.substring(0, idx).trim();
                final String pokemonName = extractPokemonNameFromPrefix(beforeTransformed);
                if (pokemonName != null && !pokemonName.isEmpty()) {
                    pendingSoakPokemon = pokemonName;
                    CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Pending Soak for: {}", pokemonName);
                }
            }
            return;
        }

        // Single-line format: "X transformed into the Water type!" => mark as soaked
        if (lower.contains("transformed into the water type")) {
            // Try to extract Pokemon from same message
            final int idx = lower.indexOf("transformed into the water type");
            // A line that starts with the phrase carries no name, so nothing is recorded in that
            // case.
            if (idx > 0) {
                final String beforeTransformed = text.substring(0, idx).trim();
                final String pokemonName = extractPokemonNameFromPrefix(beforeTransformed);
                if (pokemonName != null && !pokemonName.isEmpty()) {
                    soaked.put(pokemonName.toLowerCase(), true);
                    CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] {} was soaked (now pure Water type)!", pokemonName);
                }
            }
        }

        // Track last Pokemon with "'s " that could be a soak target
        // Skipped for lines with "transformed", "used", "type" or "fainted"
        if (text.contains("'s ") && !lower.contains("transformed") && !lower.contains("used") &&
            !lower.contains("type") && !lower.contains("fainted")) {
            final String pokemonName = extractPokemonNameFromPrefix(text);
            if (pokemonName != null && !pokemonName.isEmpty()) {
                pendingSoakTarget = pokemonName;
            }
        }
    }

    /**
     * Helper to extract Pokemon name from "The opposing Klink", "Wild Klink" or "Trainer's Klink".
     * Returns the trimmed remainder, which may be empty.
     */
    private static String extractPokemonNameFromPrefix(String prefix) {
        // Remove "The opposing " or "Wild " prefix
        String pokemonName = prefix;
        // The prefixes are matched case-sensitively against the original text, so "the opposing "
        // in lower case is not stripped.
        if (pokemonName.startsWith("The opposing ")) {
            pokemonName = pokemonName.substring("The opposing ".length());
        } else if (pokemonName.startsWith("Wild ")) {
            pokemonName = pokemonName.substring("Wild ".length());
        }
        // Keep only what follows the last "'s "
        if (pokemonName.contains("'s ")) {
            final int apostropheIdx = pokemonName.lastIndexOf("'s ");
            // Skips the three characters of "'s ". Example: "Trainer's Klink" has the match at 7,
            // so substring(10) is "Klink". Using lastIndexOf keeps only the final owner segment.
            pokemonName = pokemonName.substring(apostropheIdx + 3);
        }
        return pokemonName.trim();
    }

    /**
     * Checks if a Pokemon is soaked (now pure Water type) using its side-specific key.
     * Returns false when no side is given.
     */
    public static boolean isSoaked(String side, String pokemonName) {
        if (pokemonName == null) return false;
        // A null or empty side always gives false, so the plain-name entries written by parseSoak
        // are reachable only through the one-argument overload.
        if (side == null || side.isEmpty()) {
            return false;
        }
        final String sidedKey = makeSidedKey(side, pokemonName);
        return soaked.containsKey(sidedKey);
    }

    /**
     * Checks if a Pokemon is soaked without requiring a side parameter.
     * Checks the simple key and the player and opponent side keys.
     */
    public static boolean isSoaked(String pokemonName) {
        if (pokemonName == null) return false;
        final String lower = pokemonName.toLowerCase();

        // Check simple key first
        if (soaked.containsKey(lower)) {
            return true;
        }

        // Check side-prefixed keys
        if (soaked.containsKey(makeSidedKey("player", lower))) {
            return true;
        }
        if (soaked.containsKey(makeSidedKey("opponent", lower))) {
            return true;
        }

        return false;
    }

    /**
     * Parses Burn Up messages (Fire type move that makes the user lose its Fire type).
     *
     * KNOWLEDGE:
     * - "X used Burn Up!" => pending Burn Up for "X"
     * - "???'s type!" => apply Burn Up to pending Pokemon
     * - "X burned itself out" => apply Burn Up to "X"
     */
    private static void parseBurnUp(String text) {
        final String lower = text.toLowerCase();

        // Pattern: "X used Burn Up!" => pending Burn Up
        if (lower.contains("used burn up")) {
            final String pokemonName = extractPokemonName(text);
            if (pokemonName != null) {
                pendingBurnUpPokemon = pokemonName;
                CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Burn Up used by: {}", pokemonName);
            }
            return;
        }

        // Pattern: "???'s type!" => Burn Up applied to pending Pokemon
        if (lower.contains("???") && lower.contains("type!")) {
            // Burn Up and Double Shock both react to this same "???...type!" line. Each one
            // applies only if its own pending name is set, and each pending name stays set across
            // unrelated lines until such a line arrives.
            if (pendingBurnUpPokemon != null) {
                burnedUp.put(pendingBurnUpPokemon.toLowerCase(), true);
                CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] {} used Burn Up and lost Fire type!", pendingBurnUpPokemon);
                pendingBurnUpPokemon = null;
                return;
            }
        }

        // Check for "burned itself out" message which confirms Burn Up
        if (lower.contains("burned itself out")) {
            final int idx = lower.indexOf("burned itself out");
            if (idx > 0) {
                // Everything before the phrase is kept, so "The opposing Klink burned itself out!"
                // is stored under "the opposing klink".
                final String pokemonName = text.substring(0, idx).trim();
                // Remove trailing "'s" if present
                String name = pokemonName;
                // Strips a trailing "'s" so that "Klink's burned itself out" is stored as "klink".
                if (name.endsWith("'s")) {
                    name = name.substring(0, name.length() - 2);
                }
                burnedUp.put(name.toLowerCase(), true);
                CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] {} used Burn Up and lost Fire type!", name);
            }
        }
    }

    /**
     * Parses Double Shock messages (Electric type move that makes the user lose its Electric type).
     *
     * KNOWLEDGE:
     * - "Zapdos used Double Shock!" => pending Double Shock for "Zapdos"
     * - "???'s type!" => apply Double Shock to pending Pokemon
     */
    private static void parseDoubleShock(String text) {
        final String lower = text.toLowerCase();

        // Pattern: "Zapdos used Double Shock!" => pending Double Shock
        if (lower.contains("used double shock")) {
            final String pokemonName = extractPokemonName(text);
            if (pokemonName != null) {
                pendingDoubleShockPokemon = pokemonName;
                CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Double Shock used by: {}", pokemonName);
            }
            return;
        }

        // Pattern: "???'s type!" => Double Shock applied to pending Pokemon
        if (lower.contains("???") && lower.contains("type!")) {
            if (pendingDoubleShockPokemon != null) {
                doubleShocked.put(pendingDoubleShockPokemon.toLowerCase(), true);
                CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] {} used Double Shock and lost Electric type!", pendingDoubleShockPokemon);
                pendingDoubleShockPokemon = null;
                return;
            }
        }
    }

    /**
     * Checks if a Pokemon has used Double Shock and lost its Electric type.
     */
    public static boolean hasDoubleShocked(String side, String pokemonName) {
        if (pokemonName == null) return false;
        if (side == null || side.isEmpty()) {
            return false;
        }
        // The name goes into the key without lowercasing, unlike the one-argument overload below.
        final String sidedKey = makeSidedKey(side, pokemonName);
        return doubleShocked.containsKey(sidedKey);
    }

    /**
     * Checks if a Pokemon has used Double Shock (any side).
     */
    public static boolean hasDoubleShocked(String pokemonName) {
        if (pokemonName == null) return false;
        final String lower = pokemonName.toLowerCase();

        // The one-argument overload lowercases the name before checking the plain key and then
        // both side keys.
        if (doubleShocked.containsKey(lower)) {
            return true;
        }

        if (doubleShocked.containsKey(makeSidedKey("player", lower))) {
            return true;
        }
        if (doubleShocked.containsKey(makeSidedKey("opponent", lower))) {
            return true;
        }

        return false;
    }

    // Track Meloetta form changes
    // Key: pokemon name (lowercase), Value: "aria" (Normal/Psychic) or "pirouette" (Normal/Fighting)
    private static final Map<String, String> meloettaForm = new ConcurrentHashMap<>();

    // Track pending Meloetta form change - "used Relic Song" then "transformed into its Pirouette form"
    private static String pendingMeloettaFormPokemon = null;

    /**
     * Parses Meloetta form change messages (Relic Song form toggle).
     *
     * KNOWLEDGE:
     * - "used Relic Song!" => pending Meloetta form change
     * - "...Pirouette form" => form = "pirouette" (Normal/Fighting)
     * - "...Aria form" => form = "aria" (Normal/Psychic)
     * - Untranslated key fragments "formechange.defaul", "t.temporary.end" or
     *   "formechange.default.temporary.end" => temporary form ended, Pirouette entries are cleared
     */
    private static void parseMeloettaFormChange(String text) {
        final String lower = text.toLowerCase();

        // Pattern 1: "used Relic Song!" => pending Meloetta form change
        if (lower.contains("used relic song")) {
            final String pokemonName = extractPokemonName(text);
            // Only names containing "meloetta", in any case, start a pending form change. Relic
            // Song used by anything else is ignored.
            if (pokemonName != null && pokemonName.toLowerCase().contains("meloetta")) {
                pendingMeloettaFormPokemon = pokemonName;
                CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Relic Song used by Meloetta: {}", pokemonName);
            }
            return;
        }

        // Pattern 2: untranslated "temporary form ended" key (possibly split across lines)
        if (lower.contains("formechange.defaul") ||
            lower.contains("t.temporary.end") ||
            lower.contains("formechange.default.temporary.end")) {
            // Toggle is returning to Aria form - clear any Pirouette state
            meloettaForm.entrySet().removeIf(entry -> entry.getValue().equals("pirouette"));
            CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Meloetta reverted to Aria form (Normal/Psychic) - temporary form ended");
            pendingMeloettaFormPokemon = null;
            return;
        }

        // Pattern 3: "transformed into its" without "form" - the form name follows on the next line
        if (lower.contains("transformed into its") && !lower.contains("form")) {
            // Only track if we don't already have a pending Pokemon
            if (pendingMeloettaFormPokemon == null) {
                final String pokemonName = extractPokemonName(text);
                if (pokemonName != null && pokemonName.toLowerCase().contains("meloetta")) {
                    pendingMeloettaFormPokemon = pokemonName;
                    CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Meloetta transforming (from combined text): {}", pokemonName);
                }
            }
            return;
        }

        // Pattern 4: "Pirouette form" → Normal/Fighting
        if (lower.contains("pirouette form")) {
            // The pending name takes precedence over any name found on this line.
            final String pokemonName = pendingMeloettaFormPokemon != null ? pendingMeloettaFormPokemon : extractPokemonName(text);
            if (pokemonName != null) {
                meloettaForm.put(pokemonName.toLowerCase(), "pirouette");
                CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Meloetta transformed to Pirouette form (Normal/Fighting): {}", pokemonName);
            } else {
                // Fallback: assume it's Meloetta if pattern matches
                meloettaForm.put("meloetta", "pirouette");
                CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Meloetta transformed to Pirouette form (Normal/Fighting)");
            }
            pendingMeloettaFormPokemon = null;
            return;
        }

        // Pattern 5: "Aria form" → Normal/Psychic
        if (lower.contains("aria form")) {
            final String pokemonName = pendingMeloettaFormPokemon != null ? pendingMeloettaFormPokemon : extractPokemonName(text);
            if (pokemonName != null) {
                meloettaForm.put(pokemonName.toLowerCase(), "aria");
                CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Meloetta transformed to Aria form (Normal/Psychic): {}", pokemonName);
            } else {
                // Fallback: assume it's Meloetta if pattern matches
                meloettaForm.put("meloetta", "aria");
                CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Meloetta transformed to Aria form (Normal/Psychic)");
            }
            pendingMeloettaFormPokemon = null;
            return;
        }
    }

    /**
     * Gets the current Meloetta form for a Pokemon.
     * Returns "aria" (Normal/Psychic) or "pirouette" (Normal/Fighting), or null if unknown.
     */
    public static String getMeloettaForm(String pokemonName) {
        if (pokemonName == null) return null;
        final String form = meloettaForm.get(pokemonName.toLowerCase());
        if (form != null) {
            return form;
        }
        // Fallback: check for "meloetta" key
        return meloettaForm.get("meloetta");
    }

}
