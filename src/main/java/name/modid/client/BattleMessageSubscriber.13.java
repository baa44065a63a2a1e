package name.modid.client;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import name.modid.CobblemonBattleInfoClient;

/**
 * All tracked battle state is static, so one instance of it exists for the whole client. The maps
 * are concurrent, and the scalar fields are plain statics.
 */
public class BattleMessageSubscriber {

    private static String currentWeather = "";
    private static String currentTerrain = "";

    private static int weatherTurns = 0;
    private static int terrainTurns = 0;

    // pokemon -> stat -> stage
    private static final Map<String, Map<String,Integer>> statStages
            = new ConcurrentHashMap<>();

    // side -> screen type -> turns remaining
    private static final Map<String, Map<String,Integer>> screens
            = new ConcurrentHashMap<>();

    // side -> hazard type -> stacks
    private static final Map<String, Map<String,Integer>> hazards
            = new ConcurrentHashMap<>();

    private static int trickRoomTurns = 0;

    // side -> turns remaining
    private static final Map<String, Integer> tailwind
            = new ConcurrentHashMap<>();

    private static int wonderRoomTurns = 0;
    
    private static int magicRoomTurns = 0;
    
    // pokemon name -> turns remaining
    private static final Map<String, Integer> embargo
            = new ConcurrentHashMap<>();
    
    // pokemon name -> turns remaining
    private static final Map<String, Integer> healBlock
            = new ConcurrentHashMap<>();
    
    private static boolean hasLightClay = false;
    
    private static boolean hasWeatherRock = false;
    
    private static int lastTurnNumber = 0;
    
    // Track opponent Pokemon from the start of battle
    private static final Set<String> opponentPokemon = ConcurrentHashMap.newKeySet();
    
