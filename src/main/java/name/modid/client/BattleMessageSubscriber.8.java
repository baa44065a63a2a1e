package name.modid.client;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import name.modid.CobblemonBattleInfoClient;

/**
 * Tracks battle state parsed from battle messages.
 * 
 * Tracks:
 * - Stat stage changes
 * - Screens
 * - Entry hazards (Stealth Rock, Spikes, Toxic Spikes, Sticky Web)
 * - Ungrounded effects (Magnet Rise, Telekinesis) and grounding effects (Gravity, Ingrain, Smack Down)
 * - Special move states (Embargo, Heal Block)
 */
public class BattleMessageSubscriber {

    /**
     * Inner maps are keyed by side. Statuses and per-Pokemon effects are keyed by a lowercase name
     * or by makeSidedKey. Stat stages use a sided key or the raw name.
     */
    private static final Map<String, Map<String, Integer>> statStages = new ConcurrentHashMap<>();
    private static final Map<String, Map<String, Integer>> screens = new ConcurrentHashMap<>();
    private static final Map<String, Map<String, Integer>> hazards = new ConcurrentHashMap<>();
    private static final Map<String, Boolean> ingrained = new ConcurrentHashMap<>();
    private static final Map<String, Integer> magnetRise = new ConcurrentHashMap<>();
    private static final Map<String, Integer> telekinesis = new ConcurrentHashMap<>();
    private static final Map<String, Boolean> smackDownGrounded = new ConcurrentHashMap<>();
    /**
     * Unlike the other state, this is a plain static int rather than a concurrent map.
     */
    private static int gravityTurns = 0;
    private static final Map<String, Integer> embargo = new ConcurrentHashMap<>();
    private static final Map<String, Integer> healBlock = new ConcurrentHashMap<>();
    private static String lastPokemonName = null;
    private static final Map<String, String> ownerTextToSide = new ConcurrentHashMap<>();

    // Current turn tracking
    private static int currentTurnNumber = 0;
    
    // ===== UNGROUNDED EFFECTS =====
    
    /**
     * Check if a Pokemon (by name only) has any ungrounded effect (Magnet Rise OR Telekinesis).
     * 
     * WARNING: This method uses name-only lookup and can be ambiguous in battles with duplicate Pokemon names.
     * Use the side-aware overload hasUngroundedEffect(String side, String pokemonName) where possible.
     */
    public static boolean hasUngroundedEffect(String pokemonName) {
        if (pokemonName == null) return false;
        String lowerName = pokemonName.toLowerCase();
        return magnetRise.getOrDefault(lowerName, 0) > 0 || telekinesis.getOrDefault(lowerName, 0) > 0;
    }
    
    /**
     * Check if a Pokemon (by name only) has Magnet Rise active.
     * 
     * WARNING: This method uses name-only lookup and can be ambiguous in battles with duplicate Pokemon names.
     * Use the side-aware overload isMagnetRiseActive(String side, String pokemonName) where possible.
     */
    public static boolean isMagnetRiseActive(String pokemonName) {
        if (pokemonName == null) return false;
        return magnetRise.getOrDefault(pokemonName.toLowerCase(), 0) > 0;
    }
    
    /**
     * Check if a Pokemon (with side context) has Magnet Rise active.
     * 
     * @param side "player" or "opponent"
     * @param pokemonName The Pokemon's name
     * @return true if the specific Pokemon on the specific side has Magnet Rise active
     */
    public static boolean isMagnetRiseActive(String side, String pokemonName) {
        if (pokemonName == null) {
            return false;
        }
        
        // Try side-aware lookup first
        if (side != null && !side.isEmpty()) {
            String sidedKey = makeSidedKey(side, pokemonName);
            // A sided count of 0 or a missing sided entry does not decide the result; the
            // name-only entry is still consulted.
            if (magnetRise.getOrDefault(sidedKey, 0) > 0) {
                return true;
            }
        }
        
        // Fallback to name-only
        return magnetRise.getOrDefault(pokemonName.toLowerCase(), 0) > 0;
    }

