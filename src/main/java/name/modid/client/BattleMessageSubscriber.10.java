package name.modid.client;

import com.cobblemon.mod.common.client.CobblemonClient;
import com.cobblemon.mod.common.client.battle.ActiveClientBattlePokemon;
import com.cobblemon.mod.common.client.battle.ClientBattle;
import com.cobblemon.mod.common.client.battle.ClientBattleActor;
import com.cobblemon.mod.common.client.battle.ClientBattlePokemon;
import com.cobblemon.mod.common.client.battle.ClientBattleSide;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import name.modid.CobblemonBattleInfoClient;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * All state is static and shared by every call, so messages are fed in one line at a time and the
 * result depends on the order of the lines. The pending fields carry a Pokemon name from the first
 * line of a message split over two lines to the line that confirms the effect. The maps are
 * ConcurrentHashMap, but the turn counters and pending names are plain statics.
 */
public class BattleMessageSubscriber {

    private static final Logger LOGGER = LoggerFactory.getLogger("BattleMessageSubscriber");

    /** Leech Seed tracker — track which Pokemon are seeded */
    private static final Map<String, Boolean> leechSeeded = new ConcurrentHashMap<>(); // pokemon name -> isSeeded

    /** Ingrain tracker — track which Pokemon have used Ingrain */
    private static final Map<String, Boolean> ingrained = new ConcurrentHashMap<>(); // pokemon name -> isIngrained

    /** Aqua Ring tracker — track which Pokemon have Aqua Ring active */
    private static final Map<String, Boolean> aquaRing = new ConcurrentHashMap<>(); // pokemon name -> hasAquaRing

    /** Substitute tracker — track which Pokemon have Substitute active */
    private static final Map<String, Boolean> hasSubstitute = new ConcurrentHashMap<>(); // pokemon name -> hasSubstitute

    /** Confusion tracker — track which Pokemon are confused */
    private static final Map<String, Boolean> confused = new ConcurrentHashMap<>(); // pokemon name -> isConfused

    /** Foresight/Miracle Eye tracker — track which Pokemon have been identified */
    private static final Map<String, Boolean> identified = new ConcurrentHashMap<>(); // pokemon name -> isIdentified

    /** Trick Room tracker */
    private static int trickRoomTurns = 0;

    /** Pending Heal Block Pokemon (continuation line tracking) */
    private static String pendingHealBlockPokemon = null;

    /** Pending Embargo Pokemon (continuation line tracking) */
    private static String pendingEmbargoPokemon = null;

    /** Wonder Room tracker - swaps Defense and SP. Def for all Pokemon */
    private static int wonderRoomTurns = 0;

    /** Magic Room tracker - no held items work */
    private static int magicRoomTurns = 0;

    /** Embargo tracker - Pokemon that cannot use held items */
    private static final Map<String, Integer> embargo = new ConcurrentHashMap<>(); // pokemon name -> turns remaining

    /** Heal Block tracker - Pokemon that cannot be healed */
    private static final Map<String, Integer> healBlock = new ConcurrentHashMap<>(); // pokemon name -> turns remaining

    /** Last Pokemon that spoke - for continuation line tracking */
    private static String lastPokemonName = null;

    /** Pending Ingrain Pokemon (continuation line tracking) */
    private static String pendingIngrainPokemon = null;

    /** Pending Aqua Ring Pokemon (multi-line detection) */
    private static String pendingAquaRingPokemon = null;