    /**
     * Returns null when the action is missing or starts the text. Otherwise returns the trimmed
     * text before the action, with any leading "The opposing " or "Wild " prefix and any owner's
     * possessive removed.
     */
    private static String extractPokemonNameFromMessage(String text, String action) {
        // Message format: "Pokemon Action!" or "The opposing Pokemon Action!" or "Wild Pokemon Action!"
        
        String lower = text.toLowerCase();
        // The action is searched in the lowercased text, so callers must pass it in lowercase or
        // it will never match. The index found is then used to cut the original-case text.
        int actionIdx = lower.indexOf(action);
        
        // An index of 0 is rejected as well as -1, because nothing comes before the action and
        // there is no name to take.
        if (actionIdx <= 0) {
            CobblemonBattleInfoClient.debug("[extractPokemonNameFromMessage] Action '{}' not found in text: '{}'", action, text);
            return null;
        }
        
        // Get the text before the action
        String beforeAction = text.substring(0, actionIdx).trim();
        CobblemonBattleInfoClient.debug("[extractPokemonNameFromMessage] Before action: '{}'", beforeAction);
        
        // Remove known prefixes
        if (beforeAction.startsWith("The opposing ")) {
            beforeAction = beforeAction.substring("The opposing ".length());
        } else if (beforeAction.startsWith("Wild ")) {
            beforeAction = beforeAction.substring("Wild ".length());
        }
        
        // Remove possessive forms like "Ash's "
        if (beforeAction.contains("'s ")) {
            // The last "'s " is used, and the 3 skips its length. "Ash's Pikachu" gives "Pikachu".
            int lastApostrophe = beforeAction.lastIndexOf("'s ");
            beforeAction = beforeAction.substring(lastApostrophe + 3);
        }
        
        String result = beforeAction.trim();
        CobblemonBattleInfoClient.debug("[extractPokemonNameFromMessage] Extracted name: '{}'", result);
        return result;
    }

    
    /**
     * Checks every Pokemon of every actor on the detected player side. Stops at the first weather
     * rock found, and logs failures instead of throwing.
     */
    private static void checkPlayerWeatherRock(Object battle) {
        // Check if any Pokemon on the player's team is holding a weather rock
        try {
            // Get battle sides
            Method getSide1 = battle.getClass().getMethod("getSide1");
            Method getSide2 = battle.getClass().getMethod("getSide2");
            Object side1 = getSide1.invoke(battle);
            Object side2 = getSide2.invoke(battle);
            
            // Try to determine which side is the player's side
            // Check the first unanswered request to see which side has the active Pokemon
            Method getRequest = battle.getClass().getMethod("getFirstUnansweredRequest");
            Object request = getRequest.invoke(battle);
            
            // Side1 stays the player's side when there is no unanswered request or any reflective
            // step below fails.
            Object playerSide = side1; // Default to side1
            
            if (request != null) {
                // Try to determine which side the request belongs to
                try {
                    Method getActivePokemon = request.getClass().getMethod("getActivePokemon");
                    Object activePokemon = getActivePokemon.invoke(request);
                    
                    if (activePokemon != null) {
                        Method getActor = activePokemon.getClass().getMethod("getActor");
                        Object requestActor = getActor.invoke(activePokemon);
                        
                        // Check if this actor is in side1 or side2
                        Method getActors = side1.getClass().getMethod("getActors");
                        Object actors1 = getActors.invoke(side1);
                        
                        if (actors1 instanceof Iterable<?>) {
                            boolean found = false;
                            for (Object actor : (Iterable<?>) actors1) {
                                // Actors are compared by identity, not equals(). The request's
                                // actor must be the same object the side returns.
                                if (actor == requestActor) {
                                    found = true;
                                    break;
                                }
                            }
                            // If the request's actor is not among side1's actors, side2 is taken
                            // as the player's side without checking it.
                            playerSide = found ? side1 : side2;
                        }
                    }
                } catch (Exception e) {
                    // If we can't determine, default to side1
                }
            }
            
            // Check all Pokemon on player's side
            Method getActors = playerSide.getClass().getMethod("getActors");
            Object actors = getActors.invoke(playerSide);
            
            if (actors instanceof Iterable<?>) {
                // A failure on one actor is logged and the loop moves on to the next actor. An
                // early return happens only when a rock is found.
                for (Object actor : (Iterable<?>) actors) {
                    try {
                        Method getPokemon = actor.getClass().getMethod("getPokemon");
                        Object pokemonList = getPokemon.invoke(actor);
                        
                        if (pokemonList instanceof Iterable<?>) {
                            for (Object pokemon : (Iterable<?>) pokemonList) {
                                if (checkPokemonHeldItemForRock(pokemon)) {
                                    // This only ever sets the flag to true. Clearing it between
                                    // battles is left to setHasWeatherRock.
                                    hasWeatherRock = true;
                                    CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Weather rock detected on player's team! Weather will last 8 turns.");
                                    return;
                                }
                            }
                        }
                    } catch (Exception e) {
                        CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Error checking actor Pokemon: {}", e.getMessage());
                    }
                }
            }
            
            CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] No weather rock found on player's team.");
        } catch (Exception e) {
            CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Error checking for weather rock: {}", e.getMessage());
        }
    }
    
    /**
     * Returns true on the first held item that is a weather rock. Any unexpected error gives
     * false.
     */
    private static boolean checkPokemonHeldItemForRock(Object pokemon) {
        try {
            // Try to get held item using various method names
            String[] possibleMethods = {"getHeldItem", "heldItem", "getItem", "item"};
            
            // Names are tried in order. A non-null item that is not a rock does not stop the
            // search, so later names are still checked.
            for (String methodName : possibleMethods) {
                try {
                    Method method = pokemon.getClass().getMethod(methodName);
                    Object heldItem = method.invoke(pokemon);
                    
                    if (heldItem != null) {
                        // Check if this is one of the weather rocks
                        if (isWeatherRock(heldItem)) {
                            return true;
                        }
                    }
                } catch (NoSuchMethodException e) {
                    // Try next method
                }
            }
            
            // Also try fields
            String[] possibleFields = {"heldItem", "item", "heldItemStack"};
            for (String fieldName : possibleFields) {
                try {
                    // getDeclaredField sees only fields declared on the runtime class itself, not
                    // inherited ones. getMethod above sees only public methods, including
                    // inherited ones.
                    Field field = pokemon.getClass().getDeclaredField(fieldName);
                    // If access is refused here, the runtime exception is not a
                    // NoSuchFieldException, so it ends the whole check through the outer catch.
                    field.setAccessible(true);
                    Object heldItem = field.get(pokemon);
                    
                    if (heldItem != null) {
                        if (isWeatherRock(heldItem)) {
                            return true;
                        }
                    }
                } catch (NoSuchFieldException e) {
                    // Try next field
                }
            }
            
            // Try to get effected Pokemon if exists
            try {
                Method getEffected = pokemon.getClass().getMethod("getEffectedPokemon");
                Object effectedPokemon = getEffected.invoke(pokemon);
                
                if (effectedPokemon != null) {
                    // Check the effected Pokemon's held item
                    for (String methodName : new String[]{"getHeldItem", "heldItem"}) {
                        try {
                            Method method = effectedPokemon.getClass().getMethod(methodName);
                            Object heldItem = method.invoke(effectedPokemon);
                            
                            if (heldItem != null && isWeatherRock(heldItem)) {
                                return true;
                            }
                        } catch (NoSuchMethodException e) {
                            // Try next method
                        }
                    }
                }
            } catch (NoSuchMethodException e) {
                // No effected pokemon method
            }
            
        } catch (Exception e) {
            CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Error checking held item: {}", e.getMessage());
        }
        
        return false;
    }
    
    /**
     * Decides by id text alone. Any failure gives false.
     */
    private static boolean isWeatherRock(Object item) {
        try {
            String itemString = item.toString().toLowerCase();
            
            // Check for weather rock identifiers
            // These could be in various formats depending on the item system
            boolean isRock = itemString.contains("heat_rock") || 
                           itemString.contains("heatrock") ||
                           itemString.contains("damp_rock") || 
                           itemString.contains("damprock") ||
                           itemString.contains("icy_rock") || 
                           itemString.contains("icyrock") ||
                           itemString.contains("smooth_rock") || 
                           itemString.contains("smoothrock");
            
            if (isRock) {
                CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Found weather rock: {}", itemString);
                return true;
            }
            
            // Also try to get ID/name if it's a different type
            String[] possibleMethods = {"getId", "getRegistryName", "getName", "name"};
            for (String methodName : possibleMethods) {
                try {
                    Method method = item.getClass().getMethod(methodName);
                    Object result = method.invoke(item);
                    
                    if (result != null) {
                        String resultStr = result.toString().toLowerCase();
                        // This pass over the id or name accepts only the underscored spellings,
                        // unlike the toString check above.
                        if (resultStr.contains("heat_rock") || 
                            resultStr.contains("damp_rock") ||
                            resultStr.contains("icy_rock") || 
                            resultStr.contains("smooth_rock")) {
                            CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Found weather rock via getId: {}", resultStr);
                            return true;
                        }
                    }
                } catch (NoSuchMethodException e) {
                    // Try next method
                }
            }
            
        } catch (Exception e) {
            CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Error checking if item is weather rock: {}", e.getMessage());
        }
        
        return false;
    }
    
    public static void setHasWeatherRock(boolean hasRock) {
        hasWeatherRock = hasRock;
    }
    
    /**
     * This uses the same side detection and held-item search as the weather rock check, and the
     * same rules apply. It only ever sets hasLightClay to true.
     */
    private static void checkPlayerLightClay(Object battle) {
        // Check if any Pokemon on the player's team is holding Light Clay
        try {
            // Get battle sides
            Method getSide1 = battle.getClass().getMethod("getSide1");
            Method getSide2 = battle.getClass().getMethod("getSide2");
            Object side1 = getSide1.invoke(battle);
            Object side2 = getSide2.invoke(battle);
            
            // Try to determine which side is the player's side
            // Check the first unanswered request to see which side has the active Pokemon
            Method getRequest = battle.getClass().getMethod("getFirstUnansweredRequest");
            Object request = getRequest.invoke(battle);
            
            Object playerSide = side1; // Default to side1
            
            if (request != null) {
                // Try to determine which side the request belongs to
                try {
                    Method getActivePokemon = request.getClass().getMethod("getActivePokemon");
                    Object activePokemon = getActivePokemon.invoke(request);
                    
                    if (activePokemon != null) {
                        Method getActor = activePokemon.getClass().getMethod("getActor");
                        Object requestActor = getActor.invoke(activePokemon);
                        
                        // Check if this actor is in side1 or side2
                        Method getActors = side1.getClass().getMethod("getActors");
                        Object actors1 = getActors.invoke(side1);
                        
                        if (actors1 instanceof Iterable<?>) {
                            boolean found = false;
                            for (Object actor : (Iterable<?>) actors1) {
                                if (actor == requestActor) {
                                    found = true;
                                    break;
                                }
                            }
                            playerSide = found ? side1 : side2;
                        }
                    }
                } catch (Exception e) {
                    // If we can't determine, default to side1
                }
            }
            
            // Check all Pokemon on player's side
            Method getActors = playerSide.getClass().getMethod("getActors");
            Object actors = getActors.invoke(playerSide);
            
            if (actors instanceof Iterable<?>) {
                for (Object actor : (Iterable<?>) actors) {
                    try {
                        Method getPokemon = actor.getClass().getMethod("getPokemon");
                        Object pokemonList = getPokemon.invoke(actor);
                        
                        if (pokemonList instanceof Iterable<?>) {
                            for (Object pokemon : (Iterable<?>) pokemonList) {
                                if (checkPokemonHeldItemForLightClay(pokemon)) {
                                    hasLightClay = true;
                                    CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Light Clay detected on player's team! Screens will last 8 turns.");
                                    return;
                                }
                            }
                        }
                    } catch (Exception e) {
                        CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Error checking actor Pokemon for Light Clay: {}", e.getMessage());
                    }
                }
            }
            
            CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] No Light Clay found on player's team.");
        } catch (Exception e) {
            CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Error checking for Light Clay: {}", e.getMessage());
        }
    }
    
    private static boolean checkPokemonHeldItemForLightClay(Object pokemon) {
        try {
            // Try to get held item using various method names
            String[] possibleMethods = {"getHeldItem", "heldItem", "getItem", "item"};
            
            for (String methodName : possibleMethods) {
                try {
                    Method method = pokemon.getClass().getMethod(methodName);
                    Object heldItem = method.invoke(pokemon);
                    
                    if (heldItem != null) {
                        // Check if this is Light Clay
                        if (isLightClay(heldItem)) {
                            return true;
                        }
                    }
                } catch (NoSuchMethodException e) {
                    // Try next method
                }
            }
            
            // Also try fields
            String[] possibleFields = {"heldItem", "item", "heldItemStack"};
            for (String fieldName : possibleFields) {
                try {
                    Field field = pokemon.getClass().getDeclaredField(fieldName);
                    field.setAccessible(true);
                    Object heldItem = field.get(pokemon);
                    
                    if (heldItem != null) {
                        if (isLightClay(heldItem)) {
                            return true;
                        }
                    }
                } catch (NoSuchFieldException e) {
                    // Try next field
                }
            }
            
            // Try to get effected Pokemon if exists
            try {
                Method getEffected = pokemon.getClass().getMethod("getEffectedPokemon");
                Object effectedPokemon = getEffected.invoke(pokemon);
                
                if (effectedPokemon != null) {
                    // Check the effected Pokemon's held item
                    for (String methodName : new String[]{"getHeldItem", "heldItem"}) {
                        try {
                            Method method = effectedPokemon.getClass().getMethod(methodName);
                            Object heldItem = method.invoke(effectedPokemon);
                            
                            if (heldItem != null && isLightClay(heldItem)) {
                                return true;
                            }
                        } catch (NoSuchMethodException e) {
                            // Try next method
                        }
                    }
                }
            } catch (NoSuchMethodException e) {
                // No effected pokemon method
            }
            
        } catch (Exception e) {
            CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Error checking held item for Light Clay: {}", e.getMessage());
        }
        
        return false;
    }
    
    private static boolean isLightClay(Object item) {
        try {
            String itemString = item.toString().toLowerCase();
            
            // Check for Light Clay identifier
            if (itemString.contains("light_clay") || itemString.contains("lightclay")) {
                CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Found Light Clay: {}", itemString);
                return true;
            }
            
            // Also try to get ID/name if it's a different type
            String[] possibleMethods = {"getId", "getRegistryName", "getName", "name"};
            for (String methodName : possibleMethods) {
                try {
                    Method method = item.getClass().getMethod(methodName);
                    Object result = method.invoke(item);
                    
                    if (result != null) {
                        String resultStr = result.toString().toLowerCase();
                        if (resultStr.contains("light_clay") || resultStr.contains("lightclay")) {
                            CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Found Light Clay via getId: {}", resultStr);
                            return true;
                        }
                    }
                } catch (NoSuchMethodException e) {
                    // Try next method
                }
            }
            
        } catch (Exception e) {
            CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Error checking if item is Light Clay: {}", e.getMessage());
        }
        
        return false;
    }
    
    public static void setHasLightClay(boolean hasClay) {
        hasLightClay = hasClay;
    }
    
    /**
     * Adds the lowercased species names of the opponent's active Pokemon to opponentPokemon and
     * passes each name to the colorizer. Null or empty names are skipped.
     */
    private static void extractOpponentPokemonFromBattle(Object battle) {
        // Extract opponent Pokemon names from the battle at start
        try {
            // Get battle sides
            Method getSide1 = battle.getClass().getMethod("getSide1");
            Method getSide2 = battle.getClass().getMethod("getSide2");
            Object side1 = getSide1.invoke(battle);
            Object side2 = getSide2.invoke(battle);
            
            // Determine which side is player's
            Method getRequest = battle.getClass().getMethod("getFirstUnansweredRequest");
            Object request = getRequest.invoke(battle);
            
            // Side1 is the default player side and side2 the default opponent, kept when there is
            // no request or detection fails.
            Object playerSide = side1;
            Object opponentSide = side2;
            
            if (request != null) {
                try {
                    Method getActivePokemon = request.getClass().getMethod("getActivePokemon");
                    Object activePokemon = getActivePokemon.invoke(request);
                    
                    if (activePokemon != null) {
                        Method getActor = activePokemon.getClass().getMethod("getActor");
                        Object requestActor = getActor.invoke(activePokemon);
                        
                        // Check if this actor is in side1 or side2
                        Method getActors = side1.getClass().getMethod("getActors");
                        Object actors1 = getActors.invoke(side1);
                        
                        if (actors1 instanceof Iterable<?>) {
                            boolean foundOnSide1 = false;
                            for (Object actor : (Iterable<?>) actors1) {
                                if (actor == requestActor) {
                                    foundOnSide1 = true;
                                    break;
                                }
                            }
                            // The same identity check is used as in the held-item searches. Not
                            // being found on side1 makes side2 the player's side.
                            if (foundOnSide1) {
                                playerSide = side1;
                                opponentSide = side2;
                            } else {
                                playerSide = side2;
                                opponentSide = side1;
                            }
                        }
                    }
                } catch (Exception e) {
                    // Default to side1 as player, side2 as opponent
                }
            }
            
            // Extract opponent Pokemon
            Method getActors = opponentSide.getClass().getMethod("getActors");
            Object actors = getActors.invoke(opponentSide);
            
            // Only the opponent's currently active Pokemon are read, one per active slot, not the
            // whole team as in the held-item checks.
            if (actors instanceof Iterable<?>) {
                for (Object actor : (Iterable<?>) actors) {
                    try {
                        // Get all active Pokemon for this actor (supports double battles)
                        Method getActivePokemon = actor.getClass().getMethod("getActivePokemon");
                        Object activePokemonList = getActivePokemon.invoke(actor);
                        
                        if (activePokemonList instanceof Iterable<?>) {
                            // Iterate all active Pokemon slots
                            for (Object activePokemon : (Iterable<?>) activePokemonList) {
                                // An exception in any slot, including the cast of the species name
                                // to String, skips the remaining slots of this actor only.
                                Method getBattlePokemon = activePokemon.getClass().getMethod("getBattlePokemon");
                                Object battlePokemon = getBattlePokemon.invoke(activePokemon);
                                
                                if (battlePokemon != null) {
                                    Method getSpecies = battlePokemon.getClass().getMethod("getSpecies");
                                    Object species = getSpecies.invoke(battlePokemon);
                                    
                                    Method getName = species.getClass().getMethod("getName");
                                    String pokemonName = (String) getName.invoke(species);
                                    
                                    if (pokemonName != null && !pokemonName.isEmpty()) {
                                        // The set stores names in lowercase, while the colorizer
                                        // receives the name with its original case.
                                        opponentPokemon.add(pokemonName.toLowerCase());
                                        BattleMessageColorizer.registerOpponentPokemon(pokemonName);
                                        CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Registered opponent Pokemon at battle start: {}", pokemonName);
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Error extracting opponent Pokemon: {}", e.getMessage());
                    }
                }
            }
        } catch (Exception e) {
            CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Error extracting opponent Pokemon from battle: {}", e.getMessage());
        }
    }


    public static String getCurrentWeather() {
        return currentWeather;
    }

    public static String getCurrentTerrain() {
        return currentTerrain;
    }
    
    /**
     * Get the last recorded turn number
     */
    public static int getLastTurnNumber() {
        return lastTurnNumber;
    }

    public static int getWeatherTurns() {
        return weatherTurns;
    }

    public static int getTerrainTurns() {
        return terrainTurns;
    }

    public static int getTrickRoomTurns() {
        return trickRoomTurns;
    }

    public static int getWonderRoomTurns() {
        return wonderRoomTurns;
    }

    public static int getMagicRoomTurns() {
        return magicRoomTurns;
    }
    
    /**
     * A null name gives 0, and so does a name with no entry.
     */
    public static int getEmbargoTurns(String pokemonName) {
        if (pokemonName == null) {
            return 0;
        }
        // The name is lowercased with the default locale, unlike the Locale.ROOT lowercasing used
        // for stat stages.
        int turns = embargo.getOrDefault(pokemonName.toLowerCase(), 0);
        if (turns > 0) {
            CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] getEmbargoTurns('{}') = {}", pokemonName, turns);
        }
        return turns;
    }
    
    /**
     * Get embargo turns for a specific side
     */
    public static int getEmbargoTurns(String side, String pokemonName) {
        if (pokemonName == null) {
            return 0;
        }
        
        // If side is provided, try side-specific lookup first
        if (side != null && !side.isEmpty()) {
            // The sided lookup is only tried for a non-empty side. A null or empty side goes
            // straight to the unsided key.
            String sidedKey = makeSidedKey(side, pokemonName);
            Integer val = embargo.get(sidedKey);
            // A sided entry of zero or less counts as absent, so the unsided entry is used
            // instead.
            if (val != null && val > 0) {
                return val;
            }
        }
        
        // Fallback to non-sided lookup
        return embargo.getOrDefault(pokemonName.toLowerCase(), 0);
    }
    
    /**
     * A null name gives 0. The name is lowercased with the default locale before lookup.
     */
    public static int getHealBlockTurns(String pokemonName) {
        if (pokemonName == null) {
            return 0;
        }
        int turns = healBlock.getOrDefault(pokemonName.toLowerCase(), 0);
        if (turns > 0) {
            CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] getHealBlockTurns('{}') = {}", pokemonName, turns);
        }
        return turns;
    }
    
    /**
     * Get heal block turns for a specific side
     */
    public static int getHealBlockTurns(String side, String pokemonName) {
        if (pokemonName == null) {
            return 0;
        }
        
        // If side is provided, try side-specific lookup first
        if (side != null && !side.isEmpty()) {
            String sidedKey = makeSidedKey(side, pokemonName);
            Integer val = healBlock.get(sidedKey);
            // As with embargo, a sided value of zero or less falls back to the unsided entry.
            if (val != null && val > 0) {
                return val;
            }
        }
        
        // Fallback to non-sided lookup
        return healBlock.getOrDefault(pokemonName.toLowerCase(), 0);
    }

    /**
     * Get stat stages for a Pokemon, preferring the side-specific entry
     */
    public static Map<String,Integer> getStatStagesForPokemon(String side, String pokemonName) {
        if (pokemonName == null) {
            return Collections.emptyMap();
        }
        
        String nameLower = pokemonName.toLowerCase(Locale.ROOT);
        
        // Try side-specific lookup first if side is provided
        if (side != null && !side.isEmpty()) {
            // A side of "Player" and a name of "Pikachu" give the key "player_pikachu". The lookup
            // is exact on that key.
            String sidedKey = side.toLowerCase(Locale.ROOT) + "_" + nameLower;
            Map<String, Integer> result = statStages.get(sidedKey);
            // An empty stored map counts as missing, so the lookup falls through to the unsided
            // keys.
            if (result != null && !result.isEmpty()) {
                CobblemonBattleInfoClient.debug("[STAT_RETRIEVE] Found stats for {} (side: {}, key: {}): {}", pokemonName, side, sidedKey, result);
                // The stored map itself is returned, not a copy, so changes made by the caller
                // alter the tracked state.
                return result;
            }
            CobblemonBattleInfoClient.debug("[STAT_RETRIEVE] No stats found for {} (side: {}, key: {})", pokemonName, side, sidedKey);
        }
        
        // Try exact match
        Map<String, Integer> result = statStages.get(pokemonName);
        if (result != null && !result.isEmpty()) {
            CobblemonBattleInfoClient.debug("[STAT_RETRIEVE] Found stats for {} (exact match): {}", pokemonName, result);
            return result;
        }
        
        // Try case-insensitive match
        for (Map.Entry<String, Map<String, Integer>> entry : statStages.entrySet()) {
            if (entry.getKey().equalsIgnoreCase(pokemonName)) {
                CobblemonBattleInfoClient.debug("[STAT_RETRIEVE] Found stats for {} (case-insensitive match, key: {}): {}", pokemonName, entry.getKey(), entry.getValue());
                return entry.getValue();
            }
        }
        
        CobblemonBattleInfoClient.debug("[STAT_RETRIEVE] No stats found for {} (side: {}). All keys: {}", pokemonName, side, statStages.keySet());
        return Collections.emptyMap();
    }
    
    /**
     * Get stat stage for a specific Pokemon with side
     */
    public static int getStatStage(String side, String pokemonName, String stat) {
        Map<String, Integer> stages = getStatStagesForPokemon(side, pokemonName);
        if (stages.isEmpty()) {
            return 0;
        }
        // The stat is lowercased, so stored stat keys must be lowercase. A null stat throws only
        // when stages were found, because the empty case returns first.
        return stages.getOrDefault(stat.toLowerCase(Locale.ROOT), 0);
    }
    
    /**
     * Without a side, the name is checked under both the "player_" and "opponent_" prefixes, and
     * then as a bare key.
     */
    public static Map<String,Integer> getStatStagesForPokemon(String pokemonName) {
        if (pokemonName == null) {
            return Collections.emptyMap();
        }
        
        String nameLower = pokemonName.toLowerCase(Locale.ROOT);
        
        // Check both player and opponent versions of this Pokemon
        Map<String, Integer> playerResult = statStages.get("player_" + nameLower);
        Map<String, Integer> opponentResult = statStages.get("opponent_" + nameLower);
        
        // Return whichever has stats if only one of them does
        if (playerResult != null && !playerResult.isEmpty() && (opponentResult == null || opponentResult.isEmpty())) {
            return playerResult;
        }
        if (opponentResult != null && !opponentResult.isEmpty() && (playerResult == null || playerResult.isEmpty())) {
            return opponentResult;
        }
        
        // Try exact match
        Map<String, Integer> result = statStages.get(pokemonName);
        if (result != null && !result.isEmpty()) {
            return result;
        }
        
        // Try case-insensitive match
        for (Map.Entry<String, Map<String, Integer>> entry : statStages.entrySet()) {
            if (entry.getKey().equalsIgnoreCase(pokemonName)) {
                return entry.getValue();
            }
        }
        
        // The empty map returned here is immutable, so callers cannot add to it.
        return Collections.emptyMap();
    }

    /**
     * The live backing map is returned, and any writes through it change the tracked state
     * directly.
     */
    public static Map<String,Map<String,Integer>> getAllStatStages() {
        return statStages;
    }




    /**
     * Side keys are matched case-sensitively, and a null side throws because ConcurrentHashMap
     * rejects null keys. A missing side yields an immutable empty map.
     */
    public static Map<String,Integer> getScreensForSide(String side) {
        return screens.getOrDefault(side, Collections.emptyMap());
    }

    public static Map<String,Integer> getHazardsForSide(String side) {
        return hazards.getOrDefault(side, Collections.emptyMap());
    }


    /**
     * Returns 0 for a side with no tailwind entry. A null side throws for the same reason as the
     * screens lookup.
     */
    public static int getTailwindTurns(String side) {
        return tailwind.getOrDefault(side, 0);
    }

}
