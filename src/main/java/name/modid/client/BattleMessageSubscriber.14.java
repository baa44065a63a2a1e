package name.modid.client;
import com.cobblemon.mod.common.pokemon.Pokemon;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import name.modid.CobblemonBattleInfoClient;

import net.minecraft.client.Minecraft;
import net.minecraft.world.item.ItemStack;

/**
 * Battle state kept in static concurrent maps keyed by Pokemon name strings. Status maps hold both
 * bare-name keys and side-prefixed keys. Name and move keys are lowercased by the methods here
 * before use.
 */
public class BattleMessageSubscriber {

    // Terastallized state: maps Side_PokemonName -> tera type (e.g., "Grass")
    // Key format: "player_PokemonName" or "opponent_PokemonName"
    // Also supports non-sided lookups
    private static final Map<String, String> terastallized = new ConcurrentHashMap<>();

    // Volatile status tracking (briefing stats: Leech Seeded, Ingrained, Aqua Ring, Substitute)
    // Key format: "player_PokemonName" or "opponent_PokemonName"
    // Also supports non-sided lookups
    private static final Map<String, Boolean> leechSeeded = new ConcurrentHashMap<>();
    private static final Map<String, Boolean> ingrained = new ConcurrentHashMap<>();
    private static final Map<String, Boolean> aquaRing = new ConcurrentHashMap<>();
    private static final Map<String, Boolean> hasSubstitute = new ConcurrentHashMap<>();
    private static final Map<String, Boolean> confused = new ConcurrentHashMap<>();
    private static final Map<String, Boolean> identified = new ConcurrentHashMap<>();
    private static final Map<String, Boolean> soaked = new ConcurrentHashMap<>(); // Water type via Soak
    private static final Map<String, Boolean> burnedUp = new ConcurrentHashMap<>(); // Removes Fire type
    /**
     * Turns remaining; the queries only test it against 0.
     */
    private static final Map<String, Integer> magnetRise = new ConcurrentHashMap<>(); // Turns remaining
    private static final Map<String, Integer> telekinesis = new ConcurrentHashMap<>(); // Turns remaining
    private static final Map<String, String> transformedTypes = new ConcurrentHashMap<>(); // Transform -> types
    private static final Map<String, String> addedTypes = new ConcurrentHashMap<>(); // Types added by moves
    private static final Map<String, Boolean> smackDownGrounded = new ConcurrentHashMap<>();
    private static final Map<String, Integer> embargo = new ConcurrentHashMap<>(); // Turns remaining
    private static final Map<String, Integer> healBlock = new ConcurrentHashMap<>(); // Turns remaining

    // Move PP tracking
    // Key: lowercase Pokemon name, Value: map of lowercase move name -> [pp, maxPp]
    private static final Map<String, Map<String, int[]>> pokemonMovePP = new ConcurrentHashMap<>();

    // Local player's name for determining ownership
    private static String localPlayerName = null;

    // Track which Pokemon names belong to player vs opponent (captured from battle messages)
    private static final Set<String> localPlayerPokemon = ConcurrentHashMap.newKeySet();
    private static final Set<String> opponentPokemon = ConcurrentHashMap.newKeySet();

    // Held items tracking
    // Key: pokemon name/species (lowercase), Value: held item ID or empty string if none
    private static final Map<String, String> heldItems = new ConcurrentHashMap<>();

    // ==================== Query Methods ====================

    /**
     * Get the terastallized type of a Pokemon, if any, without side context.
     * Tries a direct match first, then a partial name match.
     */
    public static String getTeraType(String pokemonName) {
        if (pokemonName == null) return null;
        String lowerName = pokemonName.toLowerCase();

        // Check chat-parsed state
        String type = terastallized.get(lowerName);
        if (type != null) {
            CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Found Tera type '{}' for '{}' (direct match)", type, pokemonName);
            return type;
        }

        // Try partial match in chat state
        for (Map.Entry<String, String> entry : terastallized.entrySet()) {
            // The match goes both ways, so "pikachu" finds a key "pikachurocks" and also a key
            // "chu". Sided keys are not skipped here, unlike the side-aware overload. When several
            // keys match, the winner depends on ConcurrentHashMap iteration order, which is
            // undefined.
            if (entry.getKey().contains(lowerName) || lowerName.contains(entry.getKey())) {
                CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Found Tera type '{}' for '{}' (partial match: {})", entry.getValue(), pokemonName, entry.getKey());
                return entry.getValue();
            }
        }

        return null;
    }

