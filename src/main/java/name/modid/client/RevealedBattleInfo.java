package name.modid.client;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import name.modid.CobblemonBattleInfoClient;

/**
 * Tracks information that has been revealed about opponent Pokemon during the current battle.
 * This includes abilities, held items, and moves that have been used.
 * Cleared when battle ends.
 */
public class RevealedBattleInfo {

    // Store revealed info per Pokemon (key is "side_pokemonName")
    private static final Map<String, PokemonRevealedInfo> revealedInfo = new ConcurrentHashMap<>();

    // Track the current battle to detect when it changes
    private static Object lastBattle = null;

    /**
     * Data class to hold revealed info about a single Pokemon
     */
    public static class PokemonRevealedInfo {
        private String ability = null; // Raw ability ID or display name
        private String abilityDisplay = null; // Pre-formatted display
        private String heldItem = null; // Raw item ID or display name
        private String heldItemDisplay = null; // Pre-formatted display
        private final List<MoveInfo> moves = new ArrayList<>();

        public static class MoveInfo {
            public final String moveId;
            public final String displayName;
            public final String type; // Move type (e.g., "Fire", "Water")

            public MoveInfo(String moveId, String displayName, String type) {
                this.moveId = moveId;
                this.displayName = displayName;
                this.type = type;
            }
        }

        public String getAbility() { return ability; }
        public String getAbilityDisplay() { return abilityDisplay; }
        public String getHeldItem() { return heldItem; }
        public String getHeldItemDisplay() { return heldItemDisplay; }
        /**
         * Callers get a read-only view backed by the live list, so moves added later still show up
         * through it.
         */
        public List<MoveInfo> getMoves() { return Collections.unmodifiableList(moves); }

        public void setAbility(String abilityId, String displayName) {
            this.ability = abilityId;
            this.abilityDisplay = displayName;
        }

        public void setHeldItem(String itemId, String displayName) {
            this.heldItem = itemId;
            this.heldItemDisplay = displayName;
        }

        public void addMove(String moveId, String displayName, String type) {
            // Check if we already know this move (by ID)
            for (MoveInfo existing : moves) {
                // Matching ignores case, so "Tackle" and "tackle" count as one move; a null stored
                // ID never matches, and a null incoming ID matches nothing, so null-ID moves keep
                // being added until the cap.
                if (existing.moveId != null && existing.moveId.equalsIgnoreCase(moveId)) {
                    return; // Already have this move
                }
            }
            // Only track up to 4 moves (standard Pokemon move limit)
            if (moves.size() < 4) {
                moves.add(new MoveInfo(moveId, displayName, type));
            }
        }

        public boolean hasAnyInfo() {
            return ability != null || heldItem != null || !moves.isEmpty();
        }
    }

    /**
     * Called when a battle starts - ensures we're tracking a fresh battle
     */
    public static void onBattleStart(Object battle) {
        // Compared by identity, so a different battle object always wipes stored info, while
        // repeated calls with the same battle keep what was revealed so far.
        if (battle != lastBattle) {
            lastBattle = battle;
            revealedInfo.clear();
            CobblemonBattleInfoClient.debug("[RevealedBattleInfo] Cleared for new battle");
        }
    }

    /**
     * Called when a battle ends - cleans up revealed info
     */
    public static void onBattleEnd() {
        // Resetting to null lets the next onBattleStart clear again even if it gets the same
        // battle object.
        lastBattle = null;
        revealedInfo.clear();
    }

    /**
     * Record that an ability was revealed for a Pokemon
     */
    public static void recordAbility(String side, String pokemonName, String abilityId, String displayName) {
        // Only track opponent Pokemon
        if (!"opponent".equals(side)) {
            return;
        }

        String key = makeSidedKey(side, pokemonName);
        PokemonRevealedInfo info = revealedInfo.computeIfAbsent(key, k -> new PokemonRevealedInfo());
        info.setAbility(abilityId, displayName);
        CobblemonBattleInfoClient.debug("[RevealedBattleInfo] Recorded ability for {}: {} ({})", key, abilityId, displayName);
    }

