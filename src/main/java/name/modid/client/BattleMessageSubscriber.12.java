package name.modid.client;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import name.modid.CobblemonBattleInfoClient;

public class BattleMessageSubscriber {
    /**
     * The Boolean values in soaked and burnedUp are never read here. Only the presence of a key is
     * tested or removed.
     */
    private static final Map<String, Boolean> soaked = new ConcurrentHashMap<>();
    private static final Map<String, Boolean> burnedUp = new ConcurrentHashMap<>();
    private static final Map<String, Integer> roosted = new ConcurrentHashMap<>();
    /**
     * The pending fields carry a partial message from one call to the next.
     */
    private static String pendingTransformTypePokemon = null;
    private static String pendingTransformTypeName = null;
    private static final String[] ALL_TYPES = {"Normal", "Fire", "Water", "Electric", "Grass", "Ice",
            "Fighting", "Poison", "Ground", "Flying", "Psychic", "Bug", "Rock", "Ghost",
            "Dragon", "Dark", "Steel", "Fairy"};
    /**
     * Keys are either a bare lowercased name, as written by setTransformedType, or a sided key.
     */
    private static final Map<String, String> transformedTypes = new ConcurrentHashMap<>();
    private static final Map<String, String> addedTypes = new ConcurrentHashMap<>();
    /**
     * Each list holds one "REFLECT:"-prefixed target name, not types.
     */
    private static final Map<String, List<String>> reflectTypes = new ConcurrentHashMap<>();
    private static String pendingAddedType = null;
    private static String pendingReflectTypePokemon = null;
    private static String pendingReflectTypeTarget = null;
    private static final Map<String, List<String>> megaEvolved = new ConcurrentHashMap<>();
    private static final Map<String, String> meloettaForm = new ConcurrentHashMap<>();
    /**
     * The turn against which roost entries are compared.
     */
    private static int lastTurnNumber = 0;

    /**
     * The sided entry wins. The name is passed to makeSidedKey as given, without lowercasing.
     */
    public static String getMeloettaForm(String side, String pokemonName) {
        if (pokemonName == null) return null;
        if (side != null && !side.isEmpty()) {
            String sidedKey = makeSidedKey(side, pokemonName);
            String form = meloettaForm.get(sidedKey);
            if (form != null) {
                return form;
            }
        }
        // Fall back to the side-independent lookup
        return getMeloettaForm(pokemonName);
    }

    /**
     * Battle messages can be split over two or three lines, so the pending fields keep the Pokémon
     * name and type between calls, and lines must be fed in arrival order. The pending checks run
     * first so that a continuation line is not read as a new pattern. For example, "Greninja
     * transformed into the Water" leaves Greninja and Water pending, and a following "type!" line
     * records Water.
     */
    private static void parseTypeTransformation(String message) {
        String lower = message.toLowerCase();

        // Handle 3-line format: "name's", "the type!", "[Type] type!"
        if (pendingTransformTypePokemon != null) {
            // Check if this line contains a type name followed by "type!"
            if (pendingTransformTypeName != null && lower.contains("type!")) {
                setTransformedType(pendingTransformTypePokemon, pendingTransformTypeName);
                CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] {} transformed into {} type! [from split line with pending type]", pendingTransformTypePokemon, pendingTransformTypeName);
                pendingTransformTypePokemon = null;
                pendingTransformTypeName = null;
                return;
            }

            // Check for "[Type] type" pattern (original 3-line format)
            for (String type : ALL_TYPES) {
                // Accepts the type with or without a space before "type", which covers lines that
                // were joined without one.
                if (lower.contains(type.toLowerCase() + " type") || lower.contains(type.toLowerCase() + "type")) {
                    setTransformedType(pendingTransformTypePokemon, type);
                    CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] {} transformed into {} type! [from continuation]", pendingTransformTypePokemon, type);
                    pendingTransformTypePokemon = null;
                    pendingTransformTypeName = null;
                    return;
                }
            }

            // Check if message ends with a type name (like [Ghost])
            for (String type : ALL_TYPES) {
                // lower is not trimmed, so a trailing space is tested separately. The type is
                // saved while the name stays pending.
                if (lower.endsWith(type.toLowerCase()) || lower.endsWith(type.toLowerCase() + " ")) {
                    pendingTransformTypeName = type;
                    CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Partial type transform - found type {} at end of line, saving for continuation", type);
                    return;
                }
            }