    /**
     * Check if a Pokemon (by name only) has Telekinesis active (immune to ground).
     * 
     * WARNING: This method uses name-only lookup and can be ambiguous in battles with duplicate Pokemon names.
     * Use the side-aware overload isTelekinesisActive(String side, String pokemonName) where possible.
     */
    public static boolean isTelekinesisActive(String pokemonName) {
        if (pokemonName == null) return false;
        return telekinesis.getOrDefault(pokemonName.toLowerCase(), 0) > 0;
    }
    
    /**
     * Check if a Pokemon (with side context) has Telekinesis active (immune to ground).
     * 
     * @param side "player" or "opponent"
     * @param pokemonName The Pokemon's name
     * @return true if the specific Pokemon on the specific side has Telekinesis active
     */
    public static boolean isTelekinesisActive(String side, String pokemonName) {
        if (pokemonName == null) {
            return false;
        }
        
        // Try side-aware lookup first
        if (side != null && !side.isEmpty()) {
            String sidedKey = makeSidedKey(side, pokemonName);
            if (telekinesis.getOrDefault(sidedKey, 0) > 0) {
                return true;
            }
        }
        
        // Fallback to name-only
        return telekinesis.getOrDefault(pokemonName.toLowerCase(), 0) > 0;
    }

    /**
     * Get remaining turns for Telekinesis (0 = inactive).
     * 
     * @param side "player" or "opponent"
     * @param pokemonName The Pokemon's name
     * @return remaining turns, or 0 if not active
     */
    public static int getTelekinesisturns(String side, String pokemonName) {
        if (pokemonName == null) {
            return 0;
        }
        
        // Try side-aware lookup first
        if (side != null && !side.isEmpty()) {
            String sidedKey = makeSidedKey(side, pokemonName);
            // A sided value of 0 falls through to the name-only count instead of being returned.
            int sideValue = telekinesis.getOrDefault(sidedKey, 0);
            if (sideValue > 0) {
                return sideValue;
            }
        }
        
        // Fallback to name-only
        return telekinesis.getOrDefault(pokemonName.toLowerCase(), 0);
    }

    /**
     * Decrement Magnet Rise turn counters and drop expired entries.
     */
    private static void decrementMagnetRiseTurns() {
        // The decrement happens before removal, so an entry at 1 becomes 0 and is dropped in the
        // same call. A stored value of N stays active for N more calls; for example 3 gives 2,
        // then 1, then removed.
        magnetRise.replaceAll((k, v) -> v > 0 ? v - 1 : 0);
        magnetRise.entrySet().removeIf(e -> e.getValue() <= 0);
    }

    private static void decrementTelekinesiseTurns() {
        telekinesis.replaceAll((k, v) -> v > 0 ? v - 1 : 0);
        telekinesis.entrySet().removeIf(e -> e.getValue() <= 0);
    }
    
    // ===== GROUNDING EFFECTS (Gravity/Ingrain/Smack Down) =====
    // Ingrain and Smack Down are per-Pokemon effects (rooting/grounding respectively)
    
    /**
     * Check if a Pokemon (by name only) is grounded.
     * 
     * Note: Ingrain is per-Pokemon (rooting effect). Smack Down is per-Pokemon (grounding effect).
     * Gravity affects everyone.
     * 
     * WARNING: This method uses name-only lookup and can be ambiguous in battles with duplicate Pokemon names.
     */
    public static boolean isGrounded(String pokemonName) {
        if (pokemonName == null) return false;
        // Gravity grounds every Pokemon regardless of name. Ingrain and Smack Down are read only
        // from name-only keys, and Magnet Rise and Telekinesis are not consulted here.
        return gravityTurns > 0 || ingrained.getOrDefault(pokemonName.toLowerCase(), false) || smackDownGrounded.getOrDefault(pokemonName.toLowerCase(), false);
    }
    
    /**
     * Get remaining turns for Gravity (0 = inactive, >0 = grounding all Pokemon).
     */
    public static int getGravityTurns() {
        return gravityTurns;
    }
    
    /**
     * Get current turn number
     * @return Current turn number in battle
     */
    public static int getCurrentTurn() {
        return currentTurnNumber;
    }
    
