package name.modid.client;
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
 * All state is static, so a single battle is tracked at a time for the whole client.
 */
public class BattleMessageSubscriber {
    private static final Logger LOGGER = LoggerFactory.getLogger("BattleMessageSubscriber");

    // --- Battle state (client-local) ---
    private static String currentWeather = "";
    private static String currentTerrain = "";
    private static int weatherTurns = 0;
    private static int terrainTurns = 0;
    private static boolean weatherJustSet = false; // Flag to skip first turn decrement
    @SuppressWarnings("unused")
    private static int terrainStartTurn = 0;

    // Lower-case Pokemon names known to belong to each side, and learned full text -> side mappings
    private static final Set<String> localPlayerPokemon = ConcurrentHashMap.newKeySet();
    private static final Set<String> opponentPokemon = ConcurrentHashMap.newKeySet();
    /**
     * Keys are lower-cased full display texts, for example "owner's altaria". Values are "player"
     * or "opponent".
     */
    private static final Map<String, String> ownerTextToSide = new ConcurrentHashMap<>();

    // Map<String, Map<String,Integer>> statStages maps pokemon key -> statId -> stage (-6..+6)
    private static final Map<String, Map<String, Integer>> statStages = new ConcurrentHashMap<>();
    // Extra field effects
    private static int trickRoomTurns = 0;
    // Side conditions tracking
    private static final Map<String, Integer> tailwind = new ConcurrentHashMap<>();
    
    // Global field effects
    private static int gravityTurns = 0;
    private static int wonderRoomTurns = 0;
    private static int waterSportTurns = 0;
    private static int mudSportTurns = 0;
    private static int magicRoomTurns = 0;
    
    // Item tracking for extended durations
    private static boolean hasLightClay = false;
    private static boolean hasWeatherRock = false;
    
    // Track weather/terrain start turn to avoid decrementing on set turn
    private static int weatherStartTurn = 0;
    private static int lastTurnNumber = 0;
    private static int currentTurnNumber = 0; // Track current turn for relative duration calculations

    // Track local-player name (best-effort) to map <your> -> "player"
    private static String localPlayerName = null;

    // ===== Helpers: extract names etc -- consistent, typed and defensive =====

    private static String safeExtractPokemonSpeciesIdLowerFromArgs(Object[] args, int idx) {
        try {
            // An index past the end returns null. A negative index throws inside the try and also
            // ends in null.
            if (args == null || idx >= args.length) {
                CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Mega Extract: Invalid args or index (args={}, idx={})",
                        args == null ? "null" : args.length, idx);
                return null;
            }
            Object o = args[idx];
            CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Mega Extract: args[{}] = {} (type: {})", idx, o,
                    o == null ? "null" : o.getClass().getSimpleName());
            
            if (o instanceof Component c) {
                CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Mega Extract: Component string: '{}', contents type: {}", c.getString(),
                        c.getContents().getClass().getSimpleName());
                