    /**
     * Record that an item was revealed for a Pokemon
     */
    public static void recordHeldItem(String side, String pokemonName, String itemId, String displayName) {
        // Only track opponent Pokemon
        if (!"opponent".equals(side)) {
            return;
        }

        String key = makeSidedKey(side, pokemonName);
        PokemonRevealedInfo info = revealedInfo.computeIfAbsent(key, k -> new PokemonRevealedInfo());
        info.setHeldItem(itemId, displayName);
        CobblemonBattleInfoClient.debug("[RevealedBattleInfo] Recorded item for {}: {} ({})", key, itemId, displayName);
    }

    /**
     * Clear item info (when item is removed/consumed)
     */
    public static void clearHeldItem(String side, String pokemonName) {
        // Only track opponent Pokemon
        if (!"opponent".equals(side)) {
            return;
        }

        String key = makeSidedKey(side, pokemonName);
        PokemonRevealedInfo info = revealedInfo.get(key);
        if (info != null) {
            // The entry is kept and only the item fields are nulled, so the ability and moves stay
            // known and hasAnyInfo falls back to them.
            info.setHeldItem(null, null);
            CobblemonBattleInfoClient.debug("[RevealedBattleInfo] Cleared item for {}", key);
        }
    }

    /**
     * Record that a move was used by a Pokemon
     */
    public static void recordMove(String side, String pokemonName, String moveId, String displayName, String moveType) {
        // Only track opponent Pokemon
        if (!"opponent".equals(side)) {
            return;
        }

        // Filter out MAX moves - we only want to show regular moves
        if (isMaxMove(moveId, displayName)) {
            return;
        }

        String key = makeSidedKey(side, pokemonName);
        PokemonRevealedInfo info = revealedInfo.computeIfAbsent(key, k -> new PokemonRevealedInfo());
        info.addMove(moveId, displayName, moveType);
        CobblemonBattleInfoClient.debug("[RevealedBattleInfo] Recorded move for {}: {} ({}) type={}", key, moveId, displayName, moveType);
    }

    /**
     * Get revealed info for an opponent Pokemon
     */
    public static PokemonRevealedInfo getRevealedInfo(String pokemonName) {
        // Only opponent information is ever collected/stored
        String key = makeSidedKey("opponent", pokemonName);
        return revealedInfo.get(key);
    }

    /**
     * Check if we have any revealed info for an opponent Pokemon
     */
    public static boolean hasRevealedInfo(String pokemonName) {
        PokemonRevealedInfo info = getRevealedInfo(pokemonName);
        return info != null && info.hasAnyInfo();
    }

    private static String makeSidedKey(String side, String pokemonName) {
        // A null key reaches computeIfAbsent in the record methods, which ConcurrentHashMap
        // rejects with a NullPointerException, so callers must pass a name.
        if (pokemonName == null) {
            return null;
        }
        String safeSide = (side == null || side.isEmpty()) ? "unknown" : side.toLowerCase(Locale.ROOT);
        // Example: side "Opponent" and name "Mr. Mime" give "opponent_mrmime", so punctuation,
        // spacing and case differences map to the same Pokemon.
        return safeSide + "_" + normalizePokemonName(pokemonName);
    }

    private static String normalizePokemonName(String pokemonName) {
        if (pokemonName == null) {
            return null;
        }
        // Non-ASCII letters are stripped too, so names differing only in such characters share one
        // entry.
        return pokemonName.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", "");
    }

    /**
     * Check if a move is a MAX move or G-MAX move (gigantamax-only move)
     */
    private static boolean isMaxMove(String moveId, String displayName) {
        if (moveId != null) {
            String idLower = moveId.toLowerCase(Locale.ROOT);

            // Filter move IDs that start with "max" (like "maxstrike", "maxknuckle", "maxguard", etc.)
            if (idLower.startsWith("max")) {
                return true;
            }
        }

        // Also check display name - but only for the "Max XX" / "G-Max XX" pattern followed by a space
        if (displayName != null) {
            String name = displayName.toLowerCase(Locale.ROOT).trim();

            // The trailing space keeps names like "Maxim..." out; after lowercasing, "Max Strike"
            // and "G-Max Wildfire" both match.
            if (name.startsWith("max ") || name.startsWith("g-max ")) {
                return true;
            }
        }

        return false;
    }
}
