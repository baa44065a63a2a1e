package name.modid.client;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import name.modid.CobblemonBattleInfoClient;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Applies Pokemon status effects, stat changes and type changes from parsed battle text.
 */
public class BattleMessageSubscriber {
    private static final Logger LOGGER = LoggerFactory.getLogger("BattleMessageSubscriber");
    
    // Stat stages - Map<PokemonName, Map<StatName, StageValue>>
    private static final Map<String, Map<String, Integer>> statStages = new ConcurrentHashMap<>();
    
    // Volatile statuses (turn-based statuses like Leech Seed)
    private static final Map<String, Boolean> leechSeeded = new ConcurrentHashMap<>();
    private static final Map<String, Boolean> ingrained = new ConcurrentHashMap<>();
    private static final Map<String, Boolean> aquaRing = new ConcurrentHashMap<>();
    private static final Map<String, Boolean> hasSubstitute = new ConcurrentHashMap<>();
    private static final Map<String, Boolean> confused = new ConcurrentHashMap<>(); // Confusion
    private static final Map<String, Boolean> identified = new ConcurrentHashMap<>(); // Foresight/Miracle Eye
    private static final Map<String, Boolean> soaked = new ConcurrentHashMap<>(); // Soak makes target Water type
    private static final Map<String, Boolean> burnedUp = new ConcurrentHashMap<>(); // Burn Up used (lose Fire type)
    private static final Map<String, Boolean> doubleShocked = new ConcurrentHashMap<>(); // Double Shock used (lose Electric type)
    private static final Map<String, String> lastBurnUpDoubleShockSide = new ConcurrentHashMap<>(); // Track side for Burn Up/Double Shock due to ??? types
    private static final Map<String, Integer> magnetRise = new ConcurrentHashMap<>(); // Magnet Rise duration in turns
    private static final Map<String, Integer> telekinesis = new ConcurrentHashMap<>(); // Telekinesis duration in turns
    private static final Map<String, String> transformedTypes = new ConcurrentHashMap<>(); // Type transformations (e.g., Soak -> Water) - storage key -> type name
    private static final Map<String, String> addedTypes = new ConcurrentHashMap<>(); // Added types (e.g., Forest's Curse -> Grass) - storage key -> type name
    private static final Map<String, Boolean> smackDownGrounded = new ConcurrentHashMap<>(); // Smack Down grounding
    
    // Item and healing restriction tracking
    private static final Map<String, Integer> embargo = new ConcurrentHashMap<>(); // Embargo duration in turns (prevents item use)
    private static final Map<String, Integer> healBlock = new ConcurrentHashMap<>(); // Heal Block duration in turns (prevents healing)
    
    // Track which Pokemon belong to local player and opponent
    private static String localPlayerName = null;
    private static final Set<String> localPlayerPokemon = ConcurrentHashMap.newKeySet();
    private static final Set<String> opponentPokemon = ConcurrentHashMap.newKeySet();
    
    // Map owner text to side for correct Pokemon assignment
    // Key: Pokemon full text (e.g "<owner>'s gardevoir" or "gardevoir"), Value: "player" or "opponent"
    private static final Map<String, String> ownerTextToSide = new ConcurrentHashMap<>();
    
    private static void tryApplyFocusEnergy(Object[] args) {

        try {
            if (args == null || args.length < 1) {
                CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] tryApplyFocusEnergy: No args provided");
                return;
            }

            // Extract full Pokemon text (with owner) and species id for robust matching
            String pokemonSpecies = safeExtractPokemonNameFromArgs(args, 0); // species id/name
            // The full text is kept only for side lookup, while the species id names the stored
            // entry.
            String pokemonFullText = safeExtractPlainText(args[0]); // full displayed text e.g. "<owner>'s Hydreigon"

            if (pokemonSpecies == null || pokemonSpecies.isBlank()) {
                CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] tryApplyFocusEnergy: Failed to extract Pokemon name");
                return;
            }