                if (c.getContents() instanceof TranslatableContents tc) {
                    String key = tc.getKey();
                    CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Mega Extract: Translation key: '{}'", key);
                    
                    // Extract species ID from translation key: cobblemon.species.{speciesId}.name -> speciesId
                    if (key != null && key.startsWith("cobblemon.species.")) {
                        String[] parts = key.split("\\.");
                        if (parts.length >= 3) {
                            // Segment 2 is always the species id. For example,
                            // "cobblemon.species.gengar.name" splits into 4 parts and parts[2] is
                            // "gengar".
                            String id = parts[2]; // cobblemon.species.gengar.name -> gengar
                            // This rejects a key like "cobblemon.species.name", where segment 2 is
                            // the literal "name" and not a species id.
                            if (id != null && !id.isBlank() && !id.equals("name")) {
                                String result = id.toLowerCase(Locale.ROOT);
                                CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Mega Extract: SUCCESS - Extracted species ID: '{}'", result);
                                return result;
                            }
                        }
                    } else if (key != null && (key.contains("owned_pokemon") || key.contains("enemy_pokemon") || key.contains("wild_pokemon"))) {
                        // Handle wrapped keys like cobblemon.battle.owned_pokemon
                        // Need to extract args from TranslatableContents and check those
                        CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Mega Extract: Found wrapper key '{}', checking nested args", key);
                        // Wrapper keys carry the species component as a nested arg. Each arg is
                        // tried recursively and the first species id found is returned.
                        Object[] nestedArgs = tc.getArgs();
                        if (nestedArgs != null) {
                            for (int i = 0; i < nestedArgs.length; i++) {
                                CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Mega Extract: Checking nested arg[{}]", i);
                                String nestedResult = safeExtractPokemonSpeciesIdLowerFromArgs(nestedArgs, i);
                                if (nestedResult != null) {
                                    CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Mega Extract: SUCCESS from nested - Extracted species ID: '{}'", nestedResult);
                                    return nestedResult;
                                }
                            }
                        }
                    } else {
                        CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Mega Extract: Translation key doesn't start with 'cobblemon.species.': '{}'", key);
                    }
                } else {
                    CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Mega Extract: Component contents is not TranslatableContents");
                }
            } else {
                CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Mega Extract: Argument is not a Component");
            }
        } catch (Throwable t) {
            CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Mega Extract: Exception", t);
        }
        // All non-matching paths, and exceptions, fall through to this null result.
        CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Mega Extract: FAILED to extract species ID");
        return null;
    }

    private static String safeExtractPokemonSpeciesNameFromArgs(Object[] args, int idx) {
        try {
            if (args == null || idx >= args.length) return null;
            Object o = args[idx];
            if (!(o instanceof Component c)) return null;
            if (!(c.getContents() instanceof TranslatableContents tc)) return null;
            String key = tc.getKey();
            if (key == null) return null;
            String[] parts = key.split("\\.");
            if (parts.length < 3) return null;
            // This takes the last dot-separated segment of any key with three or more segments and
            // title-cases it. Args that are not translatable components give null.
            String id = parts[parts.length - 1];
            if (id == null || id.isBlank()) return null;
            return formatIdentifierToTitle(id);
        } catch (Throwable e) {
            return null;
        }
    }

    private static String safeExtractTypeNameFromArgs(Object[] args, int idx) {
        try {
            if (args == null || idx >= args.length) return null;
            Object o = args[idx];
            if (o instanceof Component c) {
                if (c.getContents() instanceof TranslatableContents tc) {
                    String[] parts = tc.getKey().split("\\.");
                    // The id is segment 2 of the key, for example "cobblemon.type.fire" gives
                    // "Fire".
                    if (parts.length >= 3) return typeNameFromId(parts[2]);
                }
            }
            // fallback string
            return typeNameFromId(String.valueOf(o));
        } catch (Throwable ignored) {}
        return null;
    }

    private static String typeNameFromId(String id) {
        try {
            if (id == null) return null;
            String typeId = id.toLowerCase(Locale.ROOT);
            // For a dotted id only the last segment counts, so "cobblemon.type.water" gives
            // "Water". Any id not in the list gives null.
            if (typeId.contains(".")) {
                String[] parts = typeId.split("\\.");
                typeId = parts[parts.length - 1];
            }
            return switch (typeId) {
                case "normal" -> "Normal";
                case "fire" -> "Fire";
                case "water" -> "Water";
                case "electric" -> "Electric";
                case "grass" -> "Grass";
                case "ice" -> "Ice";
                case "fighting" -> "Fighting";
                case "poison" -> "Poison";
                case "ground" -> "Ground";
                case "flying" -> "Flying";
                case "psychic" -> "Psychic";
                case "bug" -> "Bug";
                case "rock" -> "Rock";
                case "ghost" -> "Ghost";
                case "dragon" -> "Dragon";
                case "dark" -> "Dark";
                case "steel" -> "Steel";
                case "fairy" -> "Fairy";
                case "stellar" -> "Stellar";
                default -> null;
            };
        } catch (Throwable ignored) {}
        return null;
    }

    private static boolean isSelfSide(Object[] args) {
        try {
            // With no usable first arg, the side defaults to self. Any exception inside also
            // yields self.
            if (args == null || args.length == 0) return true;
            Object firstArg = args[0];
            if (!(firstArg instanceof Component c)) return true;
            if (!(c.getContents() instanceof TranslatableContents tc)) return true;
            // This is a substring test, so any key containing "ally" or "self" anywhere counts as
            // the local side.
            return tc.getKey().contains("ally") || tc.getKey().contains("self");
        } catch (Throwable e) {
            return true;
        }
    }

    // Determine side ("player" or "opponent") from the 4th part (index 3)
    // or from args fallback.
    private static String determineSideFromPartsOrArgs(String[] parts, Object[] args) {
        try {
            // Segment 3 decides the side when present. Opponent words are tested first, so a
            // segment containing both kinds counts as opponent.
            if (parts != null && parts.length >= 4) {
                String sidePart = parts[3].toLowerCase(Locale.ROOT);
                if (sidePart.contains("opponent") || sidePart.contains("foe") || sidePart.contains("enemy")) return "opponent";
                if (sidePart.contains("self") || sidePart.contains("ally") || sidePart.contains("player")) return "player";
            }
        } catch (Throwable ignored) {}

        return isSelfSide(args) ? "player" : "opponent";
    }

    // Hook-friendly side effect helpers (use owner or default to player)
    private static boolean applySideEffectFromId(String side, String effectId) {
        try {
            // A null side is treated as the local player's side.
            if (side == null) side = "player";
            if (effectId == null) return false;
            String id = effectId.toLowerCase(Locale.ROOT);
            
            // Light Clay extends Light Screen, Reflect and Aurora Veil
            int screenDuration = hasLightClay ? 8 : 5;
            
            // Check for specific screens - be precise with effect IDs
            if (id.contains("lightscreen") || id.contains("light_screen")) {
                setScreen(side, "Light Screen", screenDuration);
                return true;
            }
            // Ids containing "reflecttype" are excluded so that the Reflect Type move is not
            // recorded as a Reflect screen.
            if ((id.contains("reflect") || id.contains("reflectscreen")) && !id.contains("reflecttype")) {
                setScreen(side, "Reflect", screenDuration);
                return true;
            }
            if (id.contains("auroraveil") || id.contains("aurora_veil")) {
                setScreen(side, "Aurora Veil", screenDuration);
                return true;
            }
            
            // Other screens
            if (id.contains("mist") && !id.contains("misty")) {
                setScreen(side, "Mist", 5);
                return true;
            }
            if (id.contains("safeguard")) {
                setScreen(side, "Safeguard", 5);
                return true;
            }
            if (id.contains("luckychant") || id.contains("lucky_chant")) {
                setScreen(side, "Lucky Chant", 5);
                return true;
            }
            
            // Tailwind (doesn't use screen system)
            if (id.contains("tailwind")) {
                // Tailwind is kept per side in its own map, not with the screens. Setting it again
                // resets it to 4.
                tailwind.put(side, 4); // Tailwind lasts 4 turns
                return true;
            }
        } catch (Throwable ignored) {}
        return false;
    }
    
    /**
     * This returns true only when the id names a known side effect, matched in the same order and
     * with the same exclusions as applySideEffectFromId.
     */
    private static boolean removeSideEffectFromId(String side, String effectId) {
        try {
            if (side == null) side = "player";
            if (effectId == null) return false;
            String id = effectId.toLowerCase(Locale.ROOT);
            
            // Remove specific screens
            if (id.contains("lightscreen") || id.contains("light_screen")) {
                removeScreen(side, "Light Screen");
                return true;
            }
            // This uses the same exclusion as when applying, so that applying and removing always
            // resolve an id to the same screen name.
            if ((id.contains("reflect") || id.contains("reflectscreen")) && !id.contains("reflecttype")) {
                removeScreen(side, "Reflect");
                return true;
            }
            if (id.contains("auroraveil") || id.contains("aurora_veil")) {
                removeScreen(side, "Aurora Veil");
                return true;
            }
            
            // Other screens
            if (id.contains("mist") && !id.contains("misty")) {
                removeScreen(side, "Mist");
                return true;
            }
            if (id.contains("safeguard")) {
                removeScreen(side, "Safeguard");
                return true;
            }
            if (id.contains("luckychant") || id.contains("lucky_chant")) {
                removeScreen(side, "Lucky Chant");
                return true;
            }
            
            // Tailwind
            if (id.contains("tailwind")) {
                tailwind.remove(side);
                return true;
            }
        } catch (Throwable ignored) {}
        return false;
    }

    private static void setWeatherFromId(String weatherId) {
        // Convert weather ID to display format
        String id = weatherId == null ? "" : weatherId.toLowerCase(Locale.ROOT);
        String previousWeather = currentWeather;
        boolean isPrimalWeather = false;
        
        // Check in priority order, with most specific matches first
        // Primal weather (check first - these don't have items)
        if (id.equals("primordialsea")) {
            currentWeather = "Heavy Rain";
            isPrimalWeather = true;
        } else if (id.equals("desolateland")) {
            currentWeather = "Harsh Sunlight";
            isPrimalWeather = true;
        } else if (id.equals("deltastream")) {
            currentWeather = "Strong Winds";
            isPrimalWeather = true;
        } else if (id.contains("rain")) {
            currentWeather = "Rain";
        } else if (id.contains("sun") || id.equals("sunnyday")) {
            currentWeather = "Sun";
        } else if (id.contains("sandstorm")) {
            currentWeather = "Sandstorm";
        } else if (id.contains("hail")) {
            currentWeather = "Hail";
        } else if (id.contains("snow")) {
            currentWeather = "Snow";
        } else {
            // Unknown or null ids return here before any weather state is touched, so the current
            // weather and its count remain.
            CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Unknown weather ID: '{}'", weatherId);
            return;
        }
        
        // This runs after the match so it compares display names. Two ids mapping to the same
        // name, such as "raindance" and another rain id, count as a refresh.
        boolean weatherChanged = !currentWeather.equals(previousWeather);
        
        // Primal weather is permanent (weatherTurns = -1)
        if (isPrimalWeather) {
            // A weatherTurns value of -1 marks weather that never counts down. A value of 0 means
            // no timed weather.
            weatherTurns = -1; // -1 means ∞ (permanent)
            weatherStartTurn = 0;
            CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Primal weather set to '{}' (permanent, ID: '{}')", currentWeather, weatherId);
        } else {
            // A weather rock gives 8 turns, otherwise 5.
            int weatherDuration = hasWeatherRock ? 8 : 5;
            
            // Only reset turn counter when weather TYPE changes, not when same weather refreshed
            if (weatherChanged) {
                weatherTurns = weatherDuration;
                weatherStartTurn = currentTurnNumber; // Use current turn number to prevent first turn decrement
                weatherJustSet = true; // Set flag to skip first turn decrement
                CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Weather CHANGED to '{}' with {} turns on turn {} (ID: '{}')", currentWeather, weatherTurns, currentTurnNumber, weatherId);
            } else {
                CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Weather '{}' refreshed (ID: '{}')", currentWeather, weatherId);
            }
        }
    }

    private static void setTerrainFromId(String terrainId) {
        if (terrainId == null) return;
        String id = terrainId.toLowerCase(Locale.ROOT);
        if (id.contains("electric")) currentTerrain = "Electric Terrain";
        else if (id.contains("grassy")) currentTerrain = "Grassy Terrain";
        else if (id.contains("misty")) currentTerrain = "Misty Terrain";
        else if (id.contains("psychic")) currentTerrain = "Psychic Terrain";
        // The count becomes 5 whenever any terrain is current, including one kept from before when
        // this id matched none of the four terrains.
        terrainTurns = currentTerrain.isEmpty() ? 0 : 5;
        // The start turn falls back to 1 before any turn number has been seen.
        terrainStartTurn = lastTurnNumber > 0 ? lastTurnNumber : 1;
    }

    private static void setRoomFromId(String effectId) {
        if (effectId == null) return;
        String id = effectId.toLowerCase(Locale.ROOT);
        // The first matching room or field effect wins. Applying it again resets it to 5.
        if (id.contains("trickroom")) trickRoomTurns = 5;
        else if (id.contains("gravity")) gravityTurns = 5;
        else if (id.contains("wonderroom")) wonderRoomTurns = 5;
        else if (id.contains("magicroom")) magicRoomTurns = 5;
        else if (id.contains("watersport")) waterSportTurns = 5;
        else if (id.contains("mudsport")) mudSportTurns = 5;
    }
    
    private static void clearRoomFromId(String effectId) {
        if (effectId == null) return;
        String id = effectId.toLowerCase(Locale.ROOT);
        // Clearing sets the matching counter to 0 and leaves the others untouched.
        if (id.contains("trickroom")) trickRoomTurns = 0;
        else if (id.contains("gravity")) gravityTurns = 0;
        else if (id.contains("wonderroom")) wonderRoomTurns = 0;
        else if (id.contains("magicroom")) magicRoomTurns = 0;
        else if (id.contains("watersport")) waterSportTurns = 0;
        else if (id.contains("mudsport")) mudSportTurns = 0;
    }

    private static void applyHazardFromId(String side, String hazardId) {
        String hazard = hazardDisplayName(hazardId);
        // Ids that name no known hazard map to the empty string and are ignored.
        if (hazard.isEmpty()) return;
        // Spikes go through addHazardLayer with 3 and Toxic Spikes with 2. Any other recognized
        // hazard is set once with 1.
        if (hazard.equals("Spikes")) addHazardLayer(side, hazard, 3);
        else if (hazard.equals("Toxic Spikes")) addHazardLayer(side, hazard, 2);
        else setHazard(side, hazard, 1);
    }

    private static String hazardDisplayName(String hazardId) {
        if (hazardId == null) return "";
        String id = hazardId.toLowerCase(Locale.ROOT);
        if (id.contains("stealthrock")) return "Stealth Rock";
        // This must stay above the plain "spikes" check, because "toxicspikes" also contains
        // "spikes" and would otherwise be shown as Spikes.
        if (id.contains("toxicspikes")) return "Toxic Spikes";
        if (id.contains("spikes")) return "Spikes";
        if (id.contains("stickyweb")) return "Sticky Web";
        return "";
    }

    // Try to apply stat boost/drop into statStages (pokemon name guess -> stat stage adjustments)
    private static void tryApplyStatBoost(String[] parts, Object[] args, boolean isBoost) {
        try {
            // We expect parts[3] is the drop/boost level (example: "slight", "drastic")
            if (parts.length < 4 || args == null || args.length < 2) return;
            String severity = parts[3];
            // Prefer using safe extraction of pokemon id from args
            String pokemonSpecies = safeExtractPokemonNameFromArgs(args, 0); // maybe human name
            String pokemonFullText = safeExtractPlainText(args[0]); // includes owner's name (e.g., "Owner's Altaria")
            String stat = safeExtractStatIdFromArgs(args, 1);
            
            // Try extracting owner from translation key as well
            String ownerNameFromKey = null;
            if (args.length >= 1 && args[0] instanceof Component c) {
                if (c.getContents() instanceof TranslatableContents tc) {
                    // Check if args contain owner name info
                    // Translation key format: cobblemon.battle.owned_pokemon or similar
                    // Args are typically: [owner_name, pokemon_name] or just [pokemon_name]
                    if (tc.getKey().equals("cobblemon.battle.owned_pokemon") && tc.getArgs().length >= 1) {
                        ownerNameFromKey = safeExtractPlainText(tc.getArgs()[0]);
                        CobblemonBattleInfoClient.debug("[STAT_EXTRACT] Extracted owner from translation key: '{}'", ownerNameFromKey);
                    }
                    CobblemonBattleInfoClient.debug("[STAT_EXTRACT] Pokemon translation key: '{}', args count: {}", tc.getKey(), tc.getArgs().length);
                    for (int i = 0; i < tc.getArgs().length; i++) {
                        CobblemonBattleInfoClient.debug("[STAT_EXTRACT]   Pokemon arg[{}]: {}", i, tc.getArgs()[i]);
                    }
                }
            }
            
            CobblemonBattleInfoClient.debug("[STAT_EXTRACT] pokemonSpecies='{}', pokemonFullText='{}', stat='{}', severity='{}', ownerFromKey='{}'", 
                pokemonSpecies, pokemonFullText, stat, severity, ownerNameFromKey);
            if (args.length >= 2 && args[1] instanceof Component) {
                Component statComponent = (Component) args[1];
                if (statComponent.getContents() instanceof TranslatableContents tc) {
                    CobblemonBattleInfoClient.debug("[STAT_EXTRACT] Stat translation key: '{}'", tc.getKey());
                }
            }
            
            // Both a Pokemon name and a stat id are needed to key the stage map.
            if (pokemonSpecies == null || stat == null) {
                CobblemonBattleInfoClient.debug("[STAT_EXTRACT] FAILED - pokemonSpecies or stat is null, skipping");
                return;
            }
            
            // Strip owner prefix from pokemonSpecies if it contains one (e.g., "Owner's Pikachu" -> "Pikachu")
            String pokemon = stripOwnerPrefix(pokemonSpecies);
            String lowerPokemon = pokemon.toLowerCase(Locale.ROOT);
            
            // Determine side using owner name from translation key first, then full text as fallback
            String side = null;
            
            // First try: use owner from translation key
            if (ownerNameFromKey != null && localPlayerName != null) {
                if (ownerNameFromKey.equalsIgnoreCase(localPlayerName)) {
                    side = "player";
                    CobblemonBattleInfoClient.debug("[SIDE_DETECT_1] Matched player via translation key owner: '{}'", ownerNameFromKey);
                } else {
                    // Owner is someone else = opponent
                    side = "opponent";
                    CobblemonBattleInfoClient.debug("[SIDE_DETECT_1] Owner '{}' != localPlayer '{}', assuming opponent", ownerNameFromKey, localPlayerName);
                }
            }
            
            // Second try: check mapping by full text
            if (side == null && pokemonFullText != null) {
                side = ownerTextToSide.get(pokemonFullText.toLowerCase(Locale.ROOT));
                CobblemonBattleInfoClient.debug("[SIDE_DETECT_2] Lookup pokemonFullText='{}' -> side={}", pokemonFullText.toLowerCase(Locale.ROOT), side);
            }
            
            // If we have owner info, this message is about a specific Pokemon, not a wild one
            // If neither match, assume opponent (most stat changes are on enemy Pokemon)
            if (side == null && ownerNameFromKey == null) {
                side = "opponent"; // No owner = opponent's Pokemon
                CobblemonBattleInfoClient.debug("[SIDE_DETECT_3] No owner info for '{}', assuming opponent", pokemonFullText);
            }
            
            // Fallback: try to detect based on owner name in full text
            if (side == null && pokemonFullText != null && localPlayerName != null) {
                String ownerName = null;
                // Look for possessive or explicit owner name
                if (pokemonFullText.contains("'s ")) {
                    int apostropheIdx = pokemonFullText.indexOf("'s ");
                    if (apostropheIdx > 0) {
                        ownerName = pokemonFullText.substring(0, apostropheIdx);
                    }
                } else if (pokemonFullText.contains(" de ")) {
                    int deIdx = pokemonFullText.indexOf(" de ");
                    if (deIdx > 0) {
                        // In these phrasings the owner follows the marker, so the text after it is
                        // used: "Pikachu de Owner" gives "Owner".
                        ownerName = pokemonFullText.substring(deIdx + 4);
                    }
                } else if (pokemonFullText.contains(" von ")) {
                    int vonIdx = pokemonFullText.indexOf(" von ");
                    if (vonIdx > 0) {
                        ownerName = pokemonFullText.substring(vonIdx + 5);
                    }
                } else if (pokemonFullText.contains(" di ")) {
                    int diIdx = pokemonFullText.indexOf(" di ");
                    if (diIdx > 0) {
                        ownerName = pokemonFullText.substring(diIdx + 4);
                    }
                }
                
                // Check if this owner name matches player name
                if (ownerName != null) {
                    if (ownerName.equalsIgnoreCase(localPlayerName)) {
                        side = "player";
                        CobblemonBattleInfoClient.debug("[SIDE_DETECT] Matched player name '{}' in '{}'", localPlayerName, pokemonFullText);
                    } else {
                        // Owner name doesn't match player = it's opponent
                        side = "opponent";
                        CobblemonBattleInfoClient.debug("[SIDE_DETECT] Owner '{}' doesn't match player '{}' in '{}'", ownerName, localPlayerName, pokemonFullText);
                    }
                } else {
                    // No apostrophe, no owner = assume it's wild or opponent's Pokemon
                    side = "opponent";
                    CobblemonBattleInfoClient.debug("[SIDE_DETECT] No owner prefix, assuming wild/opponent: '{}'", pokemonFullText);
                }
            }
            
            // Fallback to tracking sets if still unknown 
            if (side == null) {
                if (localPlayerPokemon.contains(lowerPokemon)) {
                    side = "player";
                } else if (opponentPokemon.contains(lowerPokemon)) {
                    side = "opponent";
                }
            }
            
            CobblemonBattleInfoClient.debug("[SIDE_DETECT] pokemonFullText='{}', pokemonSpecies='{}' -> side='{}' (map keys: {})", pokemonFullText, pokemonSpecies, side, ownerTextToSide.keySet());
            
            // Create side-prefixed key to prevent collisions between same-named Pokemon
            String statKey = side != null ? makeSidedKey(side, pokemon) : pokemon;
            // The inner per-stat map is created on the first change recorded for this key.
            Map<String, Integer> stages = statStages.computeIfAbsent(statKey, k -> new ConcurrentHashMap<>());
            int delta;
            int current;
            // Convert severity to numeric integer
            // Supported: numeric (1-3), slight, sharp, drastic/severe, max
            int severityAmount = switch (severity) {
                case "1", "slight" -> 1;
                case "2", "sharp" -> 2;
                case "3", "drastic", "severe" -> 3;
                case "max" -> 6;
                default -> {
                    // An unrecognized severity still changes the stage, by 1.
                    LOGGER.warn("[BattleMessageSubscriber] Unknown severity '{}', defaulting to 1", severity);
                    yield 1;
                }
            };
            delta = severityAmount;
            current = stages.getOrDefault(stat, 0);
            // Stages are clamped to -6..+6. For example, a sharp boost from +5 gives min(6, 7) =
            // 6, and a drastic drop from -4 gives max(-6, -7) = -6. A "max" boost from -2 gives
            // min(6, 4) = 4, not +6.
            int next = isBoost ? Math.min(6, current + delta) : Math.max(-6, current - delta);
            stages.put(stat, next);
            
            // Learn the mapping if we haven't yet (use full text as the learning key)
            if (side != null && pokemonFullText != null) {
                String lowerFullText = pokemonFullText.toLowerCase(Locale.ROOT);
                // Only the first side learned for a given full text is stored. A later message
                // that resolves the same text to the other side never overwrites it.
                if (!ownerTextToSide.containsKey(lowerFullText)) {
                    ownerTextToSide.put(lowerFullText, side);
                    CobblemonBattleInfoClient.debug("[SIDE_LEARN] Learned mapping: '{}' -> {}", lowerFullText, side);
                }
            }
            
            CobblemonBattleInfoClient.debug("[STAT_APPLIED] {} {} {} -> {} (key: '{}', side: {})", pokemon, stat, current, next, statKey, side);
        } catch (Throwable t) {
            CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Error in tryApplyStatBoost", t);
        }
    }

}