    /**
     * Get the terastallized type of a Pokemon, if any, with side context.
     * This is the recommended method to use to prevent incorrect side assignment.
     * @param side The side of the Pokemon ("player", "opponent", or null for unknown)
     * @param pokemonName The Pokemon name
     * @return The terastallized type if found, null otherwise
     */
    public static String getTeraType(String side, String pokemonName) {
        // Lookup order: the sided key first when a side is given, then the bare name, then partial
        // matches among non-sided keys only.
        if (pokemonName == null) return null;
        String lowerName = pokemonName.toLowerCase();

        // If side is provided, look in the exact sided key
        if (side != null && !side.isEmpty()) {
            String sidedKey = makeSidedKey(side, lowerName);
            String type = terastallized.get(sidedKey);
            if (type != null) {
                return type;
            }
        }

        // Fallback to non-sided lookup
        String type = terastallized.get(lowerName);
        if (type != null) {
            return type;
        }

        // Try partial match in non-sided state
        for (Map.Entry<String, String> entry : terastallized.entrySet()) {
            String key = entry.getKey();
            // Skip sided keys in partial match to avoid wrong side assignments
            if (key.contains("_") && (key.startsWith("player_") || key.startsWith("opponent_"))) {
                continue;
            }
            // Check bidirectional contains for partial match
            if (key.contains(lowerName) || lowerName.contains(key)) {
                return entry.getValue();
            }
        }

        return null;
    }

    /**
     * Check if a Pokemon is terastallized.
     */
    public static boolean isTerastallized(String pokemonName) {
        return getTeraType(pokemonName) != null;
    }

    /**
     * Check if a Pokemon is terastallized, with side context.
     * This is the recommended method to use to prevent incorrect side assignment.
     */
    public static boolean isTerastallized(String side, String pokemonName) {
        return getTeraType(side, pokemonName) != null;
    }

    /**
     * Check if a Pokemon is Ingrained.
     */
    public static boolean isIngrained(String side, String pokemonName) {
        if (pokemonName == null) return false;

        // With a null or empty side this returns false. It does not fall back to the non-sided
        // key, unlike getTeraType(side, name). The same holds for the other side-aware status
        // checks.
        if (side != null && !side.isEmpty()) {
            String sidedKey = makeSidedKey(side, pokemonName);
            Boolean val = ingrained.get(sidedKey);
            return val != null && val;
        }

        return false;
    }

    /**
     * Check if a Pokemon is Ingrained.
     */
    public static boolean isIngrained(String pokemonName) {
        if (pokemonName == null) return false;
        String lowerName = pokemonName.toLowerCase();

        // True if the bare name or either sided key is set. Without a side, a status on one side
        // also shows for a same-named Pokemon on the other side.
        if (ingrained.containsKey(lowerName) && ingrained.get(lowerName)) {
            return true;
        }
        if (ingrained.containsKey(makeSidedKey("player", lowerName)) && ingrained.get(makeSidedKey("player", lowerName))) {
            return true;
        }
        if (ingrained.containsKey(makeSidedKey("opponent", lowerName)) && ingrained.get(makeSidedKey("opponent", lowerName))) {
            return true;
        }

        return false;
    }

    /**
     * Check if a Pokemon has Aqua Ring.
     */
    public static boolean hasAquaRing(String side, String pokemonName) {
        if (pokemonName == null) return false;

        if (side != null && !side.isEmpty()) {
            String sidedKey = makeSidedKey(side, pokemonName);
            Boolean val = aquaRing.get(sidedKey);
            return val != null && val;
        }

        return false;
    }