            // Normalize (strip leading owner if present in species id)
            String pokemonName = stripOwnerPrefix(pokemonSpecies);
            String lowerPokemon = pokemonName.toLowerCase(Locale.ROOT);

            // First, try to resolve side from full text using ownerTextToSide mapping
            String side = null;
            if (pokemonFullText != null) {
                // ownerTextToSide is looked up by the lowercased full display text, so owner and
                // species must both match.
                side = ownerTextToSide.get(pokemonFullText.toLowerCase(Locale.ROOT));
            }

            // If not found, try resolving via ownerTextToSide for species-only key
            if (side == null) {
                side = ownerTextToSide.get(lowerPokemon);
            }

            // If still not found, detect by owner prefix in full text
            if (side == null && pokemonFullText != null) {
                // The owner-prefix rule needs a known local player name. Without one, text
                // containing "'s " gets no side here and falls through to the sets below. Text
                // without "'s " is always taken as the opponent, so the set check is reached only
                // when the full text is null or the owner can't be read.
                if (pokemonFullText.contains("'s ") && localPlayerName != null) {
                    // If full text contains owner prefix
                    int apostropheIdx = pokemonFullText.indexOf("'s ");
                    // A match at index 0 would mean an empty owner name, which is not used.
                    if (apostropheIdx > 0) {
                        String ownerName = pokemonFullText.substring(0, apostropheIdx);
                        if (ownerName.equalsIgnoreCase(localPlayerName)) {
                            side = "player";
                        } else {
                            side = "opponent";
                        }
                    }
                } else if (!pokemonFullText.contains("'s ")) {
                    // No owner prefix -> assume opponent
                    side = "opponent";
                }
            }

            // Final fallback: check sets
            if (side == null) {
                if (localPlayerPokemon.contains(lowerPokemon)) {
                    side = "player";
                } else if (opponentPokemon.contains(lowerPokemon)) {
                    side = "opponent";
                }
            }

            CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Focus Energy detected side='{}' for pokemon='{}'", side, pokemonName);

            // Build a sided key for stat-stage storage
            String statKey = (side != null) ? makeSidedKey(side, pokemonName) : pokemonName;

