package name.modid.client;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import name.modid.CobblemonBattleInfoClient;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Tracks battle state from battle messages: volatile statuses, turn countdowns for weather,
 * terrain and rooms, message processing, ownership tracking, side detection, screen and
 * sport turn counters, and Magnet Rise lookups.
 */
public class BattleMessageSubscriber {

    private static final Logger LOGGER = LoggerFactory.getLogger("BattleMessageSubscriber");

    /** Current weather condition, or "" */
    private static String currentWeather = "";

    /** Current terrain condition, or "" */
    private static String currentTerrain = "";

    /** Turns remaining for current weather (negative = not counted) */
    private static int weatherTurns = 0;

    /** Flag to skip decrementing weather on the same turn it was set */
    private static boolean weatherJustSet = false;

    /** Turns remaining for current terrain */
    private static int terrainTurns = 0;

    /** Turn when terrain was set */
    private static int terrainStartTurn = 0;

    /** Active Tailwind turns: "player" -> turns remaining, "opponent" -> turns remaining */
    private static final Map<String, Integer> tailwind = new ConcurrentHashMap<>();

    /** Pokemon that are soaked */
    private static final Map<String, Boolean> soaked = new ConcurrentHashMap<>();

    /** Pokemon with Magnet Rise active and turns remaining */
    private static final Map<String, Integer> magnetRise = new ConcurrentHashMap<>();

    /** Pokemon with Telekinesis active and turns remaining */
    private static final Map<String, Integer> telekinesis = new ConcurrentHashMap<>();

    /** Pokemon with Smack Down grounded */
    private static final Map<String, Boolean> smackDownGrounded = new ConcurrentHashMap<>();

    /** Transformed type for Pokemon - value: new type string */
    private static final Map<String, String> transformedTypes = new ConcurrentHashMap<>();

    /** Additional type when Pokemon adds a type */
    private static final Map<String, String> addedTypes = new ConcurrentHashMap<>();

    /** Pokemon that are identified (Foresight/Miracle Eye) */
    private static final Map<String, Boolean> identified = new ConcurrentHashMap<>();

    /** Pokemon that are confused */
    private static final Map<String, Boolean> confused = new ConcurrentHashMap<>();

    /** Trick Room turns remaining (0 = inactive) */
    private static int trickRoomTurns = 0;
    
    /** Wonder Room turns remaining (0 = inactive) */
    private static int wonderRoomTurns = 0;
    
    /** Magic Room turns remaining (0 = inactive) */
    private static int magicRoomTurns = 0;
    
    /** Embargo - Pokemon whose held items can't be used -> turns remaining */
    private static final Map<String, Integer> embargo = new ConcurrentHashMap<>();
    
    /** Heal Block - Pokemon that can't be healed -> turns remaining */
    private static final Map<String, Integer> healBlock = new ConcurrentHashMap<>();
    
    /** Screen durations: side -> screen name -> turns left */
    private static final Map<String, Map<String, Integer>> screens = new ConcurrentHashMap<>();
    
    /** Whether Light Clay is detected (screen reached 0 turns but continued) */
    private static boolean hasLightClay = false;
    
    /** Current turn number */
    private static int currentTurnNumber = 0;
    
    /** Water Sport turns remaining (0 = inactive) */
    private static int waterSportTurns = 0;
    
    /** Mud Sport turns remaining (0 = inactive) */
    private static int mudSportTurns = 0;
    
    /** Leech Seed - Pokemon with Leech Seed active */
    private static final Map<String, Boolean> leechSeeded = new ConcurrentHashMap<>();
    
    /** Ingrain - Pokemon with Ingrain active */
    private static final Map<String, Boolean> ingrained = new ConcurrentHashMap<>();
    
    /** Aqua Ring - Pokemon with Aqua Ring active */
    private static final Map<String, Boolean> aquaRing = new ConcurrentHashMap<>();
    
    /** Substitute - Pokemon with Substitute active */
    private static final Map<String, Boolean> hasSubstitute = new ConcurrentHashMap<>();
    
    /** Last Pokemon name encountered */
    private static String lastPokemonName = null;
    
    /** Pending message waiting to be combined with next message */
    private static String pendingStatMessage = null;

    /** Time the pending message was stored */
    private static long lastMessageTime = 0L;

    /** Name of the local player */
    private static String localPlayerName = null;
        