    /**
     * Check if a Pokemon has Aqua Ring.
     */
    public static boolean hasAquaRing(String pokemonName) {
        if (pokemonName == null) return false;
        String lowerName = pokemonName.toLowerCase();

        if (aquaRing.containsKey(lowerName) && aquaRing.get(lowerName)) {
            return true;
        }
        if (aquaRing.containsKey(makeSidedKey("player", lowerName)) && aquaRing.get(makeSidedKey("player", lowerName))) {
            return true;
        }
        if (aquaRing.containsKey(makeSidedKey("opponent", lowerName)) && aquaRing.get(makeSidedKey("opponent", lowerName))) {
            return true;
        }

        return false;
    }

    /**
     * Check if a Pokemon is affected by Embargo.
     */
    public static boolean hasEmbargo(String side, String pokemonName) {
        if (pokemonName == null) return false;

        if (side != null && !side.isEmpty()) {
            String sidedKey = makeSidedKey(side, pokemonName);
            Integer val = embargo.get(sidedKey);
            return val != null && val > 0;
        }

        return false;
    }

    /**
     * Check if a Pokemon is affected by Embargo.
     */
    public static boolean hasEmbargo(String pokemonName) {
        if (pokemonName == null) return false;
        String lowerName = pokemonName.toLowerCase();

        // Counter maps count as active only above 0. A stored 0 or negative turn count reads as
        // not affected.
        if (embargo.containsKey(lowerName) && embargo.get(lowerName) > 0) {
            return true;
        }
        if (embargo.containsKey(makeSidedKey("player", lowerName)) && embargo.get(makeSidedKey("player", lowerName)) > 0) {
            return true;
        }
        if (embargo.containsKey(makeSidedKey("opponent", lowerName)) && embargo.get(makeSidedKey("opponent", lowerName)) > 0) {
            return true;
        }

        return false;
    }

    /**
     * Check if a Pokemon is affected by Heal Block.
     */
    public static boolean hasHealBlock(String side, String pokemonName) {
        if (pokemonName == null) return false;

        if (side != null && !side.isEmpty()) {
            String sidedKey = makeSidedKey(side, pokemonName);
            Integer val = healBlock.get(sidedKey);
            return val != null && val > 0;
        }

        return false;
    }

    /**
     * Check if a Pokemon is affected by Heal Block.
     */
    public static boolean hasHealBlock(String pokemonName) {
        if (pokemonName == null) return false;
        String lowerName = pokemonName.toLowerCase();

        if (healBlock.containsKey(lowerName) && healBlock.get(lowerName) > 0) {
            return true;
        }
        if (healBlock.containsKey(makeSidedKey("player", lowerName)) && healBlock.get(makeSidedKey("player", lowerName)) > 0) {
            return true;
        }
        if (healBlock.containsKey(makeSidedKey("opponent", lowerName)) && healBlock.get(makeSidedKey("opponent", lowerName)) > 0) {
            return true;
        }

        return false;
    }

    /**
     * Check if a Pokemon is Leech Seeded, with side context.
     * This is the recommended method to use to prevent incorrect side assignment.
     */
    public static boolean isLeechSeeded(String side, String pokemonName) {
        if (pokemonName == null) return false;

        // Try with side context first
        if (side != null && !side.isEmpty()) {
            String sidedKey = makeSidedKey(side, pokemonName);
            Boolean val = leechSeeded.get(sidedKey);
            return val != null && val;
        }

        return false;
    }

    /**
     * Check if a Pokemon is Leech Seeded.
     */
    public static boolean isLeechSeeded(String pokemonName) {
        if (pokemonName == null) return false;
        String lowerName = pokemonName.toLowerCase();

        // Try exact match first
        if (leechSeeded.containsKey(lowerName) && leechSeeded.get(lowerName)) {
            return true;
        }
        // Try player side
        if (leechSeeded.containsKey(makeSidedKey("player", lowerName)) && leechSeeded.get(makeSidedKey("player", lowerName))) {
            return true;
        }
        // Try opponent side
        if (leechSeeded.containsKey(makeSidedKey("opponent", lowerName)) && leechSeeded.get(makeSidedKey("opponent", lowerName))) {
            return true;
        }

        return false;
    }

