package name.modid.client;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import name.modid.CobblemonBattleInfoClient;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;

/**
 * Holds all battle state as static fields shared by every caller, so the state of one battle stays
 * until some code removes or resets it. Every map and set is concurrent, so reading from another
 * thread while messages are processed does not throw.
 */
public class BattleMessageSubscriber {

    
    /**
     * An empty string means no weather is tracked. The end action resets it to empty together with
     * the turn fields.
     */
    private static String currentWeather = "";
    private static String currentTerrain = "";
    private static int weatherTurns = 0;
    private static int terrainTurns = 0;
    private static int terrainStartTurn = 0; // Turn when terrain was set
    // Pokemon stat stages (map of Pokemon key -> map of stat name -> stage)
    private static final Map<String, Map<String, Integer>> statStages = new ConcurrentHashMap<>();
    /**
     * Keyed by side ("player" or "opponent"), not by Pokemon. It holds at most one pending
     * transfer per side.
     */
    private static final Map<String, Map<String, Integer>> pendingBatonPassStats = new ConcurrentHashMap<>(); // Stats saved during Baton Pass (side -> stats)
    // Track type-changing statuses (Pokemon key -> has status)
    private static final Map<String, Boolean> burnedUp = new ConcurrentHashMap<>(); // Burn Up makes user lose Fire type
    private static final Map<String, Boolean> doubleShocked = new ConcurrentHashMap<>(); // Double Shock makes user lose Electric type
    /**
     * Maps a species to the side that last used Burn Up or Double Shock.
     */
    private static final Map<String, String> lastBurnUpDoubleShockSide = new ConcurrentHashMap<>(); // Track which side used Burn Up/Double Shock (Pokemon -> side)
    // Track turn-based effects
    private static final Map<String, Integer> roosted = new ConcurrentHashMap<>(); // Roost makes user lose Flying type for the turn (Pokemon -> turn)
    private static final Map<String, Integer> magnetRise = new ConcurrentHashMap<>(); // Magnet Rise (Pokemon -> turn activated)
    private static final Map<String, Integer> telekinesis = new ConcurrentHashMap<>(); // Telekinesis (Pokemon -> turn activated)
    private static final Map<String, Boolean> smackDownGrounded = new ConcurrentHashMap<>(); // Smack Down/Thousand Arrows grounds the target
    // Track mega evolution state, keyed by makeSidedKey(side, pokemon)
    private static final Map<String, List<String>> megaEvolved = new ConcurrentHashMap<>();
    // Track Pokemon-specific forme states
    private static final Map<String, String> meloettaForm = new ConcurrentHashMap<>(); // "aria" or "pirouette"
    // Track weather source
    private static boolean hasWeatherRock = false; // Whether the current weather is assumed to come from a weather rock
    private static int weatherStartTurn = 0; // Turn when current weather started
    // Track turn progression
    private static int lastTurnNumber = 0;
    /**
     * Set together with lastTurnNumber in the turn case. Both only increase there.
     */
    private static int currentTurnNumber = 0; // Track the actual turn number from battle messages (e.g., 28)
    // Track the currently active Pokemon (for forme changes, etc)
    private static String currentActivePlayerPokemon = null; // Track the player's currently active Pokemon species
    private static String currentActiveOpponentPokemon = null; // Track the opponent's currently active Pokemon species
    