    /** Pokemon owned by the local player (for distinguishing "Go!" vs "sent out") */
    private static final Set<String> localPlayerPokemon = ConcurrentHashMap.newKeySet();
    
    /** Pokemon owned by opponents */
    private static final Set<String> opponentPokemon = ConcurrentHashMap.newKeySet();
    
    /** Maps display text of trainer name/username to "player" or "opponent" for ID resolution */
    private static final Map<String, String> ownerTextToSide = new ConcurrentHashMap<>();

    /** Whether ownership tracking from message strings is enabled */
    private static boolean legacyStringParsingEnabled;
    
    /** Last trainer whose "sent" line is awaiting the "out X!" continuation */
    private static String pendingSendOutTrainer = null;

    /**
     * Remove a volatile status from the Pokemon named in the first argument
     */
    private static void tryRemoveVolatileStatusFromArgs(String effectId, Object[] args) {
        // Clears one volatile status from the Pokemon named in args[0]. Any exception, including
        // an empty args array, is caught and only logged, and an effect id with no matching case
        // changes nothing.
        try {
            String pokemonFull = safeExtractPlainText(args[0]);
            String pokemonName = safeExtractPokemonNameFromArgs(args, 0);
            if (pokemonName == null || pokemonName.isBlank()) return;
            
            pokemonName = stripOwnerPrefix(pokemonName);
            String lowerName = pokemonName.toLowerCase();
            // Owner text is looked up lowercased with Locale.ROOT, so keys in ownerTextToSide must
            // be stored lowercased the same way or the lookup misses.
            String side = (pokemonFull != null) ? ownerTextToSide.get(pokemonFull.toLowerCase(Locale.ROOT)) : null;
            // Unmapped owner text: an owner prefix means player, otherwise opponent
            if (side == null && pokemonFull != null) {
                side = pokemonFull.contains("'s ") ? "player" : "opponent";
            }
            String storageKey = side != null ? makeSidedKey(side, lowerName) : lowerName;
            
            // The effect id is lowercased first, so "LeechSeed" and "leechseed" both match.
            switch (effectId.toLowerCase()) {
                case "leechseed":
                    // Both the sided and the plain key are removed, so an entry stored before the
                    // side was known is cleared too; removing a missing key is harmless.
                    leechSeeded.remove(storageKey);
                    leechSeeded.remove(lowerName);
                    CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] {} leech seed removed [key: {}]", pokemonName, storageKey);
                    break;
                case "ingrain":
                    ingrained.remove(storageKey);
                    ingrained.remove(lowerName);
                    CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] {} ingrain ended [key: {}]", pokemonName, storageKey);
                    break;
                case "aquaring":
                    aquaRing.remove(storageKey);
                    aquaRing.remove(lowerName);
                    CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] {} Aqua Ring ended [key: {}]", pokemonName, storageKey);
                    break;
                case "substitute":
                    hasSubstitute.remove(storageKey);
                    hasSubstitute.remove(lowerName);
                    CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] {} Substitute faded! [key: {}]", pokemonName, storageKey);
                    break;
                case "embargo":
                    embargo.remove(storageKey);
                    embargo.remove(lowerName);
                    CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] {} Embargo ended [key: {}]", pokemonName, storageKey);
                    break;
                case "healblock":
                    healBlock.remove(storageKey);
                    healBlock.remove(lowerName);
                    CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] {} Heal Block ended [key: {}]", pokemonName, storageKey);
                    break;
                case "magnetrise":
                    magnetRise.remove(storageKey);
                    magnetRise.remove(lowerName);
                    CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] {} Magnet Rise ended [key: {}]", pokemonName, storageKey);
                    break;
                case "telekinesis":
                    telekinesis.remove(storageKey);
                    telekinesis.remove(lowerName);
                    CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] {} Telekinesis ended [key: {}]", pokemonName, storageKey);
                    break;
                case "smackdown":
                    smackDownGrounded.remove(storageKey);
                    smackDownGrounded.remove(lowerName);
                    CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] {} is no longer grounded [key: {}]", pokemonName, storageKey);
                    break;
                // A type change ending also clears the soaked flag, since both record a replaced
                // type.
                case "typechange":
                    transformedTypes.remove(storageKey);
                    transformedTypes.remove(lowerName);
                    soaked.remove(storageKey);
                    soaked.remove(lowerName);
                    CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] {} type change ended [key: {}]", pokemonName, storageKey);
                    break;
                case "typeadd":
                    addedTypes.remove(storageKey);
                    addedTypes.remove(lowerName);
                    CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] {} added type removed [key: {}]", pokemonName, storageKey);
                    break;
                case "confusion":
                    confused.remove(storageKey);
                    confused.remove(lowerName);
                    CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] {} is no longer confused [key: {}]", pokemonName, storageKey);
                    break;
                // Foresight and Miracle Eye share the identified map, so either one ending clears
                // both.
                case "foresight":
                case "miracleeye":
                    identified.remove(storageKey);
                    identified.remove(lowerName);
                    CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] {} is no longer identified [from args]", pokemonName);
                    break;
            }
        } catch (Throwable e) {
            CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Error removing volatile status from args", e);
        }
    }
    
    /**
     * Decrement hazard turn tracking (no-op)
     */
    private static void decrementHazardTurnsIfAny() {
    }
    
    /**
     * Decrement weather turns when active
     */
    private static void decrementWeatherTurnsIfActive() {
        try {
            if (currentWeather == null || currentWeather.isEmpty()) return;
            // A negative count means the duration is not being tracked, so it is left untouched.
            // Weather itself is never cleared here, even at 0.
            if (weatherTurns < 0) return;
            
            // Skip decrementing if weather was just set this turn
            if (weatherJustSet) {
                weatherJustSet = false;
                CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Skipping weather decrement - just set this turn");
                return;
            }
            
            // The count stops at 0 rather than going negative, because a negative value means "not
            // counted".
            if (weatherTurns > 0) {
                weatherTurns--;
            }
        } catch (Throwable e) {
            // Silent
        }
    }
    
    /**
     * Decrement terrain turns when active
     */
    private static void decrementTerrainTurnsIfActive() {
        try {
            if (currentTerrain == null || currentTerrain.isEmpty()) return;
            // No decrement in the turn the terrain was set. This relies on terrainStartTurn and
            // currentTurnNumber being kept in step.
            if (terrainStartTurn == currentTurnNumber) return;
            
            if (terrainTurns > 0) {
                terrainTurns--;
            }
            
            // Reaching 0 clears the terrain and resets its start turn. Example: 1 turn left
            // becomes 0 and the terrain is removed in the same call.
            if (terrainTurns <= 0) {
                currentTerrain = "";
                terrainTurns = 0;
                terrainStartTurn = 0;
            }
        } catch (Throwable e) {
            // Silent
        }
    }
    
    /**
     * Decrement room turns when active
     */
    private static void decrementRoomTurnsIfActive() {
        try {
            if (trickRoomTurns > 0) {
                trickRoomTurns--;
            }
            // Any negative value is forced back to 0, which means inactive, so the rooms never
            // hold negative counts.
            if (trickRoomTurns < 0) {
                trickRoomTurns = 0;
            }
            
            if (wonderRoomTurns > 0) {
                wonderRoomTurns--;
            }
            if (wonderRoomTurns < 0) {
                wonderRoomTurns = 0;
            }
            
            if (magicRoomTurns > 0) {
                magicRoomTurns--;
            }
            if (magicRoomTurns < 0) {
                magicRoomTurns = 0;
            }
        } catch (Throwable e) {
            // Silent
        }
    }
    
    /**
     * Process a complete assembled message
     */
    private static void processCompleteMessage(String text) {
        try {
            String combinedText = text;
            
            // A message within 500 ms of the last one that named a Pokemon is prefixed with that
            // message. The pending text is not cleared after use, so every message inside the
            // window gets the same prefix.
            if (pendingStatMessage != null && System.currentTimeMillis() - lastMessageTime < 500) {
                combinedText = pendingStatMessage + " " + text;
                CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Combined with pending: '{}'", combinedText);
            }
            
            // The name is taken from the raw text, not the combined text, so only a message that
            // itself names a Pokemon replaces the pending one.
            String pokemonName = extractPokemonName(text);
            if (pokemonName != null) {
                lastPokemonName = pokemonName;
                pendingStatMessage = text;
                lastMessageTime = System.currentTimeMillis();
            }
            
            // Ownership tracking sees the combined text, so a name split across two messages can
            // still be matched.
            trackPokemonOwnership(combinedText);
        } catch (Exception e) {
            CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Processing error: {}", e.getMessage(), e);
        }
    }
    
    /**
     * Track Pokemon ownership for distinguishing "Go!" vs "sent out"
     */
    private static void trackPokemonOwnership(String text) {
        // Tracking needs the local player's name and the legacy flag; otherwise no sets change.
        if (localPlayerName == null) return;
        
        // Only runs when legacy string parsing is enabled
        if (!legacyStringParsingEnabled) return;
        
        String lower = text.toLowerCase();
        
        // The branch order decides ownership: a line with the local player's name plus "'s "
        // counts as the player's even if it also says "opposing". The name match is
        // case-sensitive.
        if (text.contains(localPlayerName + "'s ")) {
            String pokemonName = extractPokemonName(text);
            if (pokemonName != null) {
                localPlayerPokemon.add(pokemonName.toLowerCase());
                opponentPokemon.remove(pokemonName.toLowerCase());
                CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Tracked local player Pokemon: {}", pokemonName);
            }
        } else if (lower.startsWith("go! ") || lower.contains("go! ")) {
            // The index plus 4 skips "go! ". The name runs to the first '!', and endIdx > 0
            // rejects an empty name.
            int goIdx = lower.indexOf("go! ");
            if (goIdx >= 0) {
                String afterGo = text.substring(goIdx + 4);
                int endIdx = afterGo.indexOf('!');
                if (endIdx > 0) {
                    String pokemonName = afterGo.substring(0, endIdx).trim();
                    localPlayerPokemon.add(pokemonName.toLowerCase());
                    opponentPokemon.remove(pokemonName.toLowerCase());
                    CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Tracked local player Pokemon (Go!): {}", pokemonName);
                }
            }
        } else if (lower.contains("opposing ") || lower.contains("the foe's ")) {
            String pokemonName = extractPokemonName(text);
            // A Pokemon already known as the player's is never moved to the opponent set by text.
            if (pokemonName != null && !localPlayerPokemon.contains(pokemonName.toLowerCase())) {
                opponentPokemon.add(pokemonName.toLowerCase());
                BattleMessageColorizer.registerOpponentPokemon(pokemonName);
                CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Tracked opponent Pokemon: {}", pokemonName);
            }
        } else if (pendingSendOutTrainer != null && lower.startsWith("out ")) {
            String afterOut = text.substring(4);
            int endIdx = afterOut.indexOf('!');
            if (endIdx > 0) {
                String pokemonName = afterOut.substring(0, endIdx).trim();
                // A name in parentheses wins: "out Sparky (Pikachu)!" records "Pikachu".
                if (pokemonName.contains("(") && pokemonName.contains(")")) {
                    int parenStart = pokemonName.indexOf('(');
                    int parenEnd = pokemonName.indexOf(')');
                    if (parenEnd > parenStart) {
                        pokemonName = pokemonName.substring(parenStart + 1, parenEnd).trim();
                    }
                }
                if (!pokemonName.isEmpty() && !localPlayerPokemon.contains(pokemonName.toLowerCase())) {
                    opponentPokemon.add(pokemonName.toLowerCase());
                    BattleMessageColorizer.registerOpponentPokemon(pokemonName);
                    CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Tracked opponent Pokemon (sent out by '{}') [from continuation]: {}", pendingSendOutTrainer, pokemonName);
                }
            }
            pendingSendOutTrainer = null;
        } else if (lower.contains(" sent out ") || lower.endsWith(" sent")) {
            if (lower.contains(" sent out ")) {
                // Pattern: "Trainer sent out Pokemon!"
                int sentOutIdx = lower.indexOf(" sent out ");
                if (sentOutIdx > 0) {
                    String possibleOpponent = text.substring(0, sentOutIdx).trim();
                    if (!possibleOpponent.equals(localPlayerName)) {
                        String afterSentOut = text.substring(sentOutIdx + 10);
                        int endIdx = afterSentOut.indexOf('!');
                        if (endIdx > 0) {
                            String pokemonName = afterSentOut.substring(0, endIdx).trim();
                            if (pokemonName.contains("(") && pokemonName.contains(")")) {
                                int parenStart = pokemonName.indexOf('(');
                                int parenEnd = pokemonName.indexOf(')');
                                if (parenEnd > parenStart) {
                                    pokemonName = pokemonName.substring(parenStart + 1, parenEnd).trim();
                                }
                            }
                            if (!pokemonName.isEmpty() && !localPlayerPokemon.contains(pokemonName.toLowerCase())) {
                                opponentPokemon.add(pokemonName.toLowerCase());
                                BattleMessageColorizer.registerOpponentPokemon(pokemonName);
                                CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Tracked opponent Pokemon (sent out by '{}'): {}", possibleOpponent, pokemonName);
                            }
                        }
                    }
                }
            } else if (lower.endsWith(" sent")) {
                // Pattern: "Trainer sent", with "out X!" on the next line
                int sentIdx = lower.lastIndexOf(" sent");
                if (sentIdx > 0) {
                    String possibleOpponent = text.substring(0, sentIdx).trim();
                    if (!possibleOpponent.equals(localPlayerName)) {
                        pendingSendOutTrainer = possibleOpponent;
                        CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Pending send-out for trainer: {}", possibleOpponent);
                    }
                }
            }
        } else if (text.contains("'s ")) {
            // Pattern: "OtherPlayer's Pokemon ..."
            int apostropheIdx = text.indexOf("'s ");
            if (apostropheIdx > 0) {
                String possiblePlayer = text.substring(0, apostropheIdx);
                if (!possiblePlayer.equals(localPlayerName)) {
                    // Extract Pokemon name using standard extraction
                    String pokemonName = extractPokemonName(text);
                    if (pokemonName != null && !localPlayerPokemon.contains(pokemonName.toLowerCase())) {
                        opponentPokemon.add(pokemonName.toLowerCase());
                        BattleMessageColorizer.registerOpponentPokemon(pokemonName);
                        CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Tracked opponent Pokemon (other player): {}", pokemonName);
                    }
                }
            }
        }
    }
    
    /**
     * Determine which side a Pokemon belongs to based on tracking
     * 
     * Classification logic:
     * - Pokemon in localPlayerPokemon set -> Player
     * - Pokemon in opponentPokemon set -> Opponent
     * - "opposing"/"the foe's"/"enemy" in message -> Opponent
     * - Local player's name with "'s " in message -> Player
     * - Otherwise -> default to Player
     */

    private static String determineSide(String pokemonName, String messageText) {
        // The tracked sets take precedence over text clues. The local set is checked first, so a
        // name in both sets resolves to player. messageText must be non-null once the sets miss.
        String result = null;
        String reason = "unknown";

        if (pokemonName != null) {
            String lowerName = pokemonName.toLowerCase();
            
            if (localPlayerPokemon.contains(lowerName)) {
                result = "player";
                reason = "tracked in localPlayerPokemon";
                CobblemonBattleInfoClient.debug("[SIDE_DETECT] {} -> {} ({})", pokemonName, result, reason);
                return result;
            }
            
            if (opponentPokemon.contains(lowerName)) {
                result = "opponent";
                reason = "tracked in opponentPokemon";
                CobblemonBattleInfoClient.debug("[SIDE_DETECT] {} -> {} ({})", pokemonName, result, reason);
                return result;
            }
        }

        String lower = messageText.toLowerCase();
        // "enemy " is matched anywhere in the line, not only as an owner prefix.
        if (lower.contains("opposing ") || lower.contains("the foe's ") || lower.contains("enemy ")) {
            result = "opponent";
            reason = "text contains 'opposing'/'foe'/'enemy'";
            CobblemonBattleInfoClient.debug("[SIDE_DETECT] {} -> {} ({}) [text: {}]", pokemonName, result, reason, messageText);
            return result;
        }
        
        if (localPlayerName != null && messageText.contains(localPlayerName + "'s ")) {
            result = "player";
            reason = "text contains localPlayerName '" + localPlayerName + "'s'";
            CobblemonBattleInfoClient.debug("[SIDE_DETECT] {} -> {} ({}) [text: {}]", pokemonName, result, reason, messageText);
            return result;
        }

        // Ambiguous: no "opposing" detected, assume it's player's own Pokemon
        result = "player";
        reason = "DEFAULT FALLBACK";
        LOGGER.warn("[SIDE_DETECT] {} -> {} ({}) [text: {}] [localPlayerPokemon: {}, opponentPokemon: {}]", 
            pokemonName, result, reason, messageText, localPlayerPokemon, opponentPokemon);
        return result;
    }

    /**
     * Determine which side is USING an ability/action based on message analysis
     * 
     * Without a known local player name, uses determineSide().
     * Otherwise:
     * - local player's name (with or without surrounding underscores) plus "'s " -> player
     * - anything else -> opponent
     */
    private static String determineUserSideFromMessage(String text) {
        // Without a known local name, the side comes from the tracked sets and text clues instead.
        if (localPlayerName == null) {
            return determineSide(extractPokemonName(text), text);
        }
        
        if (text.contains(localPlayerName + "'s ")) {
            return "player";
        }
        
        // Strip leading/trailing underscores
        String cleanLocal = localPlayerName.replaceAll("^_+", "").replaceAll("_+$", "");
        if (!cleanLocal.equals(localPlayerName) && text.contains(cleanLocal + "'s ")) {
            return "player";
        }

        // Whatever owner word sits before "'s ", the result past the player checks is always
        // "opponent".
        int apostropheIdx = text.indexOf("'s ");
        if (apostropheIdx > 0) {
            String possibleOwner = text.substring(0, apostropheIdx);
            int lastSpace = possibleOwner.lastIndexOf(' ');
            if (lastSpace >= 0) {
                possibleOwner = possibleOwner.substring(lastSpace + 1);
            }
            if (!possibleOwner.equals(localPlayerName) && !possibleOwner.equals(cleanLocal)) {
                return "opponent";
            }
        }

        return "opponent";
    }
    
    /**
     * Determine which team a move or ability affects based on the message
     * 
     * - "your team" / "your side" -> player
     * - "opposing team" / "foe's side" / "the opposing" -> opponent
     * - messages with "used " -> opposite of the user's side
     * - otherwise -> the side of the Pokemon named in the message
     */
    private static String determineTargetSide(String text) {
        // "your team"/"your side" is tested before the opposing phrases, so a line containing both
        // resolves to player.
        String lower = text.toLowerCase();
        
        if (lower.contains("your team") || lower.contains("your side")) {
            return "player";
        }
        if (lower.contains("opposing team") || lower.contains("foe's side") || lower.contains("the opposing")) {
            return "opponent";
        }
        
        String pokemonName = extractPokemonName(text);
        String userSide = determineSide(pokemonName, text);
        
        // A "used " line is assumed to target the side opposite its user.
        if (lower.contains("used ")) {
            return userSide.equals("player") ? "opponent" : "player";
        }
        
        return determineSide(pokemonName, text);
    }
    
    /**
     * Extract plain text from a FormattedCharSequence-like object using reflection to call accept()
     * without compile-time binding to FormattedCharSequence methods
     */
    private static String extractTextFromFormattedCharSequence(Object formattedCharSeq) {
        // Reads a formatted sequence by calling its one-argument accept through reflection. Only
        // interfaces the class implements directly are searched; if none has such a method, or any
        // call fails, the result is null. A sequence with no characters gives "".
        try {
 
            StringBuilder sb = new StringBuilder();
            
            // Get accept() method from the object's interfaces via reflection
            Class<?> clazz = formattedCharSeq.getClass();
            Method acceptMethod = null;
            Class<?> sinkType = null;
            
            // Find the accept method
            for (Class<?> iface : clazz.getInterfaces()) {
                for (Method m : iface.getMethods()) {
                    if (m.getName().equals("accept") && m.getParameterCount() == 1) {
                        acceptMethod = m;
                        sinkType = m.getParameterTypes()[0];
                        break;
                    }
                }
                if (acceptMethod != null) break;
            }
            
            if (acceptMethod == null || sinkType == null) {
                return null;
            }
            
            // Create a proxy for the sink interface
            Object sinkProxy = Proxy.newProxyInstance(
                sinkType.getClassLoader(),
                new Class<?>[]{sinkType},
                (proxy, method, args) -> {
                    if (method.getName().equals("accept")) {
                        // accept(int pos, Style style, int codePoint) - codePoint is 3rd argument
                        if (args != null && args.length >= 3) {
                            // Only the code point is kept; the position and style arguments are
                            // ignored, so formatting is dropped.
                            int codePoint = ((Number) args[2]).intValue();
                            sb.appendCodePoint(codePoint);
                        }
                        // True is returned for every character, so the sink never asks iteration
                        // to stop. Any other method called on the proxy returns null.
                        return true;
                    }
                    return null;
                }
            );
            
            // Call accept(sink)
            acceptMethod.invoke(formattedCharSeq, sinkProxy);
            return sb.toString();
        } catch (Exception e) {
            return null;
        }
    }
    
    /**
     * Decrement screen turns for a side when a turn ends
     */
    private static void decrementScreenTurns(String side) {
        // A side with no screens is a no-op. Counts stop at 0 and entries at 0 stay in the map,
        // because detectLightClayAndExtendScreens looks for screens still present at 0.
        Map<String, Integer> sideScreens = screens.get(side);
        if (sideScreens == null) return;
        
        List<String> toExtend = new ArrayList<>();
        for (Map.Entry<String, Integer> entry : sideScreens.entrySet()) {
            int currentTurns = entry.getValue();
            if (currentTurns > 0) {
                int newTurns = currentTurns - 1;
                entry.setValue(newTurns);
                
                // Collect screens that reached 0 while Light Clay is not yet detected
                if (newTurns == 0 && !hasLightClay) {
                    toExtend.add(entry.getKey());
                }
            }
        }
        
        // Remove screens with negative turn counts
        sideScreens.entrySet().removeIf(e -> e.getValue() < 0);
    }
    
    /**
     * Detect Light Clay and extend screens
     * The first screen found at 0 turns marks Light Clay and gets 3 more turns
     */
    private static void detectLightClayAndExtendScreens() {
        // hasLightClay is one flag for both sides, so only the first screen found at 0 is
        // extended. After that, no screen on either side is extended again. Example: Reflect
        // counted down from 5 to 0 but still up becomes 3.
        for (String side : new String[]{"player", "opponent"}) {
            Map<String, Integer> sideScreens = screens.get(side);
            if (sideScreens == null) continue;
            
            for (Map.Entry<String, Integer> entry : sideScreens.entrySet()) {
                if (entry.getValue() == 0 && !hasLightClay) {
                    hasLightClay = true;
                    entry.setValue(3); // Extend by 3 more turns
                    CobblemonBattleInfoClient.debug(
                    "[BattleMessageSubscriber] Screen continued past 5 turns - Light Clay detected! " +
                    "Adding 3 more turns for {}", entry.getKey());
                }
            }
        }
    }
    
    /**
     * Decrement Tailwind turns for a side
     */
    private static void decrementTailwindTurns(String side) {
        // A count of 1 or less removes the entry instead of storing 0, so the map holds only
        // positive counts.
        if (tailwind.containsKey(side)) {
            int current = tailwind.get(side);
            if (current > 1) {
                tailwind.put(side, current - 1);
            } else {
                tailwind.remove(side);
            }
        }
    }
    
    /**
     * Get Water Sport remaining turns
     */
    public static int getWaterSportTurns() {
        return waterSportTurns;
    }
    
    /**
     * Decrement Water Sport by one turn
     */
    private static void decrementWaterSportTurns() {
        // Stops at 0, which means inactive.
        if (waterSportTurns > 0) {
            waterSportTurns--;
        }
    }
    
    /**
     * Get Mud Sport remaining turns
     */
    public static int getMudSportTurns() {
        return mudSportTurns;
    }
    
    /**
     * Decrement Mud Sport by one turn
     */
    private static void decrementMudSportTurns() {
        // Stops at 0, which means inactive.
        if (mudSportTurns > 0) {
            mudSportTurns--;
        }
    }
    
    /**
     * Get Magnet Rise remaining turns for a Pokemon
     * @param pokemonName The name of the Pokemon (will be lowercased)
     * @return Number of turns remaining (0 if not active)
     */
    public static int getMagnetRiseTurns(String pokemonName) {
        if (pokemonName == null) return 0;
        // Uses only the plain lowercased key; sided entries are not seen here.
        return magnetRise.getOrDefault(pokemonName.toLowerCase(), 0);
    }
    
    /**
     * Get Magnet Rise turns using a sided key, falling back to the unsided key
     * @param side The side ("player" or "opponent"), or null for unsided lookup
     * @param pokemonName The name of the Pokemon
     * @return Number of turns remaining (0 if not active)
     */
    public static int getMagnetRiseTurns(String side, String pokemonName) {
        if (pokemonName == null) return 0;
        
        // Try sided key first
        if (side != null && !side.isEmpty()) {
            String sidedKey = makeSidedKey(side, pokemonName);
            int turns = magnetRise.getOrDefault(sidedKey, 0);
            if (turns > 0) return turns;
        }
        
        // Fall back to unsided key
        return magnetRise.getOrDefault(pokemonName.toLowerCase(), 0);
    }

}