    /**
     * Check if a Pokemon has a Substitute active, with side context.
     * This is the recommended method to use to prevent incorrect side assignment.
     */
    public static boolean hasSubstitute(String side, String pokemonName) {
        if (pokemonName == null) return false;

        if (side != null && !side.isEmpty()) {
            String sidedKey = makeSidedKey(side, pokemonName);
            Boolean val = hasSubstitute.get(sidedKey);
            return val != null && val;
        }

        return false;
    }

    /**
     * Check if a Pokemon has a Substitute active.
     */
    public static boolean hasSubstitute(String pokemonName) {
        if (pokemonName == null) return false;
        String lowerName = pokemonName.toLowerCase();

        // Try exact match first
        if (hasSubstitute.containsKey(lowerName) && hasSubstitute.get(lowerName)) {
            return true;
        }
        // Try player side
        if (hasSubstitute.containsKey(makeSidedKey("player", lowerName)) && hasSubstitute.get(makeSidedKey("player", lowerName))) {
            return true;
        }
        // Try opponent side
        if (hasSubstitute.containsKey(makeSidedKey("opponent", lowerName)) && hasSubstitute.get(makeSidedKey("opponent", lowerName))) {
            return true;
        }

        return false;
    }

    /**
     * Check if a Pokemon is Confused, with side context.
     * This is the recommended method to use to prevent incorrect side assignment.
     */
    public static boolean isConfused(String side, String pokemonName) {
        if (pokemonName == null) return false;

        if (side != null && !side.isEmpty()) {
            String sidedKey = makeSidedKey(side, pokemonName);
            Boolean val = confused.get(sidedKey);
            return val != null && val;
        }

        return false;
    }

    /**
     * Check if a Pokemon is Confused.
     */
    public static boolean isConfused(String pokemonName) {
        if (pokemonName == null) return false;
        String lowerName = pokemonName.toLowerCase();

        if (confused.containsKey(lowerName) && confused.get(lowerName)) {
            return true;
        }
        if (confused.containsKey(makeSidedKey("player", lowerName)) && confused.get(makeSidedKey("player", lowerName))) {
            return true;
        }
        if (confused.containsKey(makeSidedKey("opponent", lowerName)) && confused.get(makeSidedKey("opponent", lowerName))) {
            return true;
        }

        return false;
    }

    /**
     * Check if a Pokemon is Identified (exposed by Foresight/Odor Sleuth), with side context.
     * This is the recommended method to use to prevent incorrect side assignment.
     */
    public static boolean isIdentified(String side, String pokemonName) {
        if (pokemonName == null) return false;

        if (side != null && !side.isEmpty()) {
            String sidedKey = makeSidedKey(side, pokemonName);
            Boolean val = identified.get(sidedKey);
            return val != null && val;
        }

        return false;
    }

    /**
     * Check if a Pokemon is Identified.
     */
    public static boolean isIdentified(String pokemonName) {
        if (pokemonName == null) return false;
        String lowerName = pokemonName.toLowerCase();

        if (identified.containsKey(lowerName) && identified.get(lowerName)) {
            return true;
        }
        if (identified.containsKey(makeSidedKey("player", lowerName)) && identified.get(makeSidedKey("player", lowerName))) {
            return true;
        }
        if (identified.containsKey(makeSidedKey("opponent", lowerName)) && identified.get(makeSidedKey("opponent", lowerName))) {
            return true;
        }

        return false;
    }

    /**
     * Check if a Pokemon name is the local player's Pokemon.
     */
    public static boolean isLocalPlayerPokemon(String pokemonName) {
        if (pokemonName == null) return false;
        // Both ownership sets are looked up by the lowercase name, so entries must be stored
        // lowercase to be found.
        return localPlayerPokemon.contains(pokemonName.toLowerCase());
    }