    // ===== GROUNDING & UNGROUNDED EFFECTS (Smack Down/Magnet Rise/Telekinesis) =====
    // These track which specific Pokemon are grounded or immune to ground-based effects.
    
    /**
     * Check if a Pokemon (by name only) is grounded by Smack Down.
     * 
     * WARNING: This method uses name-only lookup and can be ambiguous in battles with duplicate Pokemon names.
     * Use the side-aware overload isSmackDownGrounded(String side, String pokemonName) where possible.
     */
    public static boolean isSmackDownGrounded(String pokemonName) {
        if (pokemonName == null) return false;
        return smackDownGrounded.getOrDefault(pokemonName.toLowerCase(), false);
    }
    
    /**
     * Check if a Pokemon (with side context) is grounded by Smack Down.
     * 
     * @param side "player" or "opponent"
     * @param pokemonName The Pokemon's name
     * @return true if the specific Pokemon on the specific side is grounded by Smack Down
     */
    public static boolean isSmackDownGrounded(String side, String pokemonName) {
        if (pokemonName == null) {
            return false;
        }
        
        // Try side-aware lookup first
        if (side != null && !side.isEmpty()) {
            String sidedKey = makeSidedKey(side, pokemonName);
            // get is used rather than getOrDefault so that an explicit false stored under the
            // sided key wins over any name-only entry. Only a missing sided entry falls back to
            // the name.
            Boolean result = smackDownGrounded.get(sidedKey);
            if (result != null) {
                return result;
            }
        }
        
        // Fallback to name-only
        return smackDownGrounded.getOrDefault(pokemonName.toLowerCase(), false);
    }
    
    /**
     * Check if a Pokemon (with side context) has any ungrounded effect (Magnet Rise OR Telekinesis).
     * 
     * @param side "player" or "opponent"
     * @param pokemonName The Pokemon's name
     * @return true if the specific Pokemon on the specific side has any ungrounded effect
     */
    public static boolean hasUngroundedEffect(String side, String pokemonName) {
        if (pokemonName == null) {
            return false;
        }
        
        // Try side-aware lookup first
        if (side != null && !side.isEmpty()) {
            String sidedKey = makeSidedKey(side, pokemonName);
            
            if (magnetRise.getOrDefault(sidedKey, 0) > 0) {
                return true;
            }
            if (telekinesis.getOrDefault(sidedKey, 0) > 0) {
                return true;
            }
        }
        
        // Fallback to name-only
        String lowerName = pokemonName.toLowerCase();
        boolean hasMagnetRise = magnetRise.getOrDefault(lowerName, 0) > 0;
        boolean hasTelekinesis = telekinesis.getOrDefault(lowerName, 0) > 0;
        return hasMagnetRise || hasTelekinesis;
    }
    
    /**
     * Get remaining turns for any ungrounded effect on this Pokemon (side-aware).
     * 
     * @param side "player" or "opponent"
     * @param pokemonName The Pokemon's name
     * @return the max remaining turns of any ungrounded effect, or 0 if none active
     */
    public static int getUngroundedTurns(String side, String pokemonName) {
        if (pokemonName == null) {
            return 0;
        }
        
        // Try side-aware lookup first
        if (side != null && !side.isEmpty()) {
            String sidedKey = makeSidedKey(side, pokemonName);
            int magnetRiseTurns = magnetRise.getOrDefault(sidedKey, 0);
            int telekinesisTurns = telekinesis.getOrDefault(sidedKey, 0);
            if (magnetRiseTurns > 0 || telekinesisTurns > 0) {
                // This returns the longer of the two effects; for example, Magnet Rise 5 and
                // Telekinesis 3 give 5. A sided result is used only when either count is positive.
                return Math.max(magnetRiseTurns, telekinesisTurns);
            }
        }
        
        // Fallback to name-only
        String lowerName = pokemonName.toLowerCase();
        int magnetRiseTurns = magnetRise.getOrDefault(lowerName, 0);
        int telekinesisTurns = telekinesis.getOrDefault(lowerName, 0);
        // If neither map has the name, this returns 0.
        return Math.max(magnetRiseTurns, telekinesisTurns);
    }
    