    /**
     * Parse Leech Seed messages
     */
    private static void parseLeechSeed(String text) {
        String lower = text.toLowerCase();
        // Leech Seed, Substitute, Confusion and Identified keys are stored as extracted, without
        // stripping or lowercasing.
        if (lower.contains("was seeded")) {
            String pokemonName = extractPokemonNameFromMessage(text, "was seeded");
            if (pokemonName != null) {
                leechSeeded.put(pokemonName, true);
                CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] {} was seeded!", pokemonName);
            }
        } else if (lower.contains("leech seed wore off") || lower.contains("leech seed failed")) {
            String pokemonName = extractPokemonName(text);
            if (pokemonName != null) {
                leechSeeded.remove(pokemonName);
                CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] {} leech seed removed", pokemonName);
            }
        }
    }

    /**
     * Parse Ingrain messages
     * Handles two-line message format:
     * - Line 1: "Owner's Pokemon planted"
     * - Line 2: "its roots!"
     */
    private static void parseIngrain(String text) {
        String lower = text.toLowerCase();

        // Check if this is a continuation line ("its roots!")
        if (pendingIngrainPokemon != null && (lower.contains("its roots") || lower.equals("its roots!"))) {
            String pokemonName = stripOwnerPrefix(pendingIngrainPokemon);
            // Ingrain, Aqua Ring, Embargo and Heal Block keys are the stripped name in lowercase,
            // so lookups must lowercase too.
            ingrained.put(pokemonName.toLowerCase(), true); // Store in lowercase for case-insensitive matching
            CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] {} is now ingrained! [from continuation]", pokemonName);
            pendingIngrainPokemon = null; // Clear pending
            return;
        }

        // Check for single-line Ingrain message (fallback)
        if (lower.contains("planted its roots") || lower.contains("took root")) {
            String pokemonName = extractPokemonName(text);
            if (pokemonName != null) {
                // Strip the owner's prefix if present: "Owner's Pokemon" -> "Pokemon"
                pokemonName = stripOwnerPrefix(pokemonName);
                ingrained.put(pokemonName.toLowerCase(), true); // Store in lowercase for case-insensitive matching
                CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] {} is now ingrained!", pokemonName);
            }
            pendingIngrainPokemon = null; // Clear pending
            return;
        }

        // Check for first line of two-line format (just stores the Pokemon name, doesn't clear)
        if (lower.contains("planted") && !lower.contains("its roots")) {
            String pokemonName = extractPokemonName(text);
            if (pokemonName != null) {
                pendingIngrainPokemon = pokemonName; // Store for continuation
                CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Pending Ingrain for: {}", pokemonName);
            }
        }
    }

    /**
     * Parse Aqua Ring messages
     * Handles two-line message format:
     * - Line 1: "Owner's Pokemon surrounded itself with a"
     * - Line 2: "veil of water!"
     */
    private static void parseAquaRing(String text) {
        String lower = text.toLowerCase();

        // Check if this is a continuation line ("veil of water!" or similar)
        if (pendingAquaRingPokemon != null && (lower.contains("veil of water"))) {
            String pokemonName = stripOwnerPrefix(pendingAquaRingPokemon);
            aquaRing.put(pokemonName.toLowerCase(), true); // Store in lowercase for case-insensitive matching
            CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] {} now has Aqua Ring! [multi-line]", pokemonName);
            pendingAquaRingPokemon = null; // Clear pending
            return;
        }

        // Check for middle line ("surrounded itself with a" or similar)
        // This line tells us the move was used, but the actual effect is on the next line
        if (pendingAquaRingPokemon != null &&
            (lower.contains("surrounded itself with a") || lower.contains("surrounded itself in a"))) {
            CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Aqua Ring middle line detected, keeping pending: {}", pendingAquaRingPokemon);
            return;
        }

        // Check for single-line Aqua Ring message (fallback)
        if (lower.contains("surrounded itself with a veil of water") ||
            lower.contains("surrounded itself in a veil of water")) {
            String pokemonName = extractPokemonName(text);
            if (pokemonName == null) {
                // Try extracting from the beginning before "surrounded"
                int surroundedIdx = lower.indexOf(" surrounded itself");
                // The index must be above 0 so that some text comes before the verb. Example: in
                // "Owner's Vaporeon surrounded itself...", lastIndexOf("'s ") is 5, and
                // substring(8) gives "Vaporeon".
                if (surroundedIdx > 0) {
                    String beforeSurrounded = text.substring(0, surroundedIdx);
                    // Check if this looks like "Owner's Pokemon" pattern
                    int apostropheIdx = beforeSurrounded.lastIndexOf("'s ");
                    if (apostropheIdx > 0) {
                        pokemonName = beforeSurrounded.substring(apostropheIdx + 3).trim();
                    } else {
                        pokemonName = beforeSurrounded.trim();
                    }
                }
            }
            if (pokemonName != null) {
                pokemonName = stripOwnerPrefix(pokemonName);
                aquaRing.put(pokemonName.toLowerCase(), true); // Store in lowercase for case-insensitive matching
                CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] {} now has Aqua Ring!", pokemonName);
            } else {
                LOGGER.warn("[BattleMessageSubscriber] Could not extract Pokemon name from Aqua Ring message: {}", text);
            }
            pendingAquaRingPokemon = null; // Clear pending
            return;
        }

        // Check for first line of two-line format (stores the Pokemon name so we can attach it to the effect line)
        if (lower.contains("surrounded itself with a") || lower.contains("surrounded itself in a")) {
            String pokemonName = extractPokemonName(text);
            if (pokemonName == null) {
                // Try extracting from the beginning before "surrounded"
                int surroundedIdx = lower.indexOf(" surrounded itself");
                if (surroundedIdx > 0) {
                    String beforeSurrounded = text.substring(0, surroundedIdx);
                    // Check if this looks like "Owner's Pokemon" pattern
                    int apostropheIdx = beforeSurrounded.lastIndexOf("'s ");
                    if (apostropheIdx > 0) {
                        pokemonName = beforeSurrounded.substring(apostropheIdx + 3).trim();
                    } else {
                        pokemonName = beforeSurrounded.trim();
                    }
                }
            }
            if (pokemonName != null) {
                pendingAquaRingPokemon = pokemonName; // Store for continuation
                CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Pending Aqua Ring for: {}", pokemonName);
            }
            return;
        }

        // Pokemon name line: "Owner's Pokemon" -> "Pokemon"
        if (lower.contains("'s ") && !lower.contains(" used ") && !lower.contains("surrounded") &&
            !lower.contains("veil") && !lower.contains("type") && !lower.contains("restored")) {
            // Extract the last part: "Owner's Pokemon" -> "Pokemon"
            String pokemonPart = text.trim();
            // Remove trailing punctuation if present
            if (pokemonPart.endsWith("!") || pokemonPart.endsWith(".")) {
                pokemonPart = pokemonPart.substring(0, pokemonPart.length() - 1).trim();
            }
            // Extract just the Pokemon name (after last 's and space)
            if (pokemonPart.contains("'s ")) {
                pokemonPart = pokemonPart.substring(pokemonPart.lastIndexOf("'s ") + 3);
            }
            // Only take if it looks like a Pokemon name (single word, not a full sentence)
            if (!pokemonPart.isEmpty() && !pokemonPart.contains(" ")) {
                pendingAquaRingPokemon = pokemonPart.trim();
                CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Potential Aqua Ring Pokemon from name line: {}", pendingAquaRingPokemon);
            }
        }
    }

    /**
     * Parse Substitute messages
     */
    private static void parseSubstitute(String text) {
        String lower = text.toLowerCase();
        if (lower.contains("made a substitute") || lower.contains("put in a substitute") || lower.contains("created a substitute")) {
            String pokemonName = extractPokemonName(text);
            if (pokemonName != null) {
                hasSubstitute.put(pokemonName, true);
                CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] {} created a substitute!", pokemonName);
            }
        } else if (lower.contains("substitute faded") || lower.contains("substitute broke") || lower.contains("substitute was hit") || lower.contains("substitute disappeared")) {
            String pokemonName = extractPokemonName(text);
            if (pokemonName != null) {
                hasSubstitute.remove(pokemonName);
                CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] {}'s substitute broke!", pokemonName);
            }
        }
    }

    /**
     * Parse Confusion messages
     */
    private static void parseConfusion(String text) {
        String lower = text.toLowerCase();
        if (lower.contains("became confused") || lower.contains("was confused")) {
            String pokemonName = extractPokemonName(text);
            if (pokemonName != null) {
                confused.put(pokemonName, true);
                CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] {} became confused!", pokemonName);
            }
        } else if (lower.contains("snapped out of") && lower.contains("confusion")) {
            String pokemonName = extractPokemonName(text);
            if (pokemonName != null) {
                confused.remove(pokemonName);
                CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] {} snapped out of confusion!", pokemonName);
            }
        }
    }

    /**
     * Parse Identified messages (Foresight, Odor Sleuth, Miracle Eye)
     */
    private static void parseIdentified(String text) {
        String lower = text.toLowerCase();
        if (lower.contains("was identified") || lower.contains("identified!")) {
            String pokemonName = extractPokemonNameFromMessage(text, "was identified");
            if (pokemonName != null) {
                identified.put(pokemonName, true);
                CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] {} was identified!", pokemonName);
            }
        } else if (lower.contains("foresight") || lower.contains("odor sleuth") || lower.contains("miracle eye")) {
            // Pokemon was identified by one of these moves
            String pokemonName = extractPokemonName(text);
            // Lines with "used" are skipped, so the move announcement alone does not mark the
            // target as identified.
            if (pokemonName != null && !lower.contains("used")) {
                // Only add if it's not just the move being used
                identified.put(pokemonName, true);
                CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] {} was identified by move!", pokemonName);
            }
        }
    }

    /**
     * Parse Trick Room messages
     */
    private static void parseTrickRoom(String text) {
        String lower = text.toLowerCase();
        if (lower.contains("twisted the dimensions") || lower.contains("trick room")) {
            // A bare mention of "trick room" does not start it. Only "used trick room" or "twisted
            // the dimensions" sets the fixed 5 turns. Nothing in this class counts the turns down.
            if (lower.contains("used trick room") || lower.contains("twisted the dimensions")) {
                trickRoomTurns = 5;
                CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Trick Room activated! ({} turns)", trickRoomTurns);
            }
        }
        // This is a separate if, not an else, so a line that matches both the start and end
        // phrases leaves the counter at 0.
        if (lower.contains("dimensions returned to normal") || lower.contains("trick room wore off") || lower.contains("twisted dimensions returned")) {
            trickRoomTurns = 0;
            CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Trick Room ended!");
        }
    }

    /**
     * Parse Wonder Room messages
     */
    private static void parseWonderRoom(String text) {
        String lower = text.toLowerCase();
        // The end is checked first and returns, so "Wonder Room wore off" never counts as a start.
        if ((lower.contains("returned to normal") || lower.contains("wore off")) &&
            (lower.contains("wonder room") || lower.contains("defense and sp. def"))) {
            wonderRoomTurns = 0;
            CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Wonder Room ended!");
            return;
        } else if (lower.contains("wonder room")) {
            if (lower.contains("used wonder room") || lower.contains("bizarre area")) {
                wonderRoomTurns = 5;
                CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Wonder Room activated! ({} turns)", wonderRoomTurns);
                return;
            }
        }
        // Additional trigger messages for Wonder Room
        if (!lower.contains("returned") && lower.contains("def stats are swapped")) {
            wonderRoomTurns = 5;
            CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Wonder Room activated (alt message)! ({} turns)", wonderRoomTurns);
        }
    }

    /**
     * Parse Magic Room messages
     */
    private static void parseMagicRoom(String text) {
        String lower = text.toLowerCase();
        if (lower.contains("magic room")) {
            if (lower.contains("used magic room")) {
                magicRoomTurns = 5;
                CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Magic Room activated! ({} turns)", magicRoomTurns);
            } else if (lower.contains("wore off") || lower.contains("returned to normal")) {
                magicRoomTurns = 0;
                CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Magic Room ended!");
            }
        }
        // Additional trigger messages for Magic Room
        if (lower.contains("items lose their effects") || lower.contains("items lose their effect") || lower.contains("held items lose")) {
            magicRoomTurns = 5;
            CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Magic Room activated (alt message)! ({} turns)", magicRoomTurns);
        }
    }

    /**
     * Parse Embargo messages
     * Supports two-line format:
     * - Line 1: "Owner's Pokemon can't use items"
     * - Line 2: "anymore!"
     */
    private static void parseEmbargo(String text) {
        String lower = text.toLowerCase();

        // Handle continuation line ("anymore!")
        if (pendingEmbargoPokemon != null && lower.contains("anymore")) {
            embargo.put(pendingEmbargoPokemon.toLowerCase(), 5);
            CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] {} is under Embargo! (5 turns) [from continuation]", pendingEmbargoPokemon);
            pendingEmbargoPokemon = null;
            return;
        }

        if (lower.contains("embargo")) {
            String pokemonName = extractPokemonName(text);
            if (pokemonName != null) {
                // Handle possessive format like "Owner's Pokemon" - extract just the Pokemon name
                pokemonName = stripOwnerPrefix(pokemonName);

                if (lower.contains("wore off") || lower.contains("ended")) {
                    embargo.remove(pokemonName.toLowerCase());
                    CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] {}'s Embargo ended!", pokemonName);
                } else if (lower.contains("used embargo")) {
                    // Don't set duration yet — wait for "can't use items" or "anymore!" to confirm
                    pendingEmbargoPokemon = null;
                }
            }
        }

        // Handle "can't use items" and "can't use items anymore!"
        // Example: "Owner's Pokemon can't use items anymore!"
        if (lower.contains("can't use items")) {
            int cantIdx = lower.indexOf("can't");
            String fullName = null;
            // "can't" must come after some text. A line that starts with it gives a null name and
            // falls back to lastPokemonName, which is used as it stands, without stripping.
            if (cantIdx > 0) {
                fullName = text.substring(0, cantIdx).trim();
            }
            String pokemonName = stripOwnerPrefix(fullName);

            if (pokemonName != null && !pokemonName.isEmpty()) {
                // Check if we have the complete message (contains "anymore")
                if (lower.contains("anymore")) {
                    embargo.put(pokemonName.toLowerCase(), 5);
                    CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] {} is under Embargo! (5 turns)", pokemonName);
                    pendingEmbargoPokemon = null;
                } else {
                    // Incomplete message, store as pending for continuation
                    pendingEmbargoPokemon = pokemonName;
                    CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Pending Embargo for: {}", pokemonName);
                }
            } else if (lastPokemonName != null) {
                if (lower.contains("anymore")) {
                    embargo.put(lastPokemonName.toLowerCase(), 5);
                    CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] {} is under Embargo! (5 turns) [from lastPokemon]", lastPokemonName);
                } else {
                    pendingEmbargoPokemon = lastPokemonName;
                    CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Pending Embargo for (lastPokemon): {}", lastPokemonName);
                }
            }
        }
    }

    /**
     * Determine which side (player or opponent) a Pokemon is on using ClientBattle API.
     *
     * @param pokemonName The name of the Pokemon (e.g., "Vaporeon")
     * @return "player" or "opponent" if found, null if not found in battle
     */
    private static String determineSideFromBattle(String pokemonName) {
        if (pokemonName == null || pokemonName.isEmpty()) {
            return null;
        }

        try {
            ClientBattle battle = CobblemonClient.INSTANCE.getBattle();
            if (battle == null) {
                return null;
            }

            // Both sides are normalized to lowercase letters and digits only, so "Mr. Mime"
            // becomes "mrmime". A name with no letters or digits normalizes to empty, and every
            // name contains the empty string.
            String normalizedSearch = pokemonName.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", "");

            // Check Side1 (usually the player's side)
            ClientBattleSide side1 = battle.getSide1();
            if (side1 != null) {
                for (ClientBattleActor actor : side1.getActors()) {
                    for (ActiveClientBattlePokemon activePokemon : actor.getActivePokemon()) {
                        if (activePokemon == null) continue;
                        ClientBattlePokemon battlePokemon = activePokemon.getBattlePokemon();
                        if (battlePokemon != null) {
                            String name = battlePokemon.getDisplayName().getString();
                            String normalizedName = name.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", "");
                            // Equality or containment in either direction counts as a match, so
                            // "mew" also matches "mewtwo". Side1 is searched before Side2, so a
                            // name that matches on both sides resolves to "player". Only active
                            // Pokemon are searched.
                            if (normalizedName.equals(normalizedSearch) ||
                                normalizedName.contains(normalizedSearch) ||
                                normalizedSearch.contains(normalizedName)) {
                                CobblemonBattleInfoClient.debug("[SIDE_FROM_BATTLE] {} -> player (found in Side1)", pokemonName);
                                return "player";
                            }
                        }
                    }
                }
            }

            // Check Side2 (usually the opponent's side)
            ClientBattleSide side2 = battle.getSide2();
            if (side2 != null) {
                for (ClientBattleActor actor : side2.getActors()) {
                    for (ActiveClientBattlePokemon activePokemon : actor.getActivePokemon()) {
                        if (activePokemon == null) continue;
                        ClientBattlePokemon battlePokemon = activePokemon.getBattlePokemon();
                        if (battlePokemon != null) {
                            String name = battlePokemon.getDisplayName().getString();
                            String normalizedName = name.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", "");
                            if (normalizedName.equals(normalizedSearch) ||
                                normalizedName.contains(normalizedSearch) ||
                                normalizedSearch.contains(normalizedName)) {
                                CobblemonBattleInfoClient.debug("[SIDE_FROM_BATTLE] {} -> opponent (found in Side2)", pokemonName);
                                return "opponent";
                            }
                        }
                    }
                }
            }

            // Pokemon not found in battle
            return null;

        } catch (Throwable t) {
            CobblemonBattleInfoClient.debug("[SIDE_FROM_BATTLE] Error checking battle for {}: {}", pokemonName, t.getMessage());
            return null;
        }
    }

    /**
     * Strip owner prefix from Pokemon names that are displayed with ownership.
     * Examples:
     * - "Owner's Pokemon" -> "Pokemon"
     * - "Pokemon de Owner" -> "Pokemon"
     */
    private static String stripOwnerPrefix(String name1) {
        // The first rule that matches wins: "'s ", then " de ", " von ", " di ". The "'s " form
        // keeps the text after the last "'s "; the others keep the text before the first marker.
        // Example: "Vaporeon de Owner" gives "Vaporeon". A null name comes back as null.
        if (name1 == null) return null;

        // Check for possessive forms
        int apostropheIdx = name1.lastIndexOf("'s ");
        // The index must be above 0, so a name that starts with "'s " is only trimmed.
        if (apostropheIdx > 0) {
            return name1.substring(apostropheIdx + 3).trim();
        }

        // Check for French/Spanish possessive forms
        int deIdx = name1.indexOf(" de ");
        if (deIdx > 0) {
            return name1.substring(0, deIdx).trim();
        }

        // Check for German possessive
        int vonIdx = name1.indexOf(" von ");
        if (vonIdx > 0) {
            return name1.substring(0, vonIdx).trim();
        }

        // Check for Italian possessive
        int diIdx = name1.indexOf(" di ");
        if (diIdx > 0) {
            return name1.substring(0, diIdx).trim();
        }

        return name1.trim();
    }

    /**
     * Format item ID into a human-readable name.
     * Converts "mystic_water" -> "Mystic Water"
     */
    private static String formatItemName(String itemId) {
        // A null or blank id is returned unchanged.
        if (itemId == null || itemId.isBlank()) {
            return itemId;
        }
        // Replace underscores with spaces and capitalize each word
        String[] words = itemId.replace("_", " ").split(" ");
        StringBuilder result = new StringBuilder();
        for (String word : words) {
            if (!word.isEmpty()) {
                if (result.length() > 0) {
                    result.append(" ");
                }
                result.append(Character.toUpperCase(word.charAt(0)));
                if (word.length() > 1) {
                    result.append(word.substring(1).toLowerCase());
                }
            }
        }
        return result.toString();
    }

    /**
     * Parse Heal Block messages
     */
    private static void parseHealBlock(String text) {
        String lower = text.toLowerCase();

        // Handle continuation line
        // Line 1: "Owner's Pokemon was prevented from"
        // Line 2: "healing!"
        if (pendingHealBlockPokemon != null && (lower.contains("healing") || lower.equals("healing!"))) {
            // Strip prefix from pending Pokemon name for consistent storage
            String strippedPending = stripOwnerPrefix(pendingHealBlockPokemon);
            healBlock.put(strippedPending.toLowerCase(), 5);  // Store in lowercase for case-insensitive matching
            CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] {} is under Heal Block! (5 turns) [from continuation]", strippedPending);
            pendingHealBlockPokemon = null;
            return;
        }

        if (lower.contains("heal block")) {
            String pokemonName = extractPokemonName(text);
            if (pokemonName != null) {
                // Handle possessive format like "Owner's Pokemon" - extract just the Pokemon name
                pokemonName = stripOwnerPrefix(pokemonName);

                // Only the end of Heal Block is handled here. A start is recorded only through the
                // "was prevented" lines below.
                if (lower.contains("wore off") || lower.contains("ended")) {
                    healBlock.remove(pokemonName.toLowerCase());  // Remove in lowercase for case-insensitive matching
                    CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] {}'s Heal Block ended!", pokemonName);
                }
            }
        }

        // Handle "was prevented from"
        // Example line 1: "Owner's Pokemon was prevented from" (no healing substring)
        // Example line 2: "healing!"
        // OR combined: "Owner's Pokemon was prevented from healing!"
        if (lower.contains("was prevented")) {
            // Extract the Pokemon name - it comes BEFORE "was prevented"
            int wasIdx = lower.indexOf("was prevented");
            String pokemonName = null;
            if (wasIdx > 0) {
                pokemonName = text.substring(0, wasIdx).trim();
                pokemonName = stripOwnerPrefix(pokemonName);
            }

            if (pokemonName != null && !pokemonName.isEmpty()) {
                // Check if we have the complete message (contains "healing")
                if (lower.contains("healing")) {
                    healBlock.put(pokemonName.toLowerCase(), 5);  // Store in lowercase for case-insensitive matching
                    CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] {} is under Heal Block! (5 turns)", pokemonName);
                    pendingHealBlockPokemon = null;
                } else {
                    // Incomplete message, store as pending for the next line
                    pendingHealBlockPokemon = pokemonName;
                    CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Pending Heal Block for: {}", pokemonName);
                }
            } else if (lastPokemonName != null) {
                // If no Pokemon name found in this line, use the lastPokemonName from previous line
                // Strip the prefix before using it
                String strippedLastPokemon = stripOwnerPrefix(lastPokemonName);
                if (lower.contains("healing")) {
                    healBlock.put(strippedLastPokemon.toLowerCase(), 5);  // Store in lowercase for case-insensitive matching
                    CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] {} is under Heal Block! (5 turns) [from lastPokemon]", strippedLastPokemon);
                } else {
                    pendingHealBlockPokemon = strippedLastPokemon;
                    CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Pending Heal Block for (lastPokemon): {}", strippedLastPokemon);
                }
            }
        }
    }

}