    /**
     * Check if a Pokemon name is an opponent's Pokemon.
     */
    public static boolean isOpponentPokemon(String pokemonName) {
        if (pokemonName == null) return false;
        return opponentPokemon.contains(pokemonName.toLowerCase());
    }

    /**
     * Get all tracked opponent Pokemon names.
     */
    public static List<String> getTrackedOpponentPokemon() {
        // A snapshot copy; later changes to the set don't show in it.
        return new ArrayList<>(opponentPokemon);
    }

    /**
     * Clear volatile status for a specific Pokemon (e.g., on switch-out or faint).
     */
    public static void clearVolatileStatus(String pokemonName) {
        if (pokemonName == null) return;
        String lowerName = pokemonName.toLowerCase();

        // Only entries whose whole key equals the name, ignoring case, are removed. Terastallized,
        // embargo, heal block, held items and move PP are left as they are, so they outlive a
        // switch-out or faint.
        leechSeeded.entrySet().removeIf(e -> e.getKey().toLowerCase().equals(lowerName));
        ingrained.entrySet().removeIf(e -> e.getKey().toLowerCase().equals(lowerName));
        aquaRing.entrySet().removeIf(e -> e.getKey().toLowerCase().equals(lowerName));
        hasSubstitute.entrySet().removeIf(e -> e.getKey().toLowerCase().equals(lowerName));
        confused.entrySet().removeIf(e -> e.getKey().toLowerCase().equals(lowerName));
        identified.entrySet().removeIf(e -> e.getKey().toLowerCase().equals(lowerName));
        soaked.entrySet().removeIf(e -> e.getKey().toLowerCase().equals(lowerName));
        burnedUp.entrySet().removeIf(e -> e.getKey().toLowerCase().equals(lowerName));
        magnetRise.entrySet().removeIf(e -> e.getKey().toLowerCase().equals(lowerName));
        telekinesis.entrySet().removeIf(e -> e.getKey().toLowerCase().equals(lowerName));
        smackDownGrounded.entrySet().removeIf(e -> e.getKey().toLowerCase().equals(lowerName));
        transformedTypes.entrySet().removeIf(e -> e.getKey().toLowerCase().equals(lowerName));
        addedTypes.entrySet().removeIf(e -> e.getKey().toLowerCase().equals(lowerName));

        CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Cleared volatile status for {}", pokemonName);
    }