            // A "type!" continuation without a recoverable type name is only logged
            if (lower.trim().equals("type!") || lower.contains("type!")) {
                CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Got 'type!' continuation but couldn't find type name");
            }
        }

        // Check for "transformed into" without "the" (Magic Powder type change)
        if (lower.endsWith("transformed into") && !lower.contains("type")) {
            int idx = lower.indexOf("transformed into");
            if (idx > 0) {
                String pokemonPart = message.substring(0, idx).trim();
                if (pokemonPart.contains("'s ")) {
                    pokemonPart = pokemonPart.substring(pokemonPart.lastIndexOf("'s ") + 3);
                }
                String pokemonName = pokemonPart.trim();
                if (!pokemonName.isEmpty()) {
                    pendingTransformTypePokemon = pokemonName;
                    CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Pending type transform (Magic Powder pattern) for: {}", pokemonName);
                    return;
                }
            }
        }

        // Check for standalone "the [Type] type!" (Magic Powder continuation)
        if (pendingTransformTypePokemon != null && lower.startsWith("the ") && lower.contains("type!")) {
            for (String type : ALL_TYPES) {
                if (lower.contains("the " + type.toLowerCase() + " type")) {
                    setTransformedType(pendingTransformTypePokemon, type);
                    CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] {} transformed into {} type! [Magic Powder pattern]", pendingTransformTypePokemon, type);
                    pendingTransformTypePokemon = null;
                    return;
                }
            }
        }

        // Check for standalone type with "type!" pattern
        if (pendingTransformTypePokemon != null && lower.contains("type!") && !lower.contains("transformed")) {
            for (String type : ALL_TYPES) {
                if (lower.startsWith(type.toLowerCase() + " type") || lower.equals(type.toLowerCase() + " type!") || lower.contains(type.toLowerCase() + " type!")) {
                    setTransformedType(pendingTransformTypePokemon, type);
                    CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] {} transformed into {} type! [3-line pattern]", pendingTransformTypePokemon, type);
                    pendingTransformTypePokemon = null;
                    pendingTransformTypeName = null;
                    return;
                }
            }
        }

        // Handle [Pokemon] transformed into the [Type] type! pattern (Protean/Libero)
        if (lower.contains("transformed into the")) {
            int idx = lower.indexOf("transformed into the");
            String pokemonName = null;
            if (idx > 0) {
                String pokemonPart = message.substring(0, idx).trim();
                if (pokemonPart.contains("'s ")) {
                    pokemonPart = pokemonPart.substring(pokemonPart.lastIndexOf("'s ") + 3);
                }
                pokemonName = pokemonPart.trim();
            }

            // When the line starts with the phrase, idx is 0 and the name has to come from an
            // earlier line.
            if ((pokemonName == null || pokemonName.isEmpty()) && pendingTransformTypePokemon != null) {
                pokemonName = pendingTransformTypePokemon;
                CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Using pending Pokemon name for transform: {}", pokemonName);
            }

            String afterTransform = message.substring(idx + "transformed into the".length()).trim();
            String afterTransformLower = afterTransform.toLowerCase();

            for (String type : ALL_TYPES) {
                if ((afterTransformLower.contains(type.toLowerCase() + " type") || afterTransformLower.contains(type.toLowerCase() + "type"))
                        && pokemonName != null && !pokemonName.isEmpty()) {
                    setTransformedType(pokemonName, type);
                    CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] {} transformed into {} type! (Protean/Libero)", pokemonName, type);
                    pendingTransformTypePokemon = null;
                    pendingTransformTypeName = null;
                    return;
                }
            }

            // The line ended with the type, so "type!" is expected next, and the first block of
            // this method completes it.
            for (String type : ALL_TYPES) {
                if ((afterTransformLower.endsWith(type.toLowerCase()) || afterTransformLower.equals(type.toLowerCase())) && pokemonName != null && !pokemonName.isEmpty()) {
                    pendingTransformTypePokemon = pokemonName;
                    pendingTransformTypeName = type;
                    CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Split type transform - Pokemon: {}, Type: {} (waiting for 'type!' line)", pokemonName, type);
                    return;
                }
            }

            // Neither a full type nor a trailing type was found, so only the name is kept. A later
            // "[Type] type" line completes it.
            if (pokemonName != null && !pokemonName.isEmpty()) {
                pendingTransformTypePokemon = pokemonName;
                CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Pending type transform for: {}", pokemonName);
            }
        }

        // Check for standalone Pokemon name line (Protean/Libero timing issue)
        if (lower.contains("'s ") && !lower.contains(" used ") && !lower.contains("transformed") && !lower.contains("type")) {
            String pokemonPart = message.trim();
            if (pokemonPart.contains("'s ")) {
                pokemonPart = pokemonPart.substring(pokemonPart.lastIndexOf("'s ") + 3);
            }
            if (!pokemonPart.isEmpty() && !pokemonPart.contains(" ")) {
                pendingTransformTypePokemon = pokemonPart.trim();
                CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Potential type transform Pokemon from name line: {}", pendingTransformTypePokemon);
            }
        }
    }

    /**
     * A new transformed type replaces any soaked or burned-up entry for the same lowercased name.
     * The entry is stored under the bare lowercased name, with no side.
     */
    private static void setTransformedType(String pokemonName, String type) {
        if (pokemonName != null && type != null) {
            String lower = pokemonName.toLowerCase();
            soaked.remove(lower);
            burnedUp.remove(lower);
            transformedTypes.put(lower, type);
            CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Set {} transformed type to {}", pokemonName, type);
        }
    }

    /**
     * Only sided keys are consulted, first with the lowercased name and then with the normalized
     * one. This overload never reads bare-name entries.
     */
    public static String getTransformedType(String side, String pokemonName) {
        if (pokemonName == null) return null;
        String lower = pokemonName.toLowerCase();
        String normalized = normalizePokemonName(pokemonName);

        if (side != null && !side.isEmpty()) {
            String sidedKey = makeSidedKey(side, lower);
            String result = transformedTypes.get(sidedKey);
            if (result != null) {
                CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] getTransformedType found '{}' for key '{}'", result, sidedKey);
                return result;
            }
            if (!lower.equals(normalized)) {
                String normalizedKey = makeSidedKey(side, normalized);
                result = transformedTypes.get(normalizedKey);
                if (result != null) {
                    CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] getTransformedType found '{}' for normalized key '{}'", result, normalizedKey);
                    return result;
                }
            }
        }
        return null;
    }

    /**
     * Lookup order is the bare lowercased name, then the bare normalized name, then sided keys for
     * each with "player" before "opponent". A player-side entry therefore wins when both sides
     * hold the same name.
     */
    public static String getTransformedType(String pokemonName) {
        if (pokemonName == null) return null;
        String lower = pokemonName.toLowerCase();
        String normalized = normalizePokemonName(pokemonName);

        String result = transformedTypes.get(lower);
        if (result != null) return result;

        if (!lower.equals(normalized)) {
            result = transformedTypes.get(normalized);
            if (result != null) return result;
        }

        for (String name : new String[]{lower, normalized}) {
            result = transformedTypes.get(makeSidedKey("player", name));
            if (result != null) return result;
            result = transformedTypes.get(makeSidedKey("opponent", name));
            if (result != null) return result;
        }

        if (!transformedTypes.isEmpty()) {
            CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] getTransformedType lookup for '{}' (normalized: '{}') failed. Available keys: {}", lower, normalized, transformedTypes.keySet());
        }
        return null;
    }

    /**
     * While a type is pending, the next non-blank line is taken as the Pokémon name whatever it
     * says. A trailing "!" and anything up to the last "'s " are dropped. For example, "Ghost type
     * was added to" followed by "Player's Gengar!" records Ghost for "gengar".
     */
    private static void parseAddedType(String message) {
        String lower = message.toLowerCase();

        if (pendingAddedType != null) {
            String pokemonName = message.trim();
            if (pokemonName.endsWith("!")) {
                pokemonName = pokemonName.substring(0, pokemonName.length() - 1).trim();
            }
            if (pokemonName.contains("'s ")) {
                pokemonName = pokemonName.substring(pokemonName.lastIndexOf("'s ") + 3).trim();
            }
            if (!pokemonName.isEmpty()) {
                addedTypes.put(pokemonName.toLowerCase(), pendingAddedType);
                CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] {} had {} type added! [from continuation]", pokemonName, pendingAddedType);
                pendingAddedType = null;
                return;
            }
        }

        // Pattern: "[Type] type was added to [pokemon]!"
        if (lower.contains("type was added to")) {
            int idx = lower.indexOf("type was added to");
            if (idx > 0) {
                String beforeType = message.substring(0, idx).trim();
                for (String type : ALL_TYPES) {
                    // The text before the phrase must be exactly one type name, ignoring case. A
                    // line with anything else before the type does not match.
                    if (beforeType.equalsIgnoreCase(type)) {
                        String afterTo = message.substring(idx + "type was added to".length()).trim();
                        // Without a trailing "!" the line is treated as split and the type waits
                        // for the next line, even if a name follows the phrase.
                        if (!afterTo.isEmpty() && afterTo.endsWith("!")) {
                            String pokemonName = afterTo.substring(0, afterTo.length() - 1).trim();
                            if (pokemonName.contains("'s ")) {
                                pokemonName = pokemonName.substring(pokemonName.lastIndexOf("'s ") + 3).trim();
                            }
                            addedTypes.put(pokemonName.toLowerCase(), type);
                            CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] {} had {} type added!", pokemonName, type);
                        } else {
                            pendingAddedType = type;
                            CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Pending added type: {}", type);
                        }
                        return;
                    }
                }
            }
        }
    }

    /**
     * Uses the sided key only, with the name as given. parseAddedType stores bare lowercased
     * names, and only the one-argument overload reads those.
     */
    public static String getAddedType(String side, String pokemonName) {
        if (pokemonName == null) return null;

        if (side != null && !side.isEmpty()) {
            String sidedKey = makeSidedKey(side, pokemonName);
            return addedTypes.get(sidedKey);
        }
        return null;
    }

    public static String getAddedType(String pokemonName) {
        if (pokemonName == null) return null;
        String lower = pokemonName.toLowerCase();

        String result = addedTypes.get(lower);
        if (result != null) return result;

        result = addedTypes.get(makeSidedKey("player", lower));
        if (result != null) return result;
        result = addedTypes.get(makeSidedKey("opponent", lower));
        return result;
    }

    // Parse Reflect Type messages
    // Pattern: "[Pokemon]'s type became the same as [target Pokemon]'s type!" OR split across lines
    private static void parseReflectType(String message) {
        // Only the target's name is stored, as a single "REFLECT:"-prefixed list entry under the
        // user's lowercased name. getReflectTypeTarget strips the prefix again.
        String lower = message.toLowerCase();

        // Handle second part of split line (Pokemon name + "type!")
        if (pendingReflectTypePokemon != null && lower.contains("'s type!")) {
            int idx = lower.indexOf("'s type!");
            if (idx > 0) {
                String targetName = message.substring(0, idx).trim();
                if (targetName.contains("'s ")) {
                    targetName = targetName.substring(targetName.lastIndexOf("'s ") + 3);
                }
                if (!targetName.isEmpty()) {
                    pendingReflectTypeTarget = targetName;
                    // Complete the pending Reflect Type
                    List<String> copiedTypes = new ArrayList<String>();
                    copiedTypes.add("REFLECT:" + targetName);
                    reflectTypes.put(pendingReflectTypePokemon.toLowerCase(), copiedTypes);
                    CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] {} copied {}'s type with Reflect Type! [from continuation]", pendingReflectTypePokemon, targetName);
                    pendingReflectTypePokemon = null;
                    pendingReflectTypeTarget = null;
                    return;
                }
            }
        }

        // Pattern 1: Complete line "[Pokemon]'s type became the same as [target Pokemon]'s type!"
        // Pattern 2: Split line "[Pokemon]'s type became the same as " (first part)
        if (lower.contains("type became the same as")) {
            int idx = lower.indexOf("type became the same as");
            if (idx > 0) {
                // Example: "Player's Porygon's type became the same as" gives "Player's
                // Porygon's". The trailing "'s" is removed and then the prefix, which leaves
                // "Porygon".
                String beforePart = message.substring(0, idx).trim();
                // Remove "'s" from the end if present
                if (beforePart.endsWith("'s")) {
                    beforePart = beforePart.substring(0, beforePart.length() - 2).trim();
                }
                // Extract just the Pokemon name (remove position prefix)
                String pokemonName = beforePart;
                if (pokemonName.contains("'s ")) {
                    pokemonName = pokemonName.substring(pokemonName.lastIndexOf("'s ") + 3);
                }

                if (!pokemonName.isEmpty()) {
                    // Check if the rest of the message has the target
                    String afterAs = message.substring(idx + "type became the same as".length()).trim();

                    // Check if this is a complete line with target
                    if (afterAs.contains("'s type!")) {
                        // Complete line: extract target Pokemon name
                        int targetIdx = afterAs.indexOf("'s type!");
                        // Everything between the phrase and "'s type!" becomes the target name as
                        // it stands.
                        String targetName = afterAs.substring(0, targetIdx).trim();
                        List<String> copiedTypes = new ArrayList<String>();
                        copiedTypes.add("REFLECT:" + targetName);
                        reflectTypes.put(pokemonName.toLowerCase(), copiedTypes);
                        CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] {} copied {}'s type with Reflect Type!", pokemonName, targetName);
                    } else {
                        // Split line: target Pokemon name is on the next line
                        pendingReflectTypePokemon = pokemonName;
                        CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Pending Reflect Type for: {}", pokemonName);
                    }
                }
            }
        }
    }

    // Get Reflect Type target (for display)
    // Returns the name of the Pokemon whose type was copied
    public static String getReflectTypeTarget(String pokemonName) {
        if (pokemonName == null) return null;
        List<String> types = reflectTypes.get(pokemonName.toLowerCase());
        if (types != null && !types.isEmpty()) {
            String first = types.get(0);
            if (first.startsWith("REFLECT:")) {
                return first.substring("REFLECT:".length());
            }
        }
        return null;
    }

    /**
     * Uses the sided key only, and returns false for a null or empty side.
     */
    public static boolean hasBurnedUp(String side, String pokemonName) {
        if (pokemonName == null) return false;

        if (side != null && !side.isEmpty()) {
            String sidedKey = makeSidedKey(side, pokemonName);
            return burnedUp.containsKey(sidedKey);
        }
        return false;
    }

    /**
     * Checks the bare lowercased name, then "player", then "opponent". On a miss, the debug line
     * lists every stored key.
     */
    public static boolean hasBurnedUp(String pokemonName) {
        if (pokemonName == null) return false;
        String lower = pokemonName.toLowerCase();

        if (burnedUp.containsKey(lower)) return true;

        if (burnedUp.containsKey(makeSidedKey("player", lower))) return true;
        if (burnedUp.containsKey(makeSidedKey("opponent", lower))) return true;

        if (!burnedUp.isEmpty()) {
            CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] hasBurnedUp('{}') = false, burnedUp keys: {}", lower, burnedUp.keySet());
        }

        return false;
    }

    private static void parseRoost(String message) {
        String lower = message.toLowerCase();

        if (lower.contains("loses flying type this turn")) {
            // The full phrase must be present, but the index is taken from its shorter prefix,
            // which starts at the same position.
            int idx = lower.indexOf("loses flying type");
            if (idx > 0) {
                String beforeLoses = message.substring(0, idx).trim();

                // A leading "(" is dropped so that a parenthesized line such as "(Talonflame loses
                // Flying type this turn)" still yields the name.
                if (beforeLoses.startsWith("(")) {
                    beforeLoses = beforeLoses.substring(1);
                }

                String pokemonName = extractPokemonNameFromPrefix(beforeLoses);
                if (pokemonName != null && !pokemonName.isEmpty()) {
                    // The entry records the current turn. isRoosted reports true only while
                    // lastTurnNumber still equals it, so a later turn ends the effect without
                    // removing the entry.
                    roosted.put(pokemonName.toLowerCase(), lastTurnNumber);
                    CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] {} used Roost (loses Flying type for turn {})", pokemonName, lastTurnNumber);
                }
            }
        }
    }

    /**
     * Needs a side. With a null or empty side it returns false without trying bare keys.
     */
    public static boolean isRoosted(String side, String pokemonName) {
        if (pokemonName == null) return false;

        if (side != null && !side.isEmpty()) {
            String sidedKey = makeSidedKey(side, pokemonName);
            Integer roostTurn = roosted.get(sidedKey);
            return roostTurn != null && roostTurn == lastTurnNumber;
        }
        return false;
    }

    public static boolean isRoosted(String pokemonName) {
        if (pokemonName == null) return false;
        String lower = pokemonName.toLowerCase();

        Integer roostTurn = roosted.get(lower);
        if (roostTurn != null && roostTurn == lastTurnNumber) return true;

        roostTurn = roosted.get(makeSidedKey("player", lower));
        if (roostTurn != null && roostTurn == lastTurnNumber) return true;

        roostTurn = roosted.get(makeSidedKey("opponent", lower));
        if (roostTurn != null && roostTurn == lastTurnNumber) return true;

        return false;
    }

    /**
     * Matching is by substring in the order written, so a name containing an earlier species word
     * takes that branch. megaForm is compared case-sensitively with lowercase "x" and "y".
     * Charizard without a known form returns null at once, while Mewtwo without one falls through
     * to the final null. The returned lists are fixed-size.
     */
    private static List<String> getMegaFormTypes(String pokemonName, String megaForm) {
        String lower = pokemonName.toLowerCase();

        if (lower.contains("charizard") && "x".equals(megaForm)) {
            return Arrays.asList("Fire", "Dragon");
        }
        if (lower.contains("charizard") && "y".equals(megaForm)) {
            return Arrays.asList("Fire", "Flying");
        }
        if (lower.contains("charizard")) {
            return null;
        }

        if (lower.contains("mewtwo") && "x".equals(megaForm)) {
            return Arrays.asList("Psychic", "Fighting");
        }
        if (lower.contains("mewtwo") && "y".equals(megaForm)) {
            return Arrays.asList("Psychic");
        }

        if (lower.contains("ampharos")) {
            return Arrays.asList("Electric", "Dragon");
        }

        if (lower.contains("aggron")) {
            return Arrays.asList("Steel");
        }

        if (lower.contains("altaria")) {
            return Arrays.asList("Dragon", "Fairy");
        }

        if (lower.contains("lopunny")) {
            return Arrays.asList("Normal", "Fighting");
        }

        if (lower.contains("gyarados")) {
            return Arrays.asList("Water", "Dark");
        }

        if (lower.contains("sceptile")) {
            return Arrays.asList("Grass", "Dragon");
        }

        if (lower.contains("pinsir")) {
            return Arrays.asList("Bug", "Flying");
        }

        if (lower.contains("audino")) {
            return Arrays.asList("Normal", "Fairy");
        }

        return null;
    }

    /**
     * Reads the bare lowercased key only. Unlike isMegaEvolved, there is no sided fallback.
     */
    public static List<String> getMegaTypes(String pokemonName) {
        if (pokemonName == null) return null;
        return megaEvolved.get(pokemonName.toLowerCase());
    }

    /**
     * The key is built here as the lowercased side, "_", and the lowercased name, both lowercased
     * with Locale.ROOT.
     */
    public static List<String> getMegaTypes(String side, String pokemonName) {
        if (pokemonName == null) return null;
        String nameLower = pokemonName.toLowerCase(Locale.ROOT);
        if (side != null && !side.isEmpty()) {
            String sidedKey = side.toLowerCase(Locale.ROOT) + "_" + nameLower;
            return megaEvolved.get(sidedKey);
        }
        return null;
    }

    /**
     * Falls back to keys built directly with "player_" and "opponent_" prefixes.
     */
    public static boolean isMegaEvolved(String pokemonName) {
        if (pokemonName == null) return false;
        String queryKey = pokemonName.toLowerCase();
        boolean result = megaEvolved.containsKey(queryKey);

        if (!result) {
            result = megaEvolved.containsKey("player_" + queryKey) || megaEvolved.containsKey("opponent_" + queryKey);
        }

        return result;
    }

    public static boolean isMegaEvolved(String side, String pokemonName) {
        if (pokemonName == null) return false;
        String nameLower = pokemonName.toLowerCase(Locale.ROOT);
        if (side != null && !side.isEmpty()) {
            String sidedKey = side.toLowerCase(Locale.ROOT) + "_" + nameLower;
            return megaEvolved.containsKey(sidedKey);
        }
        return false;
    }

}