    /**
     * Get remaining turns for any ungrounded effect on this Pokemon (name-only).
     */
    public static int getUngroundedTurns(String pokemonName) {
        if (pokemonName == null) return 0;
        String lowerName = pokemonName.toLowerCase();
        int magnetRiseTurns = magnetRise.getOrDefault(lowerName, 0);
        int telekinesisTurns = telekinesis.getOrDefault(lowerName, 0);
        return Math.max(magnetRiseTurns, telekinesisTurns);
    }
    
    /**
     * Decrement gravity turn counter.
     */
    private static void decrementGravityTurns() {
        // The counter never goes below 0. The "wore off" message is logged once, on the call that
        // reaches 0.
        if (gravityTurns > 0) {
            gravityTurns--;
            if (gravityTurns == 0) {
                CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Gravity wore off!");
            }
        }
    }
    
    /**
     * Decrement embargo turn counters and drop expired entries.
     */
    private static void decrementEmbargoTurns() {
        embargo.replaceAll((k, v) -> v > 0 ? v - 1 : 0);
        embargo.entrySet().removeIf(e -> e.getValue() <= 0);
    }
    
    /**
     * Decrement heal block turn counters and drop expired entries.
     */
    private static void decrementHealBlockTurns() {
        healBlock.replaceAll((k, v) -> v > 0 ? v - 1 : 0);
        healBlock.entrySet().removeIf(e -> e.getValue() <= 0);
    }
    
    /**
     * Set a screen's remaining turns for a side.
     */
    private static void setScreen(String side, String screen, int turns) {
        // This replaces any existing turn count for that screen instead of adding to it.
        screens.computeIfAbsent(side, k -> new ConcurrentHashMap<>()).put(screen, turns);
    }
    
    /**
     * Remove a screen from a side.
     */
    private static void removeScreen(String side, String screen) {
        Map<String, Integer> sideScreens = screens.get(side);
        if (sideScreens != null) {
            sideScreens.remove(screen);
        }
    }
    
    // ===== ENTRY HAZARDS =====
    