    /**
     * Parse "X used Y!" messages to track move PP usage.
     */
    private static void parseMoveUsed(String text) {
        String lowerText = text.toLowerCase();

        if (!lowerText.contains(" used ")) return;

        int usedIdx = lowerText.indexOf(" used ");
        // Rejects text that starts with " used ", because no Pokemon name comes before it.
        if (usedIdx <= 0) return;

        String pokemonName = text.substring(0, usedIdx).trim();
        // 6 is the length of " used ". For "The opposing Pikachu used Thunderbolt!" this gives the
        // name "The opposing Pikachu" and the move "Thunderbolt".
        String afterUsed = text.substring(usedIdx + 6); // Skip " used "

        // Extract move name before '!'
        int endIdx = afterUsed.indexOf('!');
        // Needs a '!' with at least one character before it. Text without one is not treated as a
        // move.
        if (endIdx <= 0) return;
        String moveName = afterUsed.substring(0, endIdx).trim();

        // Clean Pokemon name for display
        String displayPokemonName = pokemonName;
        if (displayPokemonName.contains("'s ")) {
            // Uses the last "'s ", so for "X's Y's Pikachu" the display name is "Pikachu".
            int possessIdx = displayPokemonName.lastIndexOf("'s ");
            displayPokemonName = displayPokemonName.substring(possessIdx + 3);
        }

        // Determine if this is local player's or opponent's Pokemon
        String lowerDisplayName = displayPokemonName.toLowerCase();
        // A name that matches no rule below stays on the local side, so unknown Pokemon without an
        // owner prefix have their moves counted.
        boolean isOpponent = false;

        // Check for "The opposing " or "The foe's " prefix
        if (pokemonName.toLowerCase().startsWith("the opposing ") ||
            pokemonName.toLowerCase().startsWith("the foe's ")) {
            isOpponent = true;
            // Clean up the display name
            if (displayPokemonName.toLowerCase().startsWith("opposing ")) {
                displayPokemonName = displayPokemonName.substring(9);
            }
            if (displayPokemonName.toLowerCase().startsWith("foe's ")) {
                displayPokemonName = displayPokemonName.substring(6);
            }
        } else if (opponentPokemon.contains(lowerDisplayName)) {
            isOpponent = true;
        } else if (localPlayerPokemon.contains(lowerDisplayName)) {
            isOpponent = false;
        } else if (pokemonName.contains("'s ")) {
            // "X's Y used Z" pattern - check if X is the local player
            String owner = pokemonName.substring(0, pokemonName.indexOf("'s ")).trim();
            // Strips one leading and one trailing underscore from both names before the
            // case-insensitive compare, so "_Name_" matches "name". With no local player name the
            // owner is compared with "", so any named owner counts as an opponent.
            String cleanOwner = owner.replaceAll("^_", "").replaceAll("_$", "");
            String cleanLocal = localPlayerName != null ?
                localPlayerName.replaceAll("^_", "").replaceAll("_$", "") : "";
            isOpponent = !cleanOwner.equalsIgnoreCase(cleanLocal);
        }

        // Only track local player's Pokemon move usage
        if (!isOpponent) {
            // Try exact match first, then fall back to searching all Pokemon
            decrementMovePPWithFallback(pokemonName, moveName);
        }
    }

    /**
     * Decrement PP with fallback: try exact match first, then search all Pokemon.
     * This handles cases where move usage is parsed but Pokemon name tracking is limited.
     */
    private static void decrementMovePPWithFallback(String pokemonName, String moveName) {
        String lowerPokemon = pokemonName.toLowerCase();
        String lowerMove = moveName.toLowerCase();

        // Try exact match first
        Map<String, int[]> movePP = pokemonMovePP.get(lowerPokemon);
        // An exact hit ends the search even at 0 PP, so the fallback never takes PP from another
        // Pokemon whose name did match.
        if (movePP != null && movePP.containsKey(lowerMove)) {
            int[] pp = movePP.get(lowerMove);
            // PP stops at 0 and never goes negative. A move used at 0 PP is only ignored.
            if (pp[0] > 0) {
                pp[0]--;
                CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] {} used {} - PP now {}/{}", pokemonName, moveName, pp[0], pp[1]);
            }
            return;
        }