    // Side tracking for reliable side detection (especially in doubles)
    private static String localPlayerName = null; // Cached local player username
    /**
     * Holds lowercase species ids and lowercase full display texts, and is only added to in this
     * method.
     */
    private static final Set<String> localPlayerPokemon = ConcurrentHashMap.newKeySet(); // Player's active Pokemon
    /**
     * Holds lowercase species ids and lowercase full display texts, and is only added to in this
     * method.
     */
    private static final Set<String> opponentPokemon = ConcurrentHashMap.newKeySet(); // Opponent's active Pokemon (may accumulate multiple)
    /**
     * Keys are lowercase full display texts and values are "player" or "opponent". A later switch
     * with the same text overwrites the side.
     */
    private static final Map<String, String> ownerTextToSide = new ConcurrentHashMap<>(); // Map full text like "Opponent's Koraidon" -> "player"/"opponent"
    /**
     * Gates only the extra mega, forme and switch logging below.
     */
    private static boolean translationKeyDebugLogging;
    /**
     * Process a translatable message component for stat/status tracking.
     * This method examines battle translation keys and updates internal state accordingly.
     */
    private static void processTranslatableMessage(TranslatableContents msg) {
        // Any exception anywhere in this method, including from the helpers it calls, is
        // swallowed. A failing message simply stops partway, and any state updates made before the
        // failure are kept.
        try {
            String key = msg.getKey();
            if (key == null) return;
            
            // Log switch/sendout keys regardless of the debug flag
            if (key.contains("switch")) {
                // Logged before the battle prefix check, so switch keys from any namespace appear
                // here.
                CobblemonBattleInfoClient.debug("[processTranslatableMessage] SWITCH KEY: {} args={}", key, msg.getArgs() == null ? 0 : msg.getArgs().length);
            }
            if(translationKeyDebugLogging){
                // DEBUG: Log mega-related translation keys
                try {
                    if (key.contains("mega") || key.contains("forme") || key.contains("transform")) {
                        CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] MEGA DEBUG - Key: {} args: {}", key, 
                            msg.getArgs() == null ? 0 : msg.getArgs().length);
                    }
                    // DEBUG: Log switch messages
                    if (key.contains("switch") || key.contains("sendout") || key.contains("sent")) {
                        CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] SWITCH DEBUG - Key: {} args: {}", key, 
                            msg.getArgs() == null ? 0 : msg.getArgs().length);
                        if (msg.getArgs() != null) {
                            for (int i = 0; i < msg.getArgs().length; i++) {
                                CobblemonBattleInfoClient.debug("[BattleMessageSubscriber]   arg[{}]: {}", i, safeExtractPlainText(msg.getArgs()[i]));
                            }
                        }
                    }
                } catch (Throwable ignored) {}
            }

            // Splits on a literal dot. For "cobblemon.battle.turn.28" this gives ["cobblemon",
            // "battle", "turn", "28"]: parts[2] selects the case below, parts[3] is usually the
            // effect or id, and parts[4] is the action or sub-id.
            String[] parts = key.split("\\.");
            // At least three segments are needed because parts[2] drives the dispatch. Only keys
            // under "cobblemon.battle." get past the next check.
            if (parts.length < 3) return;
            if (!"cobblemon".equals(parts[0]) || !"battle".equals(parts[1])) return;

            // Debug and capture key + args for Cobblemon battle messages
            Object[] args = msg.getArgs();
            // Only Cobblemon battle keys reach this point.
            CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Battle TK: {} (args: {})", key, args == null ? 0 : args.length);
            
            // SWITCH DETECTION: log switch and withdraw/recall messages to debug side tracking
            if (key.contains("switch") || key.contains("withdraw") || key.contains("recall") || key.contains("return") || key.contains("sendout")) {
                CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] SWITCH KEY: {} (args: {})", key, args == null ? 0 : args.length);
                if (args != null) {
                    for (int i = 0; i < args.length; i++) {
                        CobblemonBattleInfoClient.debug("[BattleMessageSubscriber]   arg[{}]: {}", i, safeExtractPlainText(args[i]));
                    }
                }
            }
            
            // Log Focus Energy and critical hit keys for debugging
            if (key.contains("focus") || key.contains("pump") || key.contains("critical") || key.contains("crit")) {
                CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] FOCUS/CRIT KEY DETECTED: {} (args: {})", key, args == null ? 0 : args.length);
                if (args != null) {
                    for (int i = 0; i < args.length; i++) {
                        CobblemonBattleInfoClient.debug("[BattleMessageSubscriber]   arg[{}]: {}", i, safeExtractPlainText(args[i]));
                    }
                }
            }
            
            // Log Smack Down/grounding keys for debugging
            if (key.contains("smack") || key.contains("ground") || key.contains("fell") || key.contains("gravity")) {
                CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] GROUNDING KEY DETECTED: {}", key);
                if (args != null) {
                    for (int i = 0; i < args.length; i++) {
                        CobblemonBattleInfoClient.debug("[BattleMessageSubscriber]   arg[{}]: {}", i, safeExtractPlainText(args[i]));
                    }
                }
            }
            
            // DEBUG: Log burn/type related messages
            if (key.contains("burn") || key.contains("type") || key.contains("transform") || key.contains("shock")) {
                CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] TYPE/BURN DEBUG - Key: {} (args: {})", key, args == null ? 0 : args.length);
                if (args != null) {
                    for (int i = 0; i < args.length; i++) {
                        CobblemonBattleInfoClient.debug("[BattleMessageSubscriber]   arg[{}]: {}", i, safeExtractPlainText(args[i]));
                    }
                }
            }

            // Always extract side information from switch messages (needed for other features like ability popups)
            if (key.contains("switch.self") && args != null && args.length >= 1) {
                String speciesId = safeExtractPokemonSpeciesIdLowerFromArgs(args, 0);
                // Always extract the full name with species for better display (e.g., "Paldean Wooper")
                String fullText = safeExtractPlainText(args[0]);
                
                // Try to extract owner from the translation key arguments: cobblemon.battle.owned_pokemon(owner, pokemon)
                String ownerFromSwitch = null;
                // Only the owned_pokemon key gives an owner. Other argument shapes leave
                // ownerFromSwitch null, so no text mapping is made.
                if (args[0] instanceof Component c && c.getContents() instanceof TranslatableContents tc) {
                    CobblemonBattleInfoClient.debug("[SIDE_TRACK] switch.self translation key: '{}', args: {}", tc.getKey(), tc.getArgs().length);
                    if (tc.getKey().equals("cobblemon.battle.owned_pokemon") && tc.getArgs().length >= 1) {
                        // Extract owner name
                        ownerFromSwitch = safeExtractPlainText(tc.getArgs()[0]);
                    }
                }
                
                // With no species id, nothing is tracked and any pending Baton Pass stats for the
                // player stay waiting for a later switch-in.
                if (speciesId != null) {
                    // Map full text to side (e.g., "Paldean Wooper" -> player)
                    // Only add to ownerTextToSide if we have owner info (not just bare Pokemon name)
                    if (fullText != null && ownerFromSwitch != null && localPlayerName != null) {
                        String lowerFullText = fullText.toLowerCase(Locale.ROOT);
                        ownerTextToSide.put(lowerFullText, "player");
                        CobblemonBattleInfoClient.debug("[SIDE_TRACK] Mapped PLAYER from switch with owner: '{}'", lowerFullText);
                    } else {
                        CobblemonBattleInfoClient.debug("[SIDE_TRACK] Skipped mapping bare Pokemon name: '{}' (no owner info)", fullText);
                    }
                    
                    // Track as player's Pokemon (still add to these sets for fallback)
                    localPlayerPokemon.add(speciesId.toLowerCase(Locale.ROOT));
                    if (fullText != null)
                        localPlayerPokemon.add(fullText.toLowerCase(Locale.ROOT));
                    CobblemonBattleInfoClient.debug("[SIDE_TRACK] Added to localPlayerPokemon: '{}', '{}'", speciesId, fullText);
                    
                    // Track currently active player Pokemon (for forme changes, etc.)
                    currentActivePlayerPokemon = speciesId;
                    CobblemonBattleInfoClient.debug("[SIDE_TRACK] Player active Pokemon set to: '{}'", speciesId);
                    
                    // Transfer Baton Pass stats to the new Pokemon
                    Map<String, Integer> batonStats = pendingBatonPassStats.remove("player");
                    if (batonStats != null && !batonStats.isEmpty()) {
                        String newStatKey = makeSidedKey("player", speciesId);
                        // putAll overwrites stats with the same name and keeps any other stages
                        // already stored under the new key.
                        Map<String, Integer> newStats = statStages.computeIfAbsent(newStatKey, k -> new ConcurrentHashMap<>());
                        newStats.putAll(batonStats);
                        CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Baton Pass: Transferred stats to player's {}: {}", speciesId, batonStats);
                    }
                }
            } else if (key.contains("switch.other") && args != null && args.length >= 2) {
                String speciesId = safeExtractPokemonSpeciesIdLowerFromArgs(args, 1);
                // Always extract the full name with species (e.g., "Koraidon" or "Terapagos-Terastal")
                String fullText = safeExtractPlainText(args[1]);
                String trainerName = safeExtractPlainText(args[0]);
                
                CobblemonBattleInfoClient.debug("[SIDE_TRACK] switch.other args[0]='{}', args[1]='{}'", trainerName, fullText);
                
                if (speciesId != null) {
                    // Map full text to side (e.g., "Koraidon" -> opponent)
                    if (fullText != null) {
                        String lowerFullText = fullText.toLowerCase(Locale.ROOT);
                        ownerTextToSide.put(lowerFullText, "opponent");
                        CobblemonBattleInfoClient.debug("[SIDE_TRACK] Mapped OPPONENT from switch (direct): '{}'", lowerFullText);
                    }
                    
                    // Track as opponent's Pokemon (still add to these sets for fallback)
                    opponentPokemon.add(speciesId.toLowerCase(Locale.ROOT));
                    if (fullText != null)
                        opponentPokemon.add(fullText.toLowerCase(Locale.ROOT));
                    CobblemonBattleInfoClient.debug("[SIDE_TRACK] Added to opponentPokemon: '{}', '{}'", speciesId, fullText);
                    
                    // Track currently active opponent Pokemon (for forme changes, etc.)
                    currentActiveOpponentPokemon = speciesId;
                    CobblemonBattleInfoClient.debug("[SIDE_TRACK] Opponent active Pokemon set to: '{}'", speciesId);
                    
                    // Transfer Baton Pass stats to the new Pokemon
                    Map<String, Integer> batonStats = pendingBatonPassStats.remove("opponent");
                    if (batonStats != null && !batonStats.isEmpty()) {
                        String newStatKey = makeSidedKey("opponent", speciesId);
                        Map<String, Integer> newStats = statStages.computeIfAbsent(newStatKey, k -> new ConcurrentHashMap<>());
                        newStats.putAll(batonStats);
                        CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Baton Pass: Transferred stats to opponent's {}: {}", speciesId, batonStats);
                    }
                }
            }

            // Delegate operation based on message category
            switch (parts[2]) {
                case "switch_in":
                case "sendout":
                case "switch":
                    tryApplySwitchInFromArgs(parts, args);
                    // Track player's actual switch actions (from "switch.self" messages)
                    if (key.contains("switch.self") && args != null && args.length >= 1) {
                        BattleMessageColorizer.registerPlayerSwitchAction();
                        CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Registered player switch action");
                    }
                    break;
                case "withdraw":
                case "recall":
                case "return":
                    tryApplySwitchOutFromArgs(parts, args);
                    break;
                case "dragged_out":
                    // Phazing moves force an enemy Pokemon out: e.g., "The wild X was dragged out."
                    tryApplyForcedSwitchFromArgs(parts, args, key);
                    break;
                case "ability":
                    tryApplyAbilityPopupFromArgs(parts, args);
                    
                    // Also track ability for RevealedBattleInfo
                    if (args != null && args.length >= 2) {
                        String localizedAbilityName = safeExtractPlainText(args[1]);
                        String abilityId = null;
                        
                        // Try to extract ability ID from translation key
                        // Key format: cobblemon.ability.{abilityId}
                        if (args[1] instanceof Component c && c.getContents() instanceof TranslatableContents tc) {
                            String abilityKey = tc.getKey();
                            if (abilityKey != null && abilityKey.startsWith("cobblemon.ability.")) {
                                String[] abilityParts = abilityKey.split("\\.");
                                if (abilityParts.length >= 3) {
                                    abilityId = abilityParts[2]; // e.g., "intimidate"
                                }
                            }
                        }
                        
                        // Fallback: derive ability ID from localized name if key extraction failed
                        // Convert "Clear Body" -> "clearbody"
                        if (abilityId == null && localizedAbilityName != null) {
                            // Fallback id from the displayed name: "Clear Body" becomes
                            // "clearbody". It depends on the client language, so a non-English
                            // name can give a different or empty id.
                            abilityId = localizedAbilityName.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", "");
                            CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Derived ability ID from name: '{}' -> '{}'", localizedAbilityName, abilityId);
                        }
                        
                        // Register in colorizer for message highlighting
                        if (localizedAbilityName != null && abilityId != null) {
                            BattleMessageColorizer.registerAbilityMetadata(localizedAbilityName, abilityId);
                            CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Registered ability: '{}' (id: '{}')", localizedAbilityName, abilityId);
                        }
                            
                            // Extract Pokemon name
                            String pokemonFull = safeExtractPlainText(args[0]);
                            String pokemonSpecies = safeExtractPokemonSpeciesIdLowerFromArgs(args, 0);
                            CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] ABILITY DEBUG - pokemonFull: '{}', pokemonSpecies: '{}'", pokemonFull, pokemonSpecies);
                            
                            if (pokemonSpecies == null && pokemonFull != null) {
                                // Strips everything except lowercase letters and digits after the
                                // owner prefix is removed. For example, "mr. mime" becomes
                                // "mrmime".
                                pokemonSpecies = stripOwnerPrefix(pokemonFull).toLowerCase(Locale.ROOT);
                                // Clean up any remaining weird characters
                                pokemonSpecies = pokemonSpecies.replaceAll("[^a-z0-9]", "");
                                CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] ABILITY DEBUG - derived pokemonSpecies: '{}'", pokemonSpecies);
                            }
                            
                            // Determine side - get from battle state
                            String abilitySide = null;
                            
                            // Try to determine from battle state (active Pokemon tracking)
                            if (pokemonSpecies != null) {
                                // Side is resolved in this order: battle state, then the full text
                                // in ownerTextToSide, then the species in ownerTextToSide, then
                                // the player and opponent sets. If all of these fail, it defaults
                                // to opponent.
                                abilitySide = determineSideFromBattle(pokemonSpecies);
                                if (abilitySide != null) {
                                    CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Ability side from battle state: {} -> {}", pokemonSpecies, abilitySide);
                                }
                            }
                            
                            // Fallback to other side detection methods
                            if (abilitySide == null && pokemonFull != null) {
                                abilitySide = ownerTextToSide.get(pokemonFull.toLowerCase(Locale.ROOT));
                                if (abilitySide != null) {
                                    CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Ability side from ownerTextToSide (full): {} -> {}", pokemonFull, abilitySide);
                                }
                                
                                if (abilitySide == null && pokemonSpecies != null) {
                                    abilitySide = ownerTextToSide.get(pokemonSpecies);
                                    if (abilitySide != null) {
                                        CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Ability side from ownerTextToSide (species): {} -> {}", pokemonSpecies, abilitySide);
                                    }
                                }
                            }
                            
                            if (abilitySide == null && pokemonSpecies != null) {
                                if (localPlayerPokemon.contains(pokemonSpecies)) {
                                    abilitySide = "player";
                                    CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Ability side from localPlayerPokemon: {} -> player", pokemonSpecies);
                                } else if (opponentPokemon.contains(pokemonSpecies)) {
                                    abilitySide = "opponent";
                                    CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Ability side from opponentPokemon: {} -> opponent", pokemonSpecies);
                                }
                            }
                            
                            // If we couldn't determine side, assume opponent
                            if (abilitySide == null) {
                                // Default to opponent since they're the ones we track
                                abilitySide = "opponent";
                                CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Ability side fallback to opponent for: {}", pokemonSpecies);
                            }
                            
                            CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Recording ability - Pokemon: '{}', Side: '{}', AbilityId: '{}', Display: '{}'", 
                                pokemonSpecies, abilitySide, abilityId, localizedAbilityName);
                            
                            // Only opponent abilities are recorded. Because the default above is
                            // opponent, an ability whose side could not be resolved is recorded as
                            // the opponent's.
                            if ("opponent".equals(abilitySide) && pokemonSpecies != null && abilityId != null && localizedAbilityName != null) {
                                RevealedBattleInfo.recordAbility(abilitySide, pokemonSpecies, abilityId, localizedAbilityName);
                                CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] SUCCESS - Recorded ability for opponent: {} = {}", pokemonSpecies, localizedAbilityName);
                            } else {
                                CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] SKIPPED recording - side='{}', species='{}', abilityId='{}', display='{}'", 
                                    abilitySide, pokemonSpecies, abilityId, localizedAbilityName);
                            }
                        }
                    
                    break;
                case "terastallize":
                    // DEBUG logging for tera messages
                    CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] TERA KEY RECEIVED: {} args={}", String.join(".", parts), args != null ? args.length : 0);
                    if (args != null) {
                        for (int i = 0; i < args.length; i++) {
                            Object arg = args[i];
                            String argStr = "null";
                            if (arg instanceof Component c) {
                                argStr = "Component{getString='" + c.getString() + "'";
                                if (c.getContents() instanceof TranslatableContents tc) {
                                    argStr += ", key='" + tc.getKey() + "'";
                                }
                                argStr += "}";
                            } else if (arg != null) {
                                argStr = arg.getClass().getSimpleName() + "{" + arg + "}";
                            }
                            CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] TERA args[{}] = {}", i, argStr);
                        }
                    }
                    tryApplyTerastallizationFromArgs(parts, args);
                    break;
                case "mega":
                    // Handle mega evolution messages
                    CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] MEGA KEY RECEIVED: {} args={}", String.join(".", parts), args != null ? args.length : 0);
                    if (args != null) {
                        for (int i = 0; i < args.length; i++) {
                            Object arg = args[i];
                            String argStr = "null";
                            if (arg instanceof Component c) {
                                argStr = "Component{getString='" + c.getString() + "'";
                                if (c.getContents() instanceof TranslatableContents tc) {
                                    argStr += ", key='" + tc.getKey() + "'";
                                }
                                argStr += "}";
                            } else if (arg != null) {
                                argStr = arg.getClass().getSimpleName() + "{" + arg + "}";
                            }
                            CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] MEGA args[{}] = {}", i, argStr);
                        }
                    }
                    tryApplyMegaEvolutionFromArgs(parts, args);
                    break;
                case "formechange": {
                    // Handle forme changes - known non-mega forme changes are skipped
                    // Meloetta, Darmanitan, Aegislash, Wishiwashi, Minior, Mimikyu, Morpeko, Eiscue, Zygarde, Castform, Cherrim should not trigger mega theme
                    CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] FORMECHANGE KEY: {} args={}", String.join(".", parts), args != null ? args.length : 0);
                    
                    // Extract Pokemon name from args when available
                    String formeChangePokemon = null;
                    if (args != null && args.length >= 1) {
                        formeChangePokemon = safeExtractPokemonSpeciesIdLowerFromArgs(args, 0);
                        // Also try from second arg if first didn't work
                        if (formeChangePokemon == null && args.length >= 2) {
                            formeChangePokemon = safeExtractPokemonSpeciesIdLowerFromArgs(args, 1);
                        }
                    }
                    
                    // Check if this is a known non-mega forme change - if so, skip mega theme processing
                    // Unknown forme changes are passed on to tryApplyMegaEvolutionFromArgsWithForm
                    boolean isNonMegaFormChange = formeChangePokemon != null
                            && (formeChangePokemon.contains("meloetta") || 
                             formeChangePokemon.contains("darmanitan") || 
                             formeChangePokemon.contains("aegislash") || 
                             formeChangePokemon.contains("wishiwashi") || 
                             formeChangePokemon.contains("minior") || 
                             formeChangePokemon.contains("mimikyu") || 
                             formeChangePokemon.contains("morpeko") ||
                             formeChangePokemon.contains("eiscue") ||
                             formeChangePokemon.contains("zygarde") ||
                             formeChangePokemon.contains("castform") ||
                             formeChangePokemon.contains("cherrim"));
                    
                    // The break leaves the switch, so known non-mega changes never reach the mega
                    // handler.
                    if (isNonMegaFormChange) {
                        CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] FORMECHANGE: Skipping non-mega form change for {}", formeChangePokemon);
                        // Still track Meloetta form changes, but don't apply mega theme
                        if (formeChangePokemon.contains("meloetta")) {
                            // args is non-null here because a species id was extracted from it
                            // above.
                            String pokemonFull = safeExtractPlainText(args[0]);
                            String side = pokemonFull != null ? ownerTextToSide.get(pokemonFull.toLowerCase(Locale.ROOT)) : null;
                            if (side == null && pokemonFull != null) {
                                // When no mapping exists, any full text containing "'s " is taken
                                // as the player's and everything else as the opponent's.
                                side = pokemonFull.contains("'s ") ? "player" : "opponent";
                            }
                            // side can only be null here when the full text is null. In that case
                            // the unsided key "meloetta" is used.
                            String storageKey = side != null ? makeSidedKey(side, "meloetta") : "meloetta";
                            
                            // The form is read from the argument's toString(). A value containing
                            // neither "pirouette" nor "aria" leaves the stored form unchanged.
                            String formArg = args.length >= 2 && args[1] != null ? args[1].toString().toLowerCase().trim() : "";
                            if (formArg.contains("pirouette")) {
                                meloettaForm.put(storageKey, "pirouette");
                                CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Meloetta changed to Pirouette form [key: {}]", storageKey);
                            } else if (formArg.contains("aria")) {
                                meloettaForm.put(storageKey, "aria");
                                CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Meloetta changed to Aria form [key: {}]", storageKey);
                            }
                        }
                        break; // Don't process as mega
                    }
                    
                    // For any other Pokemon, log the forme change and let tryApplyMegaEvolutionFromArgsWithForm determine if it's a mega
                    if (args != null) {
                        for (int i = 0; i < args.length; i++) {
                            Object arg = args[i];
                            String argStr = "null";
                            if (arg instanceof Component c) {
                                argStr = "Component{getString='" + c.getString() + "'";
                                if (c.getContents() instanceof TranslatableContents tc) {
                                    argStr += ", key='" + tc.getKey() + "'";
                                }
                                argStr += "}";
                            } else if (arg != null) {
                                argStr = arg.getClass().getSimpleName() + "{" + arg + "}";
                            }
                            CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] FORMECHANGE args[{}] = {}", i, argStr);
                        }
                    }
                    
                    // Extract form from formechange messages - args[1] can be "x" or "y"
                    String megaForm = null;
                    if (args != null && args.length >= 2 && args[1] != null) {
                        // Only an exact "x" or "y" produces a hint. Anything else passes null on
                        // to tryApplyMegaEvolutionFromArgsWithForm.
                        String formArg = args[1].toString().toLowerCase().trim();
                        if (formArg.equals("x")) {
                            megaForm = "x";
                        } else if (formArg.equals("y")) {
                            megaForm = "y";
                        }
                    }
                    CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] FORMECHANGE detected form from args[1]: {}", megaForm);
                    
                    // Pass form hint along for unknown forme changes
                    tryApplyMegaEvolutionFromArgsWithForm(parts, args, megaForm);
                    break;
                }
                case "fainted":
                    // Clear mega evolution and stat stages when Pokemon faints
                    if (args != null && args.length >= 1) {
                        String speciesId = safeExtractPokemonSpeciesIdLowerFromArgs(args, 0);
                        String pokemonFull = safeExtractPlainText(args[0]);
                        
                        // Get side from battle message
                        // Use pokemonFull (full name) first, speciesId as fallback
                        String side = null;
                        if (pokemonFull != null) {
                            side = ownerTextToSide.get(pokemonFull.toLowerCase(Locale.ROOT));

                            // If full name didn't work, try species as fallback
                            if (side == null && speciesId != null) {
                                side = ownerTextToSide.get(speciesId);
                            }
                        }
                        
                        // Blank or missing species ids clear nothing. Side resolution here uses
                        // only ownerTextToSide, not the side sets.
                        if (speciesId != null && !speciesId.isBlank()) {
                            // Clear status for the fainted Pokemon (side-specific)
                            String sidedKey = (side != null) ? makeSidedKey(side, speciesId) : null;
                            boolean removed = false;
                            if (sidedKey != null) {
                                removed = megaEvolved.remove(sidedKey) != null;
                                statStages.remove(sidedKey);
                            }
                            // The unsided mega key is removed only when no sided entry was found.
                            // Stat stages under the unsided species key are always removed,
                            // because boosts may have been stored without a side.
                            if (!removed) {
                                // Mega evolution: fallback to non-sided key
                                megaEvolved.remove(speciesId);
                            }
                            
                            statStages.remove(speciesId);
                            
                            CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Fainted: Cleared status for '{}' (side: {})", speciesId, side);
                        }
                    }
                    break;
                case "turn": {
                    // Parse turn number from battle message (e.g., "cobblemon.battle.turn.28")
                    // DO NOT increment on every message - only increment on actual turn messages
                    int newTurn = 0;
                    // The turn number comes from the fourth key segment. For example,
                    // "cobblemon.battle.turn.28" gives 28.
                    if (parts.length >= 4) {
                        try {
                            newTurn = Integer.parseInt(parts[3]);
                        } catch (NumberFormatException e) {
                            // If we can't parse, fall through to manual increment
                        }
                    }
                    // If no turn number or parse failed, increment manually
                    if (newTurn <= 0) {
                        // If the segment is missing, non-numeric, zero or negative, the number
                        // becomes the previous one plus one. With currentTurnNumber at 5 this
                        // gives 6, and from 0 it gives 1.
                        newTurn = Math.max(currentTurnNumber + 1, 1);
                    }
                    // Only update if this is actually a new turn
                    if (newTurn > lastTurnNumber) {
                        currentTurnNumber = newTurn;
                        TurnCounterRenderer.setTurn(newTurn);
                        lastTurnNumber = newTurn;
                    }
                    
                    // Decrement screen, hazard, field effect, and status turns at end of each turn
                    decrementScreenTurns("player");
                    decrementScreenTurns("opponent");
                    decrementHazardTurnsIfAny();
                    decrementTailwindTurns("player");
                    decrementTailwindTurns("opponent");
                    decrementWeatherTurnsIfActive();
                    decrementTerrainTurnsIfActive();
                    decrementRoomTurnsIfActive();
                    decrementGravityTurns();
                    decrementEmbargoTurns();
                    decrementHealBlockTurns();
                    break;
                }
                // Weather keys need five segments: parts[3] is the weather id and parts[4] is the
                // action (start, end or upkeep). Other actions are ignored.
                case "weather":
                    if (parts.length >= 5) {
                        String weatherId = parts[3];
                        String action = parts[4];
                        if ("start".equals(action)) {
                            setWeatherFromId(weatherId);
                            // Colorizer metadata for the weather is registered only when the
                            // message carries arguments.
                            if (args != null && args.length > 0) {
                                BattleMessageColorizer.registerWeatherMetadata(weatherId);
                            }
                        } else if ("end".equals(action)) {
                            currentWeather = "";
                            weatherTurns = 0;
                            weatherStartTurn = 0;
                        } else if ("upkeep".equals(action)) {
                            // An upkeep message without tracked turns is treated as weather from a weather rock
                            if (weatherTurns == 0 && !hasWeatherRock) {
                                hasWeatherRock = true;
                                weatherTurns = 3;
                                // Only set the weather if none is currently tracked
                                if (currentWeather.isEmpty()) {
                                    // If we didn't catch the start message, set it now based on weatherId
                                    setWeatherFromId(weatherId);
                                    // Set again after setWeatherFromId, so the count ends at 3
                                    // whatever that call sets.
                                    weatherTurns = 3;
                                }
                            }
                        }
                    }
                    break;
                case "fieldstart":
                    if (parts.length >= 4) {
                        String effect = parts[3];
                        // Any field effect whose id contains "terrain" is treated as terrain.
                        // Every other fieldstart or fieldend id goes to the room handlers.
                        if (effect.contains("terrain")) {
                            setTerrainFromId(effect);
                        } else {
                            setRoomFromId(effect);
                        }
                    }
                    break;
                case "fieldend":
                    if (parts.length >= 4) {
                        String effect = parts[3];
                        if (effect.contains("terrain")) {
                            currentTerrain = "";
                            terrainTurns = 0;
                            terrainStartTurn = 0;
                        } else {
                            clearRoomFromId(effect);
                        }
                    }
                    break;
                case "sidestart":
                    if (parts.length >= 5) {
                        // The side is resolved by determineSideFromPartsOrArgs from the key
                        // segments and arguments.
                        String side = determineSideFromPartsOrArgs(parts, args);
                        String effectId = parts[4];
                        // Screens and other side conditions are tried first. Only when
                        // applySideEffectFromId returns false is the id treated as a hazard.
                        if (!applySideEffectFromId(side, effectId)) {
                            applyHazardFromId(side, effectId);
                        }
                    }
                    break;
                case "sideend":
                    if (parts.length >= 5) {
                        String side = determineSideFromPartsOrArgs(parts, args);
                        String effectId = parts[4];
                        if (!removeSideEffectFromId(side, effectId)) {
                            // Hazards are removed by their display name, not by their raw id.
                            removeHazard(side, hazardDisplayName(effectId));
                        }
                    }
                    break;
                case "boost":
                case "unboost":
                    CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] ========== STAT BOOST/UNBOOST ==========");
                    CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Key: {}, isBoost: {}", key, "boost".equals(parts[2]));
                    CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Parts: {}", Arrays.toString(parts));
                    CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Args count: {}", args == null ? 0 : args.length);
                    if (args != null) {
                        for (int i = 0; i < args.length; i++) {
                            Object arg = args[i];
                            CobblemonBattleInfoClient.debug("[BattleMessageSubscriber]   arg[{}] type: {}", i, arg == null ? "null" : arg.getClass().getName());
                            CobblemonBattleInfoClient.debug("[BattleMessageSubscriber]   arg[{}] value: {}", i, safeExtractPlainText(arg));
                            if (arg instanceof Component c && c.getContents() instanceof TranslatableContents tc) {
                                CobblemonBattleInfoClient.debug("[BattleMessageSubscriber]   arg[{}] translation key: {}", i, 
                                    tc.getKey());
                            }
                        }
                    }
                    tryApplyStatBoost(parts, args, "boost".equals(parts[2]));
                    break;
                case "setboost":
                    CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] ========== SETBOOST ==========");
                    CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Key: {}", key);
                    CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Parts: {}", Arrays.toString(parts));
                    // Handle Belly Drum: sets Attack to +6
                    if (parts.length >= 4) {
                        String effect = parts[3];
                        // Only Belly Drum is handled. Attack is overwritten to +6 whatever its
                        // earlier stage was, and other stat stages are kept.
                        if ("bellydrum".equals(effect) && args != null && args.length >= 1) {
                            String pokemonFull = safeExtractPlainText(args[0]);
                            String speciesId = safeExtractPokemonSpeciesIdLowerFromArgs(args, 0);
                            if (speciesId == null && pokemonFull != null) {
                                speciesId = stripOwnerPrefix(pokemonFull).toLowerCase(Locale.ROOT);
                            }
                            
                            // Get side
                            String side = null;
                            if (pokemonFull != null) {
                                side = ownerTextToSide.get(pokemonFull.toLowerCase(Locale.ROOT));
                                if (side == null && speciesId != null) {
                                    side = ownerTextToSide.get(speciesId);
                                }
                            }
                            
                            if (speciesId != null) {
                                // Without a side, stages are stored under the bare species key.
                                // The fainted case also clears that key.
                                String statKey = (side != null) ? makeSidedKey(side, speciesId) : speciesId;
                                Map<String, Integer> stages = statStages.computeIfAbsent(statKey, k -> new ConcurrentHashMap<>());
                                // Belly Drum sets Attack to +6
                                stages.put("attack", 6);
                                CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Belly Drum: Set {} attack to +6 (key: {})", speciesId, statKey);
                            }
                        }
                    }
                    break;
                case "clearallboost":
                    CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] ========== CLEARALLBOOST (Haze) ==========");
                    // Haze wipes stages for both sides and for unsided keys. Saved Baton Pass
                    // stats are not touched.
                    statStages.clear();
                    CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Cleared all stat stages");
                    break;
                case "clearboost":
                    CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] ========== CLEARBOOST ==========");
                    // Extract Pokemon from first arg and clear side-specific stat stages
                    if (args != null && args.length >= 1) {
                        String pokemonFull = safeExtractPlainText(args[0]);
                        String speciesId = safeExtractPokemonNameFromArgs(args, 0);
                        if (speciesId == null && pokemonFull != null) {
                            speciesId = stripOwnerPrefix(pokemonFull);
                        }
                        if (speciesId != null) {
                            // The owner prefix is stripped again here because the name taken from
                            // the arguments may still carry it.
                            String pokemon = stripOwnerPrefix(speciesId).toLowerCase(Locale.ROOT);
                            String side = determineSideFromFullText(pokemonFull, pokemon);
                            String statKey = (side != null) ? makeSidedKey(side, pokemon) : pokemon;
                            statStages.remove(statKey);
                            CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Cleared stat stages for {} (key: {})", pokemon, statKey);
                        }
                    }
                    break;
                case "copyboost":
                    CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] ========== COPYBOOST (Psych Up) ==========");
                    // Psych Up: copies target's stat stages to user
                    // Format: cobblemon.battle.copyboost(user, target)
                    if (args != null && args.length >= 2) {
                        String userFull = safeExtractPlainText(args[0]);
                        String targetFull = safeExtractPlainText(args[1]);
                        
                        String userSpecies = safeExtractPokemonNameFromArgs(args, 0);
                        String targetSpecies = safeExtractPokemonNameFromArgs(args, 1);
                        
                        if (userSpecies == null && userFull != null) {
                            userSpecies = stripOwnerPrefix(userFull);
                        }
                        if (targetSpecies == null && targetFull != null) {
                            targetSpecies = stripOwnerPrefix(targetFull);
                        }
                        
                        if (userSpecies != null && targetSpecies != null) {
                            String userPokemon = stripOwnerPrefix(userSpecies).toLowerCase(Locale.ROOT);
                            String targetPokemon = stripOwnerPrefix(targetSpecies).toLowerCase(Locale.ROOT);
                            
                            // Determine sides
                            String userSide = determineSideFromFullText(userFull, userPokemon);
                            String targetSide = determineSideFromFullText(targetFull, targetPokemon);
                            
                            // Get keys
                            String userKey = (userSide != null) ? makeSidedKey(userSide, userPokemon) : userPokemon;
                            String targetKey = (targetSide != null) ? makeSidedKey(targetSide, targetPokemon) : targetPokemon;
                            
                            // Get source stats
                            Map<String, Integer> targetStats = statStages.get(targetKey);
                            
                            // Copies only when the target has stages. Otherwise the user's own
                            // stages are left as they were.
                            if (targetStats != null && !targetStats.isEmpty()) {
                                Map<String, Integer> userStats = statStages.computeIfAbsent(userKey, k -> new ConcurrentHashMap<>());
                                // Cleared before copying, so the user ends with exactly the
                                // target's stages rather than a merge of both.
                                userStats.clear();
                                userStats.putAll(targetStats);
                                CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Psych Up: Copied stats from {} to {} (targetKey: {}, userKey: {})", targetPokemon, userPokemon, targetKey, userKey);
                            } else {
                                CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Psych Up: No stats to copy from {} (targetKey: {})", targetPokemon, targetKey);
                            }
                        }
                    }
                    break;
                case "invertboost":
                    CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] ========== INVERTBOOST (Topsy-Turvy) ==========");
                    tryApplyInvertBoost(args);
                    break;
                case "used_move":
                case "used_move_on":
                    // Register the move with the colorizer and track it for revealed battle info
                    if (args != null && args.length >= 2) {
                        String localizedMoveName = safeExtractPlainText(args[1]);
                        String moveId = null;
                        String moveType = null;
                        
                        // Try to extract move ID from translation key
                        if (args[1] instanceof Component c && c.getContents() instanceof TranslatableContents tc) {
                            String moveKey = tc.getKey();
                            // A move key such as "cobblemon.move.batonpass" gives the id
                            // "batonpass" from its third segment.
                            if (moveKey != null && moveKey.startsWith("cobblemon.move.")) {
                                String[] moveParts = moveKey.split("\\.");
                                if (moveParts.length >= 3) {
                                    moveId = moveParts[2];
                                    moveType = getMoveTypeFromId(moveId);
                                }
                            }
                        }
                        
                        // Only register if we have both the localized name and type
                        if (localizedMoveName != null && moveType != null) {
                            BattleMessageColorizer.registerMoveMetadata(localizedMoveName, moveType);
                            CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Registered move: '{}' -> '{}'", 
                                localizedMoveName, moveType);
                        } else {
                            CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Could not register move: '{}' (moveId: '{}', moveType: '{}')", 
                                localizedMoveName, moveId, moveType);
                        }
                        
                        // Track move for revealed battle info
                        String userFull = safeExtractPlainText(args[0]);
                        String userSpecies = safeExtractPokemonSpeciesIdLowerFromArgs(args, 0);
                        if (userSpecies == null && userFull != null) {
                            userSpecies = stripOwnerPrefix(userFull).toLowerCase(Locale.ROOT);
                        }
                        
                        String moveSide = null;
                        if (userFull != null) {
                            moveSide = ownerTextToSide.get(userFull.toLowerCase(Locale.ROOT));
                            if (moveSide == null && userSpecies != null) {
                                moveSide = ownerTextToSide.get(userSpecies);
                            }
                        }
                        if (moveSide == null && userSpecies != null) {
                            if (localPlayerPokemon.contains(userSpecies)) {
                                moveSide = "player";
                            } else if (opponentPokemon.contains(userSpecies)) {
                                moveSide = "opponent";
                            }
                        }
                        
                        // Record move in RevealedBattleInfo
                        if ("opponent".equals(moveSide) && userSpecies != null && moveId != null && localizedMoveName != null) {
                            RevealedBattleInfo.recordMove(moveSide, userSpecies, moveId, localizedMoveName, moveType);
                        }
                        
                        // Track Baton Pass move
                        // Save current stat stages so they can be transferred to the next Pokemon
                        if (moveId != null && "batonpass".equals(moveId.toLowerCase())) {
                            String batonSide = null;
                            if (userFull != null) {
                                batonSide = ownerTextToSide.get(userFull.toLowerCase(Locale.ROOT));
                                if (batonSide == null && userSpecies != null) {
                                    batonSide = ownerTextToSide.get(userSpecies);
                                }
                            }
                            // Baton Pass needs a side from ownerTextToSide. The player and
                            // opponent sets are not consulted, so an unmapped user saves nothing.
                            if (batonSide != null && userSpecies != null) {
                                // Save the stat stages for this Pokemon
                                String statKey = makeSidedKey(batonSide, userSpecies);
                                Map<String, Integer> currentStats = statStages.get(statKey);
                                if (currentStats != null && !currentStats.isEmpty()) {
                                    // Saves a snapshot, so later changes to the passer's stages do
                                    // not change what the next Pokemon receives.
                                    pendingBatonPassStats.put(batonSide, new ConcurrentHashMap<>(currentStats));
                                    CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Baton Pass: Saved stats for {} side: {}", batonSide, currentStats);
                                } else {
                                    // No stats to pass, but still mark it for cleanup
                                    pendingBatonPassStats.put(batonSide, new ConcurrentHashMap<>());
                                    CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Baton Pass: No stats to pass for {} side", batonSide);
                                }
                            }
                        }
                        
                        // Track type-changing moves
                        if (moveId != null) {
                            String moveIdLower = moveId.toLowerCase();
                            // Burn Up makes user lose Fire type
                            // Double Shock makes user lose Electric type
                            // Determine which side used it
                            if ("burnup".equals(moveIdLower) || "doubleshock".equals(moveIdLower)) {
                                String burnSide = null;
                                // Determine side: first try from userFull, then determine from localPlayerPokemon, finally default to opponent
                                if (userFull != null) {
                                    burnSide = ownerTextToSide.get(userFull.toLowerCase(Locale.ROOT));
                                    if (burnSide == null) {
                                        // In wild battles, ownerTextToSide may not have the mapping
                                        // Check for a "'s " prefix or the player's tracked Pokemon
                                        if (userFull.contains("'s ")) {
                                            burnSide = "player";
                                        } else if (localPlayerPokemon.contains(userSpecies)) {
                                            // It's in player's party tracking, so it's the player's Pokemon
                                            burnSide = "player";
                                        } else {
                                            // Default to opponent (for wild battles)
                                            burnSide = "opponent";
                                        }
                                    }
                                }
                                
                                if (burnSide != null && userSpecies != null) {
                                    String storageKey = makeSidedKey(burnSide, userSpecies);
                                    if ("burnup".equals(moveIdLower)) {
                                        burnedUp.put(storageKey, true);
                                        CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] {} used Burn Up - lost Fire type! (key: {}, side: {})", userSpecies, storageKey, burnSide);
                                    } else {
                                        doubleShocked.put(storageKey, true);
                                        CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] {} used Double Shock - lost Electric type! (key: {}, side: {})", userSpecies, storageKey, burnSide);
                                    }
                                    // Save the side for immediate render updates
                                    lastBurnUpDoubleShockSide.put(userSpecies, burnSide);
                                }
                            }
                        }
                        
                        // ALSO check for grounding moves (Smack Down, Thousand Arrows) - they use cobblemon.battle.used_move_on format
                        if (localizedMoveName != null && args.length >= 3) {
                            // Check if this is a grounding move
                            String moveLower = localizedMoveName.toLowerCase().replace(" ", "");
                            boolean isGroundingMove = false;
                            if (moveId != null) {
                                String moveIdLower = moveId.toLowerCase();
                                isGroundingMove = "smackdown".equals(moveIdLower) || "thousandarrows".equals(moveIdLower);
                            }
                            if (!isGroundingMove) {
                                // Fallback: check display name
                                isGroundingMove = "smackdown".equals(moveLower) || "thousandarrows".equals(moveLower);
                            }
                            if (isGroundingMove) {
                                String targetName = safeExtractPokemonNameFromArgs(args, 2);
                                if (targetName != null && !targetName.isBlank()) {
                                    targetName = stripOwnerPrefix(targetName);
                                    String lowerName = targetName.toLowerCase();
                                    // Grounding state is keyed by the bare lowercase name with no
                                    // side. Magnet Rise and Telekinesis entries under the same
                                    // name are dropped, so grounding wins over them.
                                    smackDownGrounded.put(lowerName, true);
                                    // Remove any Flying-enablers if they existed
                                    magnetRise.remove(lowerName);
                                    telekinesis.remove(lowerName);
                                    CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] {} was hit by {}! Now grounded. [from used_move_on]", targetName, localizedMoveName);
                                }
                            }
                        }
                    }
                    break;
                case "start":
                    // Format: cobblemon.battle.start.{effect}
                    CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] START detected - Full key: {}, parts.length: {}, args.length: {}", 
                        key, parts.length, (args == null ? 0 : args.length));
                    if (parts.length >= 4) {
                        String effectId = parts[3];
                        CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Effect ID: {}", effectId);
                    }
                    for (int i = 0; i < parts.length; i++) {
                        CobblemonBattleInfoClient.debug("[BattleMessageSubscriber]   parts[{}]: {}", i, parts[i]);
                    }
                    if (parts.length >= 4 && args != null && args.length >= 1) {
                        String effectId = parts[3];
                        // Extract the localized message to register with colorizer
                        String localizedMessage = Component.translatable(key, args).getString();
                        String statusType = null;
                        // Maps the short status codes to the colorizer's status names. Effects not
                        // listed register nothing here but still reach the volatile-status
                        // tracking.
                        switch (effectId.toLowerCase()) {
                            case "brn" -> statusType = "burn";
                            case "psn" -> statusType = "poison";
                            case "tox" -> statusType = "badly poisoned";
                            case "par" -> statusType = "paralysis";
                            case "slp" -> statusType = "sleep";
                            case "frz" -> statusType = "freeze";
                            case "confusion" -> statusType = "confusion";
                        }
                        // Register status effect metadata with localized message
                        if (statusType != null && localizedMessage != null) {
                            BattleMessageColorizer.registerStatusEffectMetadata(localizedMessage, statusType);
                        }
                        // Check if this is Focus Energy
                        if ("focusenergy".equals(effectId)) {
                            tryApplyFocusEnergy(args);
                        } else {
                            // Track volatile status effect (confusion, curse, attract, etc.)
                            tryApplyVolatileStatusFromArgs(effectId, args);
                        }
                    }
                    break;
                case "end":
                    // Remove volatile status effect (curse, attract, etc.)
                    // Format: cobblemon.battle.end.{effect}
                    if (parts.length >= 4 && args != null && args.length >= 1) {
                        String effectId = parts[3];
                        tryRemoveVolatileStatusFromArgs(effectId, args);
                    }
                    break;
                case "move":
                    // Format: cobblemon.battle.move.{moveName}(pokemon, target)
                    // Handle Smack Down / Thousand Arrows grounding
                    if (parts.length >= 4 && args != null && args.length >= 1) {
                        String moveName = parts[3].toLowerCase();
                        CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Move message detected: {}", moveName);
                        
                        if ("smackdown".equals(moveName) || "thousandarrows".equals(moveName)) {
                            // The target is args[1] when there are at least two arguments,
                            // otherwise args[0].
                            String targetName = safeExtractPokemonNameFromArgs(args, args.length > 1 ? 1 : 0);
                            if (targetName != null && !targetName.isBlank()) {
                                targetName = stripOwnerPrefix(targetName);
                                String lowerName = targetName.toLowerCase();
                                smackDownGrounded.put(lowerName, true);
                                // Remove any Flying-enablers if they existed
                                magnetRise.remove(lowerName);
                                telekinesis.remove(lowerName);
                                CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] {} was hit by {}! Now grounded. [from move message]", targetName, moveName);
                            }
                        }
                    }
                    break;
                case "singleturn":
                    // Format: cobblemon.battle.singleturn.{effectName}(pokemon)
                    // Handle Roost - makes user lose Flying type for this turn only
                    if (parts.length >= 4 && args != null && args.length >= 1) {
                        String effectId = parts[3].toLowerCase();
                        // The turn stored for Roost is lastTurnNumber, the last turn header seen,
                        // not a count of messages.
                        CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Singleturn message detected: {} (turn: {})", effectId, lastTurnNumber);
                        
                        if ("roost".equals(effectId)) {
                            String pokemonName = safeExtractPokemonNameFromArgs(args, 0);
                            if (pokemonName != null && !pokemonName.isBlank()) {
                                String pokemonFull = safeExtractPlainText(args[0]);
                                pokemonName = stripOwnerPrefix(pokemonName);
                                String lowerName = pokemonName.toLowerCase();
                                
                                // Get side from battle state
                                String side = pokemonFull != null ? ownerTextToSide.get(pokemonFull.toLowerCase(Locale.ROOT)) : null;
                                if (side == null && pokemonFull != null) {
                                    if (pokemonFull.contains("'s ")) {
                                        side = "player";
                                    } else if (localPlayerPokemon.contains(lowerName)) {
                                        side = "player";
                                    } else {
                                        side = "opponent";
                                    }
                                }
                                
                                String storageKey = (side != null) ? makeSidedKey(side, lowerName) : lowerName;
                                roosted.put(storageKey, lastTurnNumber); // Track the turn when roost was used
                                CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] {} used Roost (loses Flying type for turn {}) [from singleturn args] (key: {}, side: {})", pokemonName, lastTurnNumber, storageKey, side);
                            }
                        }
                    }
                    break;
                case "activate":
                    // Format: cobblemon.battle.activate.{effectName}(pokemon)
                    // Handle other grounding/activation effects
                    if (parts.length >= 4 && args != null && args.length >= 1) {
                        String effectId = parts[3].toLowerCase();
                        CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Activate message detected: {}", effectId);
                        
                        // Handle other grounding effects through activate messages
                        if ("smackdown".equals(effectId) || "gravity".equals(effectId)) {
                            String pokemonName = safeExtractPokemonNameFromArgs(args, 0);
                            if (pokemonName != null && !pokemonName.isBlank()) {
                                pokemonName = stripOwnerPrefix(pokemonName);
                                String lowerName = pokemonName.toLowerCase();
                                smackDownGrounded.put(lowerName, true);
                                magnetRise.remove(lowerName);
                                telekinesis.remove(lowerName);
                                CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] {} grounded by {}! [from activate message]", pokemonName, effectId);
                            }
                        }
                    }
                    break;
                case "item":
                case "enditem":
                    // Track held item for revealed battle info
                    // Format: cobblemon.battle.item.{itemName}(holder)
                    // Format: cobblemon.battle.enditem.{itemName}(holder)
                    if (parts.length >= 4 && args != null && args.length >= 1) {
                        String itemId = parts[3].toLowerCase();
                        // Both item and enditem share this path and differ only in the recording
                        // and clearing steps.
                        boolean isEndItem = "enditem".equals(parts[2]);
                        CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Item message detected: {} (parts[2]: {}, isEndItem: {})", itemId, parts[2], isEndItem);
                        
                        // Extract Pokemon info
                        String pokemonFull = safeExtractPlainText(args[0]);
                        String pokemonSpecies = safeExtractPokemonSpeciesIdLowerFromArgs(args, 0);
                        if (pokemonSpecies == null && pokemonFull != null) {
                            pokemonSpecies = stripOwnerPrefix(pokemonFull).toLowerCase(Locale.ROOT);
                        }
                        
                        // Determine side
                        String itemSide = null;
                        if (pokemonFull != null) {
                            itemSide = ownerTextToSide.get(pokemonFull.toLowerCase(Locale.ROOT));
                            if (itemSide == null && pokemonSpecies != null) {
                                itemSide = ownerTextToSide.get(pokemonSpecies);
                            }
                        }
                        if (itemSide == null && pokemonSpecies != null) {
                            if (localPlayerPokemon.contains(pokemonSpecies)) {
                                itemSide = "player";
                            } else if (opponentPokemon.contains(pokemonSpecies)) {
                                itemSide = "opponent";
                            }
                        }
                        
                        // enditem clears the revealed item before anything else. Recording happens
                        // only on the item message, so a consumed item is not added back.
                        if (isEndItem) {
                            // Remove item when it's been used up (enditem message)
                            if ("opponent".equals(itemSide) && pokemonSpecies != null) {
                                RevealedBattleInfo.clearHeldItem(itemSide, pokemonSpecies);
                            }
                        }
                        
                        // Extract localized item name from args or format the ID
                        String localizedItemName = null;
                        if (args.length >= 2) {
                            localizedItemName = safeExtractPlainText(args[1]);
                        }
                        // If no readable name is in the arguments, the name is built from the item
                        // id by formatItemName.
                        if (localizedItemName == null || localizedItemName.isBlank()) {
                            localizedItemName = formatItemName(itemId);
                        }
                        
                        if (!isEndItem) {
                            // Only record item on the item message, not the enditem message
                            if ("opponent".equals(itemSide) && pokemonSpecies != null && itemId != null && localizedItemName != null) {
                                RevealedBattleInfo.recordHeldItem(itemSide, pokemonSpecies, itemId, localizedItemName);
                            }
                        }
                        
                        // Handle White Herb - clears all negative stat stages
                        String normalizedItemId = (itemId != null) ? itemId.replace("_", "") : "";
                        if ("whiteherb".equals(normalizedItemId) && (pokemonSpecies != null)) {
                            String side = determineSideFromFullText(pokemonFull, pokemonSpecies);
                            if (side == null) {
                                side = itemSide;
                            }
                            String statKey = (side != null) ? makeSidedKey(side, pokemonSpecies) : pokemonSpecies;
                            clearNegativeStatStages(statKey, pokemonSpecies);
                        }
                    }
                    break;
                case "frisk":
                    // Format: cobblemon.battle.frisk(user, target, item)
                    // Reveals target's held item
                    CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Frisk message detected");
                    if (args != null && args.length >= 3) {
                        // Argument order is user, target, item. Only the target and the item are
                        // used.
                        String targetFull = safeExtractPlainText(args[1]); // Target is second arg
                        String targetSpecies = safeExtractPokemonSpeciesIdLowerFromArgs(args, 1);
                        if (targetSpecies == null && targetFull != null) {
                            targetSpecies = stripOwnerPrefix(targetFull).toLowerCase(Locale.ROOT);
                        }
                        
                        // Extract item name from third arg (may be a translation key)
                        String itemName = safeExtractPlainText(args[2]);
                        String itemId = null;
                        if (args[2] instanceof Component c && c.getContents() instanceof TranslatableContents tc) {
                            String itemKey = tc.getKey();
                            if (itemKey != null) {
                                // Try to extract item ID from key (e.g., item.cobblemon.air_balloon)
                                String[] itemParts = itemKey.split("\\.");
                                if (itemParts.length >= 3) {
                                    // Take the last part as the ID
                                    itemId = itemParts[itemParts.length - 1];
                                }
                            }
                        }
                        
                        // If we couldn't extract from key, try formatting the name
                        if (itemId == null && itemName != null) {
                            // Fallback id from the displayed name: "Air Balloon" becomes
                            // "air_balloon".
                            itemId = itemName.toLowerCase().replace(" ", "_");
                        }
                        
                        // Determine the side of the frisked target
                        String friskSide = null;
                        if (targetFull != null) {
                            friskSide = ownerTextToSide.get(targetFull.toLowerCase(Locale.ROOT));
                            if (friskSide == null && targetSpecies != null) {
                                friskSide = ownerTextToSide.get(targetSpecies);
                            }
                        }
                        if (friskSide == null && targetSpecies != null) {
                            if (localPlayerPokemon.contains(targetSpecies)) {
                                friskSide = "player";
                            } else if (opponentPokemon.contains(targetSpecies)) {
                                friskSide = "opponent";
                            }
                        }
                        
                        // Record the item only if the target is on the opponent's side
                        if ("opponent".equals(friskSide) && targetSpecies != null && itemId != null && itemName != null) {
                            RevealedBattleInfo.recordHeldItem(friskSide, targetSpecies, itemId, itemName);
                        }
                    }
                    break;
                case "supereffective":
                case "resisted":
                case "immune":
                case "miss":
                case "fail":
                case "damage":
                // damage and hitcount fall into this case but have no inner branch, so their
                // message is rendered and nothing is registered.
                case "hitcount": {
                    // Extract localized message for colorizer registration
                    String localizedMessage = Component.translatable(key, args).getString();
                    // Register effectiveness metadata for colorizer
                    switch (parts[2]) {
                        case "supereffective" -> {
                            BattleMessageColorizer.registerEffectivenessMetadata(localizedMessage, "super");
                        }
                        case "resisted" -> {
                            BattleMessageColorizer.registerEffectivenessMetadata(localizedMessage, "resisted");
                        }
                        case "immune" -> {
                            BattleMessageColorizer.registerEffectivenessMetadata(localizedMessage, "immune");
                        }
                        case "miss", "fail" -> {
                            BattleMessageColorizer.registerMissMetadata(localizedMessage);
                        }
                    }
                    break;
                }
                // Any other battle key is classified by substrings of the key and of its rendered
                // text.
                default:
                    // Handle other cobblemon.battle message keys
                    if (key != null && key.contains("cobblemon.battle")) {
                        // generate the message to capture condition/effectiveness states for colorization
                        String localizedMessage = Component.translatable(key, args).getString();
                        
                        // Register effectiveness metadata based on key
                        String lowerKey = key.toLowerCase();
                        String lowerMessage = localizedMessage.toLowerCase();
                        // Only the first matching effectiveness category is registered. The status
                        // check below runs separately, so one message can get both.
                        if (lowerKey.contains("supereffective") || lowerKey.contains("super.effective")) {
                            BattleMessageColorizer.registerEffectivenessMetadata(localizedMessage, "super");
                        } else if (lowerKey.contains("resisted") || lowerKey.contains("not.very.effective") || lowerKey.contains("notveryeffective")) {
                            BattleMessageColorizer.registerEffectivenessMetadata(localizedMessage, "resisted");
                        } else if (lowerKey.contains("immune") || lowerKey.contains("no.effect") || lowerKey.contains("noeffect")) {
                            BattleMessageColorizer.registerEffectivenessMetadata(localizedMessage, "immune");
                        } else if (lowerKey.contains("miss") || lowerKey.contains("fail") || lowerKey.contains("avoid")) {
                            BattleMessageColorizer.registerMissMetadata(localizedMessage);
                        } else if (lowerKey.contains("critical") || lowerKey.contains("crit")) {
                            BattleMessageColorizer.registerCriticalHitMetadata(localizedMessage);
                        }
                        
                        // Status effects (burn, poison, paralysis, sleep, freeze)
                        // Check key status codes and message text
                        if (lowerKey.contains(".brn") || lowerMessage.contains("burn")) {
                            BattleMessageColorizer.registerStatusEffectMetadata(localizedMessage, "burn");
                        } else if (lowerKey.contains(".psn") || lowerKey.contains(".tox") || lowerMessage.contains("poison")) {
                            BattleMessageColorizer.registerStatusEffectMetadata(localizedMessage, "poison");
                        } else if (lowerKey.contains(".par") || lowerMessage.contains("paralyz")) {
                            BattleMessageColorizer.registerStatusEffectMetadata(localizedMessage, "paralysis");
                        } else if (lowerKey.contains(".slp") || lowerMessage.contains("asleep") || lowerMessage.contains("sleep")) {
                            BattleMessageColorizer.registerStatusEffectMetadata(localizedMessage, "sleep");
                        } else if (lowerKey.contains(".frz") || lowerMessage.contains("frozen") || lowerMessage.contains("freeze")) {
                            BattleMessageColorizer.registerStatusEffectMetadata(localizedMessage, "freeze");
                        }
                    }
                break;
            }
        } catch (Throwable ignored) { }
    }

}