    /**
     * Parse entry hazard messages.
     * Format examples:
     * - "Used Stealth Rock!" / "pointed stones float in the air"
     * - "Used Spikes!" / "Used Toxic Spikes!"
     * - "Used Sticky Web!" / "sticky web has been laid"
     * 
     * IMPORTANT: When a hazard is USED, it goes to the OPPONENT's side, not the user's side!
     */
    private static void parseHazards(String text) {
        String lower = text.toLowerCase();
        
        // Extract the target side from the message
        String targetSide = determineTargetSide(text);
        
        // Stealth Rock
        if (lower.contains("stealth rock")) {
            // For removal the side comes from the Pokemon named in the message, not from
            // targetSide.
            if (lower.contains("disappeared") || lower.contains("blown away") || lower.contains("spun away")) {
                // Removed - side determined from the Pokemon named in the message
                String pokemonName = extractPokemonName(text);
                String affectedSide = determineSide(pokemonName, text);
                removeHazard(affectedSide, "Stealth Rock");
                CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] {} Stealth Rock removed", affectedSide);
            } else if (lower.contains("used stealth rock")) {
                // "X used Stealth Rock!" - goes to the OPPONENT's side
                setHazard(targetSide, "Stealth Rock", 1);
                // The side named as the user in this log is simply the opposite of targetSide.
                CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] {} Stealth Rock set (used by {})", 
                    targetSide, (targetSide.equals("player") ? "opponent" : "player"));
            } else if (lower.contains("pointed stones float") || lower.contains("rocks float")) {
                // Generic message about rocks hovering - could be either side
                boolean affectsPlayer = lower.contains("your team") || lower.contains("your side");
                boolean affectsOpponent = lower.contains("opposing team") || lower.contains("foe's side") || lower.contains("the opposing");
                
                // Explicit team wording takes priority over targetSide, and the player wording is
                // checked first. Text that matches both phrases therefore goes to the player side.
                String scatteredSide = affectsPlayer ? "player" : (affectsOpponent ? "opponent" : targetSide);
                setHazard(scatteredSide, "Stealth Rock", 1);
                CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] {} Stealth Rock set (float message)", scatteredSide);
            }
        }
        
        // Toxic Spikes - check BEFORE regular Spikes to avoid conflicts
        boolean isToxicSpikes = lower.contains("toxic spikes") || lower.contains("poison spikes");
        
        // The flag keeps a Toxic Spikes message, which also contains "spikes", out of the regular
        // Spikes branch below. "absorbed" is a removal word only for Toxic Spikes.
        if (isToxicSpikes) {
            if (lower.contains("disappeared") || lower.contains("blown away") || lower.contains("spun away") || lower.contains("absorbed")) {
                String pokemonName = extractPokemonName(text);
                String affectedSide = determineSide(pokemonName, text);
                removeHazard(affectedSide, "Toxic Spikes");
                CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] {} Toxic Spikes removed", affectedSide);
            } else if (lower.contains("used toxic spikes") || lower.contains("used poison spikes")) {
                // Goes to OPPONENT's side
                // Try to extract who used the move in the message
                String userSide = determineUserSideFromMessage(text);
                // Any user side other than "player" is treated as the opponent, so the layer goes
                // to the player side.
                String hazardSide = userSide.equals("player") ? "opponent" : "player";
                // Toxic Spikes is capped at 2 layers: 0 becomes 1, then 2, and a third use stays
                // at 2.
                addHazardLayer(hazardSide, "Toxic Spikes", 2);
                CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] {} Toxic Spikes layer added (user was on {} side)", 
                    hazardSide, userSide);
            }
        }
        
        // Regular Spikes - don't match if it's Toxic Spikes
        if (!isToxicSpikes) {
            if (lower.contains("spikes")) {
                if (lower.contains("disappeared") || lower.contains("blown away") || lower.contains("spun away")) {
                    // Unlike Stealth Rock and Toxic Spikes removal, Spikes removal uses
                    // targetSide.
                    removeHazard(targetSide, "Spikes");
                    CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] {} Spikes removed", targetSide);
                } else if (lower.contains("used spikes")) {
                    // Goes to OPPONENT's side
                    String userSide = determineUserSideFromMessage(text);
                    String hazardSide = userSide.equals("player") ? "opponent" : "player";
                    // Spikes is capped at 3 layers. Further uses leave the count at 3.
                    addHazardLayer(hazardSide, "Spikes", 3);
                    CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] {} Spikes layer added (user was on {} side)", 
                        hazardSide, userSide);
                }
            }
        }
        
        // Sticky Web
        if (lower.contains("sticky web")) {
            if (lower.contains("disappeared") || lower.contains("blown away") || lower.contains("spun away")) {
                removeHazard(targetSide, "Sticky Web");
                CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] {} Sticky Web removed", targetSide);
            } else if (lower.contains("used sticky web")) {
                // "X used Sticky Web!" - goes to the OPPONENT's side
                setHazard(targetSide, "Sticky Web", 1);
                CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] {} Sticky Web set (used)", targetSide);
            } else if (lower.contains("sticky web has been laid") || lower.contains("web spread")) {
                // Detect which team it was laid on
                boolean affectsPlayer = lower.contains("your team") || lower.contains("your side");
                boolean affectsOpponent = lower.contains("opposing team") || lower.contains("foe's side") || lower.contains("the opposing");
                
                // If it doesn't specify, determine from context
                String stickyWebSide = affectsPlayer ? "player" : (affectsOpponent ? "opponent" : targetSide);
                setHazard(stickyWebSide, "Sticky Web", 1);
                CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] {} Sticky Web set (laid message)", stickyWebSide);
            }
        }
        
        // Rapid Spin/Defog clears all hazards from one side
        if ((lower.contains("rapid spin") || lower.contains("defog")) && (lower.contains("blew away") || lower.contains("spun away") || lower.contains("cleared"))) {
            // A message mentioning "opposing" or "foe" clears the opponent's side
            String clearSide = (!lower.contains("opposing") && !lower.contains("foe")) ? "player" : "opponent";
            clearAllHazards(clearSide);
            CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] {} hazards cleared by Rapid Spin/Defog", clearSide);
        }
    }
    
    /**
     * This overwrites rather than adds, so repeated Stealth Rock or Sticky Web uses stay at 1
     * layer.
     */
    private static void setHazard(String side, String hazard, int layers) {
        hazards.computeIfAbsent(side, k -> new ConcurrentHashMap<>()).put(hazard, layers);
    }
    
    private static void addHazardLayer(String side, String hazard, int maxLayers) {
        Map<String, Integer> sideHazards = hazards.computeIfAbsent(side, k -> new ConcurrentHashMap<>());
        int current = sideHazards.getOrDefault(hazard, 0);
        // The new count is the current count plus one, capped at maxLayers.
        sideHazards.put(hazard, Math.min(current + 1, maxLayers));
    }
    
    private static void removeHazard(String side, String hazard) {
        Map<String, Integer> sideHazards = hazards.get(side);
        if (sideHazards != null) {
            sideHazards.remove(hazard);
        }
    }
    
    private static void clearAllHazards(String side) {
        Map<String, Integer> sideHazards = hazards.get(side);
        if (sideHazards != null) {
            sideHazards.clear();
        }
    }
    
    // ===== STAT CHANGES =====
    
    // Stat buffering system - collects stat messages and batches them
    private static final StringBuilder statChangeBuffer = new StringBuilder();
    private static long lastStatChangeMessageTime = 0;
    
    /**
     * Parse and buffer stat stage changes.
     * Collects multiple stat messages and processes them as a batch.
     */
    private static void parseStatChanges(String text) {
        long currentTime = System.currentTimeMillis();
        // "special attack" and "special defense" are caught by the "attack" and "defense" checks.
        // "evasiveness" needs its own check because it does not contain "evasion".
        boolean isStatMessage = text.toLowerCase().contains("attack") || 
            text.toLowerCase().contains("defense") ||
            text.toLowerCase().contains("speed") ||
            text.toLowerCase().contains("accuracy") ||
            text.toLowerCase().contains("evasion") ||
            text.toLowerCase().contains("evasiveness");
        
        // If buffer is stale (>100ms old), process it first
        if (currentTime - lastStatChangeMessageTime > 100 && statChangeBuffer.length() > 0) {
            processStatChangeBuffer();
            statChangeBuffer.setLength(0);
        }
        
        // Add this message to buffer
        if (isStatMessage || statChangeBuffer.length() > 0) {
            if (statChangeBuffer.length() > 0) {
                statChangeBuffer.append(" ");
            }
            statChangeBuffer.append(text);
            lastStatChangeMessageTime = currentTime;
            
            // If message looks complete (ends with period or exclamation), process immediately
            if (text.endsWith("!") || text.endsWith(".")) {
                processStatChangeBuffer();
                statChangeBuffer.setLength(0);
            }
        }
    }
    
    /**
     * Process buffered stat change text and apply the first matching stat's stage change.
     */
    private static void processStatChangeBuffer() {
        String bufferedText = statChangeBuffer.toString();
        String lower = bufferedText.toLowerCase();
        
        CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Processing buffered stat change: '{}'", bufferedText);
        
        // Detect change level
        int change = 0;
        // Order matters because matching is by substring: "special attack" must come before
        // "attack" (and "special defense" before "defense") or a Special Attack message would be
        // recorded as ATK. Both "evasion" and "evasiveness" map to "Eva".
        String[] stats = {"special attack", "special defense", "attack", "defense", "speed", "accuracy", "evasion", "evasiveness"};
        String[] statAbbrev = {"SP.ATK", "SP.DEF", "ATK", "DEF", "SPD", "ACC", "Eva", "Eva"};
        
        for (int i = 0; i < stats.length; i++) {
            if (lower.contains(stats[i])) {
                // The stronger wording is tested before the plain word because "rose" is also a
                // substring of "rose drastically". Without this order every rise would count as
                // +1.
                if (lower.contains("rose drastically") || lower.contains("drastically rose")) {
                    change = 3;
                } else if (lower.contains("rose sharply") || lower.contains("sharply rose")) {
                    change = 2;
                } else if (lower.contains("rose")) {
                    change = 1;
                } else if (lower.contains("fell drastically") || lower.contains("drastically fell")) {
                    change = -3;
                } else if (lower.contains("harshly fell") || lower.contains("severely fell") 
                        || lower.contains("fell harshly") || lower.contains("fell severely")) {
                    // Harsh, severe and sharp falls all count as -2.
                    change = -2;
                } else if (lower.contains("fell sharply") || lower.contains("sharply fell")) {
                    change = -2;
                } else if (lower.contains("fell")) {
                    change = -1;
                }
                
                // A change of 0 means no known wording matched. It is logged but no stage is
                // stored.
                CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Detected change: {} for stat: {}", change, statAbbrev[i]);
                
                if (change != 0) {
                    String pokemonName = extractPokemonName(bufferedText);
                    // lastPokemonName is used when no name can be extracted from the buffered
                    // text.
                    if (pokemonName == null && lastPokemonName != null) {
                        pokemonName = lastPokemonName;
                        CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Using cached Pokemon name: {}", pokemonName);
                    }
                    
                    if (pokemonName != null) {
                        // Look up side from ownerTextToSide map (keys are lowercase)
                        String pokemonFull = bufferedText.toLowerCase(Locale.ROOT);
                        // The first lookup uses the whole buffered text as the key. The Pokemon
                        // name is tried only if that misses.
                        String side = ownerTextToSide.get(pokemonFull);
                        
                        // If not found by full text, try by the Pokemon name
                        if (side == null && pokemonName != null) {
                            side = ownerTextToSide.get(pokemonName.toLowerCase(Locale.ROOT));
                        }
                        
                        // With no known side, the key is the extracted name exactly as written,
                        // not lowercased. Such entries never merge with sided entries for the same
                        // Pokemon.
                        String statKey = (side != null) ? makeSidedKey(side, pokemonName) : pokemonName;
                        Map<String, Integer> stages = statStages.computeIfAbsent(statKey, k -> new ConcurrentHashMap<>());
                        int current = stages.getOrDefault(statAbbrev[i], 0);
                        // Stages are clamped to the range -6..6. For example, 5 + 2 gives 6, and
                        // -5 - 3 gives -6.
                        int newValue = Math.max(-6, Math.min(6, current + change));
                        stages.put(statAbbrev[i], newValue);
                        CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Stat change: {} (side: {}, key: {}) {} {} -> {}", 
                            pokemonName, side, statKey, statAbbrev[i], current, newValue);
                    }
                }
                // Only the first stat in array order is applied, even when the change is 0. For
                // example, "Attack and Defense rose" updates ATK only.
                break;
            }
        }
    }
    
    /**
     * Track Focus Energy (Crit stage).
     */
    private static void parseFocusEnergy(String text) {
        String lower = text.toLowerCase();
        if (lower.contains("is getting pumped")) {
            String pokemonName = extractPokemonName(text);
            if (pokemonName == null && lastPokemonName != null) {
                pokemonName = lastPokemonName;
            }
            if (pokemonName != null) {
                // Look up side from ownerTextToSide map (key is lowercase)
                String pokemonFull = text.toLowerCase(Locale.ROOT);
                String side = ownerTextToSide.get(pokemonFull);
                
                // If not found by full text, try by the Pokemon name
                if (side == null && pokemonName != null) {
                    side = ownerTextToSide.get(pokemonName.toLowerCase(Locale.ROOT));
                }
                
                // The key rule matches stat changes: a sided key when the side is known, otherwise
                // the raw name.
                String statKey = (side != null) ? makeSidedKey(side, pokemonName) : pokemonName;
                Map<String, Integer> stages = statStages.computeIfAbsent(statKey, k -> new ConcurrentHashMap<>());
                // This sets an absolute value rather than adding, so repeated Focus Energy
                // messages keep Crit at 2.
                stages.put("Crit", 2);  // Focus Energy = +2 crit stage
                CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Focus Energy: {} (side: {}, key: {}) Crit = +2", pokemonName, side, statKey);
            }
        }
    }
}