        // Fallback: search all tracked Pokemon for this move
        for (var entry : pokemonMovePP.entrySet()) {
            Map<String, int[]> moves = entry.getValue();
            if (moves.containsKey(lowerMove)) {
                int[] pp = moves.get(lowerMove);
                if (pp[0] > 0) {
                    pp[0]--;
                    CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] {} used {} (fallback via {}) - PP now {}/{}",
                        pokemonName, moveName, entry.getKey(), pp[0], pp[1]);
                }
                return;
            }
        }

        CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] No PP tracked for move {} (Pokemon: {})", moveName, pokemonName);
    }

    /**
     * Decrement PP after a move is used.
     */
    private static void decrementMovePP(String pokemonName, String moveName) {
        // Unlike the fallback variant, this only touches the named Pokemon and never searches
        // others.
        String lowerPokemon = pokemonName.toLowerCase();
        String lowerMove = moveName.toLowerCase();

        Map<String, int[]> movePP = pokemonMovePP.get(lowerPokemon);
        if (movePP == null) {
            CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] No PP tracked for {} yet, cannot decrement {}", pokemonName, moveName);
            return;
        }

        int[] pp = movePP.get(lowerMove);
        if (pp == null) {
            CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Move {} not tracked for {}", moveName, pokemonName);
            return;
        }

        if (pp[0] > 0) {
            pp[0]--;
            CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] {} used {} - PP now {}/{}", pokemonName, moveName, pp[0], pp[1]);
        }
    }

    /**
     * Initialize PP tracking for a move.
     */
    public static void initializeMovePP(String pokemonName, String moveName, int currentPP, int maxPP) {
        // Null names throw here; there is no null guard.
        String lowerPokemon = pokemonName.toLowerCase();
        String lowerMove = moveName.toLowerCase();

        // First write wins. A later call for the same move keeps the existing array, so PP already
        // spent in battle is not overwritten by a fresh reading. A value can only be replaced by
        // removing the entry first.
        Map<String, int[]> movePP = pokemonMovePP.computeIfAbsent(lowerPokemon, k -> new ConcurrentHashMap<>());
        // Only initialize if not already tracked
        if (!movePP.containsKey(lowerMove)) {
            movePP.put(lowerMove, new int[]{currentPP, maxPP});
            CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Initialized PP for {}'s {}: {}/{}", pokemonName, moveName, currentPP, maxPP);
        }
    }

    /**
     * Get the PP info for a move (for rendering in the briefing).
     * @return array of [currentPP, maxPP] or null if not tracked
     */
    public static int[] getMovePP(String pokemonName, String moveName) {
        if (pokemonName == null || moveName == null) return null;

        String lowerPokemon = pokemonName.toLowerCase();
        String lowerMove = moveName.toLowerCase();

        Map<String, int[]> movePP = pokemonMovePP.get(lowerPokemon);
        if (movePP == null) return null;

        // Returns the live array stored in the map, not a copy. Decrements made later show through
        // to the caller, and a caller's writes change the tracked PP.
        return movePP.get(lowerMove);
    }

    /**
     * Check if we have any PP tracking data for this Pokemon.
     */
    public static boolean hasPPDataFor(String pokemonName) {
        if (pokemonName == null) return false;
        return pokemonMovePP.containsKey(pokemonName.toLowerCase());
    }

    /**
     * Get the PP info for a move from the first tracked Pokemon that knows it.
     * This handles fuzzy matching when Pokemon names don't align exactly.
     * @return array of [currentPP, maxPP] or null if not tracked
     */
    public static int[] getMovePPForAnyPokemon(String moveName) {
        if (moveName == null) return null;

        String lowerMove = moveName.toLowerCase();

        // Search all tracked Pokemon
        for (var entry : pokemonMovePP.entrySet()) {
            Map<String, int[]> moves = entry.getValue();
            if (moves.containsKey(lowerMove)) {
                // Returns the first Pokemon in iteration order that knows the move, with no fixed
                // order among several candidates.
                return moves.get(lowerMove);
            }
        }

        return null;
    }

    // ==================== Held Item Tracking ====================

    /**
     * Capture held item from party storage for a Pokemon.
     * Called when we need to look up a held item - queries the Cobblemon party storage.
     * Stores an empty string if the Pokemon has no held item.
     */
    public static void captureHeldItemIfNeeded(String pokemonName) {
        // The cache test uses the bare lowercase name. An empty string is cached for "no item", so
        // that Pokemon is not queried again. Every early return below caches nothing, so those
        // cases query again on each call.
        if (pokemonName == null || heldItems.containsKey(pokemonName.toLowerCase())) {
            return;
        }

        try {
            // Query the local player's party for this Pokemon
            Minecraft mc = Minecraft.getInstance();
            if (mc.player == null || mc.level == null) {
                return;
            }

            // Reaches the Cobblemon singleton by reflection. Any lookup or invoke failure lands in
            // the catch below and leaves the cache untouched.
            Class<?> cobblemonClass = Class.forName("com.cobblemon.mod.common.Cobblemon");
            Field instanceField = cobblemonClass.getField("INSTANCE");
            Object cobblemonInstance = instanceField.get(null);

            if (cobblemonInstance == null) {
                return;
            }

            // Get the PlayerPartyStore via storage.getParty(uuid, registryAccess)
            Method getStorage = cobblemonInstance.getClass().getMethod("getStorage");
            Object storageInstance = getStorage.invoke(cobblemonInstance);

            if (storageInstance == null) {
                return;
            }

            // Find getParty(UUID, ...) by reflection
            Method getPartyMethod = null;
            Class<?> secondParamClass = null;

            // Takes the first public two-argument getParty whose first parameter is a UUID. Its
            // second parameter type decides what is passed in.
            for (Method method : storageInstance.getClass().getMethods()) {
                if (method.getName().equals("getParty") && method.getParameterCount() == 2) {
                    Class<?>[] params = method.getParameterTypes();
                    if (params[0] == UUID.class) {
                        getPartyMethod = method;
                        secondParamClass = params[1];
                        break;
                    }
                }
            }

            if (getPartyMethod == null || secondParamClass == null) {
                return;
            }

            // Get the RegistryAccess
            Object secondParam = null;
            // The second argument is supplied only when the parameter type's name contains one of
            // these two strings. Any other type ends the lookup with nothing cached.
            if (secondParamClass.getName().contains("class_5455") || secondParamClass.getName().contains("RegistryAccess")) {
                secondParam = mc.level.registryAccess();
            }

            if (secondParam == null) {
                return;
            }

            // Call getParty
            Object party = getPartyMethod.invoke(storageInstance, mc.player.getUUID(), secondParam);
            if (party == null) {
                return;
            }

            // Iterate through the party looking for a Pokemon with matching species name
            for (Object partyPokemon : (Iterable<?>) party) {
                if (partyPokemon instanceof Pokemon pkm) {
                    String speciesName = pkm.getSpecies().getName().toLowerCase();

                    // If this is the Pokemon we're looking for
                    if (speciesName.equals(pokemonName.toLowerCase())) {
                        ItemStack heldItem = pkm.heldItem();
                        if (heldItem != null && !heldItem.isEmpty()) {
                            // The stored ID is whatever Item.toString() returns.
                            String itemId = heldItem.getItem().toString();
                            // Only bare-name keys are written here. The side-aware getHeldItem
                            // finds a sided entry only if one is stored under that key elsewhere.
                            heldItems.put(pokemonName.toLowerCase(), itemId);
                            CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Captured held item for {}: {}",
                                pokemonName, itemId);
                        } else {
                            heldItems.put(pokemonName.toLowerCase(), "");
                        }
                        return;
                    }
                }
            }
        } catch (Exception e) {
            CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Could not capture held item for {}: {}",
                pokemonName, e.getMessage());
        }
    }

    /**
     * Get the held item for a Pokemon (if any).
     * Returns the item ID or null if not found/no item.
     */
    public static String getHeldItem(String pokemonName) {
        if (pokemonName == null) return null;

        // Try to capture it first (will only query if not already cached)
        captureHeldItemIfNeeded(pokemonName);

        String item = heldItems.get(pokemonName.toLowerCase());
        // "No item" and "not found" both come back as null.
        return item != null && !item.isEmpty() ? item : null;
    }

    /**
     * Get the held item for a Pokemon with side context (for disambiguation).
     * Try side-specific lookup first, then fall back to non-sided.
     * @param side The side of the Pokemon ("player" or "opponent")
     * @param pokemonName The Pokemon name
     * @return The held item ID or null if not found
     */
    public static String getHeldItem(String side, String pokemonName) {
        if (pokemonName == null) return null;

        String sidedName;
        if (side != null && !side.isEmpty()) {
            // Try side-specific lookup first for disambiguation
            sidedName = makeSidedKey(side, pokemonName);
            // An empty sided entry falls through to the bare-name lookup, which may run the party
            // query.
            String item = heldItems.get(sidedName);
            if (item != null && !item.isEmpty()) {
                return item;
            }
        }

        // Fall back to non-sided lookup
        return getHeldItem(pokemonName);
    }

}