            Map<String, Integer> stages = statStages.computeIfAbsent(statKey, k -> new ConcurrentHashMap<>());
            // This writes the stage instead of adding to it, so a repeated Focus Energy leaves
            // Crit at +2. Topsy-Turvy skips this entry when flipping signs.
            stages.put("Crit", 2);
            CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Focus Energy APPLIED: {} (side: {}, key: {}) Crit = +2", pokemonName, side, statKey);

        } catch (Throwable e) {
            CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Error applying Focus Energy", e);
        }
    }

    /**
     * Invert tracked stat stages for a Pokemon (Topsy-Turvy).
     * For each tracked stat, flip its sign (e.g. +2 -> -2).
     */
    private static void tryApplyInvertBoost(Object[] args) {
        try {
            if (args == null || args.length < 1) return;

            // Prefer exact species key from translatable args for robust matching
            String targetFull = safeExtractPlainText(args[0]);
            // Candidates are tried in order: the lowercase species id, then the name extractor,
            // then the plain text with the owner stripped. The result is lowercased below, so
            // every candidate key is lowercase.
            String targetSpecies = safeExtractPokemonSpeciesIdLowerFromArgs(args, 0);
            if (targetSpecies == null || targetSpecies.isBlank()) {
                String speciesFallback = safeExtractPokemonNameFromArgs(args, 0);
                targetSpecies = speciesFallback;
            }
            if (targetSpecies == null || targetSpecies.isBlank()) {
                // last resort: try plain text lowercased
                if (targetFull != null) targetSpecies = stripOwnerPrefix(targetFull).toLowerCase(Locale.ROOT);
            }
            if (targetSpecies == null || targetSpecies.isBlank()) return;

            String targetPokemon = stripOwnerPrefix(targetSpecies).toLowerCase(Locale.ROOT);
            String targetSide = determineSideFromFullText(targetFull, targetPokemon);

            // Candidate stat keys (try sided and unsided form)
            LinkedHashSet<String> candidateKeys = new LinkedHashSet<>();
            // A LinkedHashSet drops the duplicate when the resolved sided key equals one of the
            // two explicit sided keys. That way each stored map is inverted exactly once. A plain
            // list would flip that map twice and restore its original signs.
            if (targetSide != null) candidateKeys.add(makeSidedKey(targetSide, targetPokemon));
            candidateKeys.add(targetPokemon);
            // Also check both sides
            candidateKeys.add(makeSidedKey("player", targetPokemon));
            candidateKeys.add(makeSidedKey("opponent", targetPokemon));

            boolean inverted = false;
            for (String key : candidateKeys) {
                Map<String, Integer> stages = statStages.get(key);
                if (stages == null || stages.isEmpty()) continue;
                boolean changedThisKey = false;
                for (Map.Entry<String, Integer> entry : stages.entrySet()) {
                    String stat = entry.getKey();
                    Integer val = entry.getValue();
                    if (val == null) continue;
                    // Skip Crit, which is not modified by Topsy-Turvy
                    if ("Crit".equalsIgnoreCase(stat)) continue;
                    // Negating a stage in -6..+6 stays in range, so the clamp only matters for
                    // values already outside it. For example, +2 becomes -2, while 0 stays 0 and
                    // is not counted as a change by the check below.
                    int newVal = Math.max(-6, Math.min(6, -val));
                    if (newVal != val) {
                        entry.setValue(newVal);
                        changedThisKey = true;
                    }
                }
                if (changedThisKey) {
                    inverted = true;
                    CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Topsy-Turvy: Inverted stat stages for {} (key: {}) -> {}", targetPokemon, key, stages);
                }
            }

            if (!inverted) {
                CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Topsy-Turvy: No tracked stat stages to invert for {}", targetPokemon);
            }

        } catch (Throwable t) {
            CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Error applying invert boost", t);
        }
    }

    /**
     * Best-effort species/name extraction from Minecraft Component args.
     * Handles standard Components and also Cobblemon-style translatable wrappers
     * that wrap another translatable (e.g. "cobblemon.battle.message.owned_pokemon").
     * Extracts actual Pokemon species from cobblemon.species.* keys for reliable identification.
     */
    private static String safeExtractPokemonNameFromArgs(Object[] args, int idx) {
        try {
            if (args == null || idx >= args.length) {
                CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] safeExtractPokemonNameFromArgs: args null or idx out of bounds");
                return null;
            }
            Object o = args[idx];
            CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] safeExtractPokemonNameFromArgs: arg[{}] type={}, value={}", idx, o == null ? "null" : o.getClass().getSimpleName(), o);
            if (o instanceof Component c) {
                CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] safeExtractPokemonNameFromArgs: Component getString='{}', contentsType={}", c.getString(), c.getContents().getClass().getSimpleName());
                // Try translatable wrappers first (preferred for complex components like owned_pokemon)
                if (c.getContents() instanceof TranslatableContents tc) {
                    String key = tc.getKey();
                    CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] safeExtractPokemonNameFromArgs: TranslatableContents key='{}'", key);
                    // Direct species key
                    if (key != null && key.startsWith("cobblemon.species.")) {
                        // Extract species from key: "cobblemon.species.baxcalibur.name" -> "baxcalibur"
                        String[] parts = key.split("\\.");
                        // Splitting "cobblemon.species.baxcalibur.name" on dots gives four parts,
                        // and index 2 is the species id. Keys with fewer than three parts are not
                        // used.
                        if (parts.length >= 3) {
                            String speciesId = parts[2]; // Get "baxcalibur"
                            return speciesId;
                        }
                    }
                    // Handle wrapper component: owned_pokemon, enemy_pokemon, wild_pokemon
                    if (key != null && (key.contains("owned_pokemon") || key.contains("enemy_pokemon") || key.contains("wild_pokemon"))) {
                        CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] safeExtractPokemonNameFromArgs: Found wrapper key '{}', checking nested args for species", key);
                        // Search nested args for species component
                        Object[] nestedArgs = tc.getArgs();
                        // Only one level of nesting is searched, and the first nested species key
                        // wins. If none is found, the method falls back to the outer component's
                        // localized string, which may still carry an owner prefix, so callers
                        // strip it.
                        if (nestedArgs != null) {
                            for (int i = 0; i < nestedArgs.length; i++) {
                                Object nestedArg = nestedArgs[i];
                                if (nestedArg instanceof Component nestedComp && nestedComp.getContents() instanceof TranslatableContents nestedTc) {
                                    String nestedKey = nestedTc.getKey();
                                    if (nestedKey != null && nestedKey.startsWith("cobblemon.species.")) {
                                        String[] parts = nestedKey.split("\\.");
                                        if (parts.length >= 3) {
                                            String speciesId = parts[2];
                                            return speciesId;
                                        }
                                    }
                                }
                            }
                            CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] safeExtractPokemonNameFromArgs: No species key found in nested args");
                        }
                    }
                    CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] safeExtractPokemonNameFromArgs: No species key found, falling back to getString()");
                }
                // fallback to localized string (handles simple components)
                String fallback = c.getString();
                CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] safeExtractPokemonNameFromArgs: FALLBACK to localized string: '{}'", fallback);
                return fallback;
            }
            // Non-component args are turned into text with toString, and a null arg yields null.
            String result = o == null ? null : o.toString();
            CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] safeExtractPokemonNameFromArgs: Non-Component result: '{}'", result);
            return result;
        } catch (Throwable t) {
            // This is the only extractor that logs failures at error level; the others return null
            // without logging.
            LOGGER.error("[BattleMessageSubscriber] safeExtractPokemonNameFromArgs: Exception", t);
            return null;
        }
    }

    /**
     * Extract actual move ID from battle message args.
     * Prefers the translatable key trailing segment over localized names. If no key is present,
     * returns the plain text.
     */
    private static String safeExtractMoveIdFromArgs(Object[] args, int idx) {
        try {
            if (args == null || idx >= args.length) return null;
            Object o = args[idx];
            if (o instanceof Component c && c.getContents() instanceof TranslatableContents tc) {
                String[] p = tc.getKey().split("\\.");
                // A key with three or more dot-separated segments yields its third segment as the
                // id. A key with fewer segments is returned whole.
                return p.length >= 3 ? p[2] : tc.getKey();
            }
            return o == null ? null : o.toString();
        } catch (Throwable ignored) {
            return null;
        }
    }
    
    /**
     * Extract stat ID from stat translation key in battle messages.
     * Extracts the stat ID from keys like "cobblemon.stat.attack" -> "attack"
     */
    private static String safeExtractStatIdFromArgs(Object[] args, int idx) {
        try {
            if (args == null || idx >= args.length) return null;
            Object o = args[idx];
            if (o instanceof Component c && c.getContents() instanceof TranslatableContents tc) {
                String[] p = tc.getKey().split("\\.");
                String statId = p.length >= 3 ? p[2] : tc.getKey();
                // Lowercase and remove spaces/underscores to match our normalized keys
                if (statId != null) {
                    // Normalization applies only to translatable keys; for example,
                    // "special_attack" becomes "specialattack". Plain non-component args are
                    // returned unchanged.
                    statId = statId.toLowerCase(Locale.ROOT).replace("_", "").replace(" ", "");
                }
                return statId;
            }
            return o == null ? null : o.toString();
        } catch (Throwable ignored) {
            return null;
        }
    }
    
    /**
     * Extract type ID from type key in battle messages.
     * Extracts the type ID from keys like "cobblemon.type.water" -> "water"
     */
    private static String safeExtractTypeIdFromArgs(Object[] args, int idx) {
        try {
            if (args == null || idx >= args.length) return null;
            Object o = args[idx];
            if (o instanceof Component c && c.getContents() instanceof TranslatableContents tc) {
                String[] p = tc.getKey().split("\\.");
                return p.length >= 3 ? p[2] : tc.getKey();
            }
            return o == null ? null : o.toString();
        } catch (Throwable ignored) {
            return null;
        }
    }
    
    /**
     * Get the element type of a move by its ID.
     * Uses reflection to look up the move.
     * 
     * @param moveId The move ID (e.g., "thunderbolt", "absolutezero")
     * @return The element type name (e.g., "Electric", "Ice") or null if not found
     */
    private static String getMoveTypeFromId(String moveId) {
        try {
            if (moveId == null || moveId.isBlank()) return null;
            
            // Try to get the move from Moves.INSTANCE using reflection
            Class<?> movesClass = Class.forName("com.cobblemon.mod.common.api.moves.Moves");
            Field instanceField = movesClass.getField("INSTANCE");
            Object movesInstance = instanceField.get(null);
            
            Method getByNameMethod = movesInstance.getClass().getMethod("getByName", String.class);
            Object move = getByNameMethod.invoke(movesInstance, moveId);
            
            if (move == null) return null;
            
            // Get the element type - try different possible method/field names
            Object elementalType = null;
            // Accessors are tried in order: getElementalType, then getType, then a public field
            // named type. Only the not-found exceptions move on to the next option; any other
            // failure goes to the outer catch.
            try {
                Method getElementalTypeMethod = move.getClass().getMethod("getElementalType");
                elementalType = getElementalTypeMethod.invoke(move);
            } catch (NoSuchMethodException e) {
                // Try getType()
                try {
                    Method getTypeMethod = move.getClass().getMethod("getType");
                    elementalType = getTypeMethod.invoke(move);
                } catch (NoSuchMethodException e2) {
                    // Try to access 'type' field directly
                    try {
                        Field typeField = move.getClass().getField("type");
                        elementalType = typeField.get(move);
                    } catch (NoSuchFieldException e3) {
                        // Move type not found
                    }
                }
            }
            
            if (elementalType == null) return null;
            
            // Get the name from the elemental type
            Method getNameMethod = elementalType.getClass().getMethod("getName");
            // A name that is not a String throws ClassCastException, which the catch below turns
            // into null.
            String typeName = (String) getNameMethod.invoke(elementalType);
            return typeName;
            
        } catch (Throwable e) {
            CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Could not get move type for '{}': {}", moveId, e.getMessage());
            return null;
        }
    }
    
    /**
     * Apply volatile/boolean status effects when we encounter them in battle text.
     * Uses args for accurate Pokemon detection.
     */
    private static void tryApplyVolatileStatusFromArgs(String effectId, Object[] args) {
        try {
            // Extract Pokemon info from args[0] - same pattern as stat stages
            String pokemonFull = safeExtractPlainText(args[0]);
            String pokemonName = safeExtractPokemonNameFromArgs(args, 0);
            
            if (pokemonName == null || pokemonName.isBlank()) return;
            
            pokemonName = stripOwnerPrefix(pokemonName);
            String lowerName = pokemonName.toLowerCase();
            
            // Determine side - prefer ownerTextToSide if available, otherwise determine from context
            String side = (pokemonFull != null) ? ownerTextToSide.get(pokemonFull.toLowerCase(Locale.ROOT)) : null;
            // Once the full text is known, a side is always assigned, defaulting to opponent. Only
            // a missing full text leaves side null and the key unsided.
            if (side == null && pokemonFull != null) {
                // Player side if the full text contains the local player's name
                boolean hasOwnerPrefix = false;
                if (localPlayerName != null && !localPlayerName.isBlank()) {
                    String fullLower = pokemonFull.toLowerCase(Locale.ROOT);
                    String nameLower = localPlayerName.toLowerCase(Locale.ROOT);
                    // The local player name may appear anywhere in the displayed text, not only as
                    // an "'s " prefix.
                    hasOwnerPrefix = fullLower.contains(nameLower);
                }
                if (hasOwnerPrefix) {
                    side = "player";
                } else {
                    // Check sets as final fallback
                    if (localPlayerPokemon.contains(lowerName)) {
                        side = "player";
                    } else {
                        // Default to opponent
                        side = "opponent";
                    }
                }
            }
            String storageKey = (side != null) ? makeSidedKey(side, lowerName) : lowerName;
            
            CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Processing effect '{}' for pokemon '{}' (key: {}, side: {})", effectId.toLowerCase(), pokemonName, storageKey, side);
            
            // Matching ignores case, and unknown effect ids fall through without changing
            // anything.
            switch (effectId.toLowerCase()) {
                case "leechseed" -> {
                    leechSeeded.put(storageKey, true);
                }
                case "ingrain" -> {
                    ingrained.put(storageKey, true);
                }
                case "aquaring" -> {
                    aquaRing.put(storageKey, true);
                }
                case "substitute" -> {
                    hasSubstitute.put(storageKey, true);
                    CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] {} created a Substitute! [key: {}, side: {}]", pokemonName, storageKey, side);
                }
                case "embargo" -> {
                    // Durations are fixed counts set on each message, so a repeated Embargo resets
                    // the count to 5 instead of adding to it.
                    embargo.put(storageKey, 5);
                    CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] {} is under Embargo! (5 turns) [key: {}]", pokemonName, storageKey);
                }
                case "healblock" -> {
                    healBlock.put(storageKey, 5);
                    CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] {} is under Heal Block! (5 turns) [key: {}]", pokemonName, storageKey);
                }
                case "magnetrise" -> {
                    magnetRise.put(storageKey, 5);
                    CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] {} used Magnet Rise! (5 turns) [key: {}]", pokemonName, storageKey);
                }
                case "telekinesis" -> {
                    telekinesis.put(storageKey, 3);
                    CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] {} is under Telekinesis! (3 turns) [key: {}]", pokemonName, storageKey);
                }
                case "smackdown" -> {
                    smackDownGrounded.put(storageKey, true);
                    // Smack Down overrides Magnet Rise and Telekinesis
                    magnetRise.remove(storageKey);
                    telekinesis.remove(storageKey);
                    magnetRise.remove(lowerName);
                    telekinesis.remove(lowerName);
                    CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] {} was hit by Smack Down! Now grounded. [key: {}]", pokemonName, storageKey);
                }
                case "typechange" -> {
                    // typechange event args[1] contains the new type ID (e.g., "water", "???")
                    if (args.length >= 2) {
                        // First try to get the type ID properly (for proper type keys)
                        String typeId = safeExtractTypeIdFromArgs(args, 1);
                        // If type ID extraction didn't give us a type key, try plain text (for "???/Fire" etc.)
                        if (typeId == null || typeId.isBlank()) {
                            typeId = safeExtractPlainText(args[1]);
                        }
                        
                        if (typeId != null && !typeId.isBlank()) {
                            // Handle types containing "???" (Burn Up / Double Shock)
                            if (typeId.contains("???")) {
                                // Use tracked side from Burn Up/Double Shock move activation if available
                                String effectiveSide = side;
                                // The tracked side is keyed by the bare lowercase name and used
                                // only once, then removed. A later ??? change therefore falls back
                                // to the side resolved from the text.
                                String trackedSide = lastBurnUpDoubleShockSide.get(lowerName);
                                if (trackedSide != null) {
                                    effectiveSide = trackedSide;
                                    CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Using tracked side '{}' for {} Burn Up/Double Shock (was: {})", trackedSide, lowerName, side);
                                    // Remove the tracked side now that we've used it
                                    lastBurnUpDoubleShockSide.remove(lowerName);
                                }
                                // Any type containing ??? marks burnedUp under this key, whichever
                                // move produced it.
                                String effectiveKey = makeSidedKey(effectiveSide, lowerName);
                                
                                // Mark that this Pokemon used Burn Up or Double Shock
                                burnedUp.put(effectiveKey, true);
                                // Handle the remaining type (e.g., ???/Fire means they lost Fire, now only have other type)
                                if (typeId.contains("/")) {
                                    // "???/Fire" splits into "???" and "Fire", and the first part
                                    // that is not ??? becomes the only stored type. Without a
                                    // slash, only the burnedUp flag is set.
                                    String[] typeParts = typeId.split("/");
                                    for (String part : typeParts) {
                                        if (!"???".equals(part.trim()) && !part.trim().isEmpty()) {
                                            // Set the remaining type if it's not ???
                                            String remainingType = part.trim();
                                            // For example, "wATER" becomes "Water". The part is
                                            // non-empty here, so substring(0, 1) cannot fail.
                                            remainingType = remainingType.substring(0, 1).toUpperCase() + remainingType.substring(1).toLowerCase();
                                            transformedTypes.put(effectiveKey, remainingType);
                                            break;
                                        }
                                    }
                                }
                                // This break leaves the switch, so ??? types skip the
                                // normalization and the soaked flag below.
                                break; // Don't process further for ??? types
                            }
                            
                            // Normalize type name (capitalize first letter)
                            String normalizedType = typeId.substring(0, 1).toUpperCase() + typeId.substring(1).toLowerCase();
                            // Store type transformation
                            transformedTypes.put(storageKey, normalizedType);
                            CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] {} transformed into {} type! [from typechange args] (key: {}, side: {})", pokemonName, normalizedType, storageKey, side);
                            
                            // Also mark as soaked when the new type is Water
                            if ("water".equalsIgnoreCase(typeId)) {
                                soaked.put(storageKey, true);
                                CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] {} was soaked! [from args] (key: {})", pokemonName, storageKey);
                            }
                        }
                    }
                }
                case "typeadd" -> {
                    // typeadd event args[1] contains the type being added (e.g., "grass" for Forest's Curse)
                    if (args.length >= 2) {
                        String typeId = safeExtractTypeIdFromArgs(args, 1);
                        if (typeId != null && !typeId.isBlank()) {
                            String normalizedType = typeId.substring(0, 1).toUpperCase() + typeId.substring(1).toLowerCase();
                            // Store added type
                            addedTypes.put(storageKey, normalizedType);
                            CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] {} had {} type added! [from typeadd args] (key: {})", pokemonName, normalizedType, storageKey);
                        }
                    }
                }
                // Handle confusion states
                case "confusion" -> {
                    confused.put(storageKey, true);
                    CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] {} is now confused! [key: {}]", pokemonName, storageKey);
                }
                // Foresight and Miracle Eye share one flag.
                case "foresight", "miracleeye" -> {
                    identified.put(storageKey, true);
                    CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] {} was identified! [key: {}]", pokemonName, storageKey);
                }
                case "burnup" -> {
                    burnedUp.put(storageKey, true);
                    CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] {} used Burn Up and lost Fire type! [key: {}]", pokemonName, storageKey);
                }
                case "doubleshock" -> {
                    doubleShocked.put(storageKey, true);
                    CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] {} used Double Shock and lost Electric type! [key: {}]", pokemonName, storageKey);
                }
            }
        } catch (Throwable e) {
            CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Error applying volatile status from args", e);
        }
    }

}
