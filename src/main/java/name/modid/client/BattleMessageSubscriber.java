package name.modid.client;

import com.cobblemon.mod.common.net.messages.client.battle.BattleTransformPokemonPacket;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import name.modid.CobblemonBattleInfoClient;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.contents.TranslatableContents;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BattleMessageSubscriber {
    private static final Logger LOGGER = LoggerFactory.getLogger("BattleMessageSubscriber");
    // Debug toggles (JVM system properties and environment vars)
    private static final String PROP_DEBUG_KEYS = "battleextras.debugKeys";
    /**
     * Each toggle is read from a system property first and the matching environment variable
     * second.
     */
    private static final String PROP_LEGACY_PARSING = "battleextras.legacyParsing";
    private static final String PROP_KEY_PARSING = "battleextras.keyParsing";
    private static final String ENV_DEBUG_KEYS = "BATTLEEXTRAS_DEBUG_KEYS";
    private static final String PROP_DEBUG_KEYS_FILTER = "battleextras.debugKeysFilter";
    private static final String ENV_DEBUG_KEYS_FILTER = "BATTLEEXTRAS_DEBUG_KEYS_FILTER";
    private static final String ENV_LEGACY_PARSING = "BATTLEEXTRAS_LEGACY_PARSING";
    private static final String ENV_KEY_PARSING = "BATTLEEXTRAS_KEY_PARSING";
    
    // Weather and terrain tracking
    private static String currentWeather = "";
    private static String currentTerrain = "";
    private static int weatherTurns = 0;
    private static int terrainTurns = 0;
    private static int terrainStartTurn = 0;
    private static boolean weatherJustSet = false;
    
    // Stat tracking: pokemon key -> stat -> stage
    private static final Map<String, Map<String, Integer>> statStages = new ConcurrentHashMap<>();
    private static final Map<String, Map<String, Integer>> pendingBatonPassStats = new ConcurrentHashMap<>(); // Stats held for Baton Pass
    
    // Screen tracking: side -> screen -> turns remaining
    private static final Map<String, Map<String, Integer>> screens = new ConcurrentHashMap<>();
    
    // Hazard tracking: side -> hazard -> layers
    private static final Map<String, Map<String, Integer>> hazards = new ConcurrentHashMap<>();
    
    // Per-Pokemon effects (tracked locally)
    private static final Map<String, Boolean> leechSeeded = new ConcurrentHashMap<>();
    private static final Map<String, Boolean> ingrained = new ConcurrentHashMap<>();
    private static final Map<String, Boolean> aquaRing = new ConcurrentHashMap<>();
    private static final Map<String, Boolean> hasSubstitute = new ConcurrentHashMap<>();
    private static final Map<String, Boolean> confused = new ConcurrentHashMap<>();
    private static final Map<String, Boolean> identified = new ConcurrentHashMap<>();
    
    
    // Field effects
    private static int trickRoomTurns = 0;
    
    
    // Side-based effects
    private static final Map<String, Integer> tailwind = new ConcurrentHashMap<>(); // side -> turns remaining
    
    
    // Terastallization tracking
    private static final Map<String, String> terastallized = new ConcurrentHashMap<>(); // sidedKey -> Tera type
    
    // Soak tracking (Water type)
    private static final Map<String, Boolean> soaked = new ConcurrentHashMap<>(); // pokemon -> is water type
    
    // Burn Up tracking (removes Fire type)
    private static final Map<String, Boolean> burnedUp = new ConcurrentHashMap<>(); // pokemon -> burned up Fire
    
    // Double Shock tracking (removes Electric type)
    private static final Map<String, Boolean> doubleShocked = new ConcurrentHashMap<>(); // pokemon -> double shocked Electric
    private static String pendingBurnUpPokemon = null; // Pending Burn Up
    private static String pendingDoubleShockPokemon = null; // Pending Double Shock
    private static final Map<String, String> lastBurnUpDoubleShockSide = new ConcurrentHashMap<>(); // pokemon -> last side that used Burn Up/Double Shock
    private static String pendingSoakPokemon = null;
    private static String pendingSoakTarget = null;
    private static String pendingTeraPokemon = null;
    private static String pendingTeraSide = null;
    
    // Roost tracking for Flying types
    private static final Map<String, Integer> roosted = new ConcurrentHashMap<>(); // sidedKey -> turnsRoosted

    // Magnet Rise tracking
    private static final Map<String, Integer> magnetRise = new ConcurrentHashMap<>(); // sidedKey -> turns remaining
    private static String pendingMagnetRisePokemon = null;

    // Telekinesis tracking
    private static final Map<String, Integer> telekinesis = new ConcurrentHashMap<>(); // sidedKey -> turns remaining
    private static String pendingTelekinesisMessage = null;

    // Heal Block tracking
    private static String pendingHealBlockPokemon = null;

    // Embargo tracking
    private static String pendingEmbargoPokemon = null;

    // Safeguard tracking
    private static String pendingSafeguardSide = null;

    // Lucky Chant tracking
    private static String pendingLuckyChantSide = null;

    // Mist tracking
    private static String pendingMistSide = null;

    // Send Out tracking
    private static String pendingSendOutTrainer = null;

    // Transform Type tracking
    private static String pendingTransformTypePokemon = null;
    private static String pendingTransformTypeName = null;

    // Type change tracking
    private static final String[] ALL_TYPES = {"Normal", "Fire", "Water", "Electric", "Grass", "Ice", "Fighting", "Poison", "Ground", "Flying", "Psychic", "Bug", "Rock", "Ghost", "Dragon", "Dark", "Steel", "Fairy"};
    private static final Map<String, String> transformedTypes = new ConcurrentHashMap<>(); // sideKey -> transform type

    // Added types
    private static final Map<String, String> addedTypes = new ConcurrentHashMap<>(); // sideKey -> added type name
    // Reflect Type copies
    private static final Map<String, List<String>> reflectTypes = new ConcurrentHashMap<>(); // sideKey -> additional types
    private static String pendingAddedType = null; // Type being added (e.g., "Fire")
    private static String pendingReflectTypePokemon = null; // Pokemon copying a type
    private static String pendingReflectTypeTarget = null; // Move target side

    // Smack Down grounding tracking
    private static final Map<String, Boolean> smackDownGrounded = new ConcurrentHashMap<>(); // sideKey -> is smack-down grounded

    // Buffer for combined stat change messages
    private static final StringBuilder statChangeBuffer = new StringBuilder();
    private static long lastStatChangeMessageTime = 0;
    /**
     * Stat-change lines that arrive within 100 ms of each other are meant to be merged into one
     * message.
     */
    private static final long STAT_CHANGE_BUFFER_TIMEOUT_MS = 100; // 100ms window to collect stat changes
    
    // Battle field effects
    private static int gravityTurns = 0;
    private static int wonderRoomTurns = 0;
    private static int magicRoomTurns = 0;
    private static final Map<String, Integer> embargo = new ConcurrentHashMap<>();
    private static final Map<String, Integer> healBlock = new ConcurrentHashMap<>();
    private static boolean hasLightClay = false;
    
    // Pokemon-specific tracking
    private static final Map<String, List<String>> megaEvolved = new ConcurrentHashMap<>();
    // Meloetta form tracking
    private static final Map<String, String> meloettaForm = new ConcurrentHashMap<>();
    private static String pendingMeloettaFormPokemon = null;
    private static final Map<String, String> pokemonAbilities = new ConcurrentHashMap<>();
    private static final Map<String, String> activePrimalPokemon = new ConcurrentHashMap<>(); // "side" -> "ability" for active Primal Pokemon
    private static final Map<String, Map<String, int[]>> pokemonMovePP = new ConcurrentHashMap<>();
    
    /**
     * This is set by checkPlayerWeatherRock when a new battle object is seen.
     */
    private static boolean hasWeatherRock = false; // Checked once at battle start
    private static int weatherStartTurn = 0; // Turn when current weather was set
    private static boolean subscribed = false;
    private static Object lastBattle = null;
    private static int tickCounter = 0;
    private static int lastTurnNumber = 0; // Track turn changes
    private static int currentTurnNumber = 0; // Current turn number

    // Pokemon count tracking
    private static int playerPokemonCount = 0; // Number of Pokemon on player's team
    private static int opponentPokemonCount = 0; // Number of Pokemon on opponent's team

    // Track last known Pokemon to detect send out/switches
    private static String lastPokemonName = null;

    // Track current active Pokemon for faint detection
    private static String currentActivePlayerPokemon = null;
    private static String currentActiveOpponentPokemon = null;
    private static String pendingStatMessage = null;
    
    // Message buffering
    private static long lastMessageTime = 0;
    private static final StringBuilder messageBuffer = new StringBuilder();
    private static long lastBufferMessageTime = 0;
    /**
     * Parts that arrive within this many milliseconds are treated as one message.
     */
    private static final long MESSAGE_BUFFER_TIMEOUT = 100; // 100ms window for multi-part messages
    
    /**
     * Everything outside a-z and 0-9 is dropped after lowercasing, so "Mr. Mime" becomes "mrmime".
     * A null input returns null.
     */
    private static String normalizePokemonName(String pokemonName) {
        if (pokemonName == null) return null;
        return pokemonName.toLowerCase(java.util.Locale.ROOT).replaceAll("[^a-z0-9]", "");
    }

    /**
     * The side falls back to "unknown" when null or empty. ("Player", "Garchomp") gives
     * "player_garchomp", and (null, "Garchomp") gives "unknown_garchomp". A null name returns
     * null, which cannot be used as a key in the ConcurrentHashMap stores, since they reject null
     * keys and values.
     */
    private static String makeSidedKey(String side, String pokemonName) {
        if (pokemonName == null) return null;
        String safeSide = (side == null || side.isEmpty()) ? "unknown" : side.toLowerCase();
        return safeSide + "_" + pokemonName.toLowerCase(java.util.Locale.ROOT);
    }

    /**
     * Determine side (player/opponent) from the full pokemon text (which may include owner name).
     * Uses ownerTextToSide map first, then falls back to owner name check.
     */
    private static String determineSideFromFullText(String pokemonFullText, String pokemonLower) {
        // Lookups run in a fixed order: exact full text, then the bare lowercase name, then the
        // owner prefix, then the team sets. The result is null when nothing matches.
        String side = null;

        // First check ownerTextToSide for any pokemon (player, opponent, or wild)
        if (pokemonFullText != null) {
            // Check the full text first
            side = ownerTextToSide.get(pokemonFullText.toLowerCase(java.util.Locale.ROOT));
        }
        if (side == null && pokemonLower != null) {
            side = ownerTextToSide.get(pokemonLower);
        }

        // Fall back to owner name check for unknown pokemon
        if (side == null && pokemonFullText != null) {
            // The owner check runs only once the local player name is known. Before that, text
            // containing "'s " falls through to the team sets.
            if (pokemonFullText.contains("'s ") && localPlayerName != null) {
                int apostropheIdx = pokemonFullText.indexOf("'s ");
                // An index of 0 means there is no owner text, so no side is decided here.
                if (apostropheIdx > 0) {
                    String ownerName = pokemonFullText.substring(0, apostropheIdx);
                    if (ownerName.equalsIgnoreCase(localPlayerName)) {
                        side = "player";
                    } else {
                        // Not local player = opponent (could be NPC trainer or wild)
                        side = "opponent";
                    }
                }
            } else if (!pokemonFullText.contains("'s ")) {
                // No owner prefix = wild pokemon, default to opponent side
                side = "opponent";
            }
        }

        // Final fallback: check localPlayerPokemon and opponentPokemon sets
        if (side == null && pokemonLower != null) {
            // The team sets are reached only for null text, or for text with "'s " where the owner
            // could not be read. Text without "'s " has already been assigned to the opponent.
            if (localPlayerPokemon.contains(pokemonLower)) {
                side = "player";
            } else if (opponentPokemon.contains(pokemonLower)) {
                side = "opponent";
            }
        }

        return side;
    }

    /**
     * Extract base pokemon name from a sidedKey like "player_garchomp".
     */
    private static String extractNameFromSidedKey(String sidedKey) {
        // This splits at the first underscore. "player_garchomp" gives "garchomp", and text
        // without an underscore is returned unchanged.
        if (sidedKey == null) return null;
        int idx = sidedKey.indexOf('_');
        return idx >= 0 ? sidedKey.substring(idx + 1) : sidedKey;
    }
    
    // Local player tracking
    private static String localPlayerName = null;
    private static final Set<String> localPlayerPokemon = ConcurrentHashMap.newKeySet();
    private static final Set<String> opponentPokemon = ConcurrentHashMap.newKeySet();
    private static final Map<String, String> ownerTextToSide = new ConcurrentHashMap<>(); // lowercase text -> side
    private static final Map<String, String> heldItems = new ConcurrentHashMap<>(); // pokemon -> item name
    
    private static boolean translationKeyParsingEnabled = true;
    private static boolean legacyStringParsingEnabled = false;
    private static boolean translationKeyDebugLogging = false;
    private static String translationKeyDebugFilter = null;
    private static long lastPacketHookDebugMs = 0;
    private static long lastPacketFilteredKeyDebugMs = 0;
    private static String lastFilteredKey = null;

    private static long lastPacketKeyInfoMs = 0;
    private static String lastInfoKey = null;

    static {
        // Defaults come from system properties or env vars if provided.
        translationKeyDebugLogging = readBooleanToggle(PROP_DEBUG_KEYS, ENV_DEBUG_KEYS, translationKeyDebugLogging);
        legacyStringParsingEnabled = readBooleanToggle(PROP_LEGACY_PARSING, ENV_LEGACY_PARSING, legacyStringParsingEnabled);
        translationKeyParsingEnabled = readBooleanToggle(PROP_KEY_PARSING, ENV_KEY_PARSING, translationKeyParsingEnabled);
        translationKeyDebugFilter = readStringToggle(PROP_DEBUG_KEYS_FILTER, ENV_DEBUG_KEYS_FILTER, null);

        if (translationKeyDebugLogging) {
            CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Translation-key debug logging enabled ({} / {}).", PROP_DEBUG_KEYS, ENV_DEBUG_KEYS);
        }
        if (!legacyStringParsingEnabled) {
            CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Legacy English parsing disabled ({} / {}).", PROP_LEGACY_PARSING, ENV_LEGACY_PARSING);
        }
        if (!translationKeyParsingEnabled) {
            LOGGER.warn("[BattleMessageSubscriber] Translation-key parsing disabled ({} / {}).", PROP_KEY_PARSING, ENV_KEY_PARSING);
        }
    }

    /**
     * The precedence and blank handling match readBooleanToggle. A value that is set is returned
     * trimmed.
     */
    private static String readStringToggle(String systemPropertyName, String envVarName, String defaultValue) {
        try {
            String prop = System.getProperty(systemPropertyName);
            if (prop != null && !prop.isBlank()) return prop.trim();
        } catch (Throwable ignored) {}
        try {
            String env = System.getenv(envVarName);
            if (env == null || env.isBlank()) return defaultValue;
            return env.trim();
        } catch (Throwable ignored) {}
        return defaultValue;
    }

    /**
     * A blank filter logs every key. The filter "battle" (any case) matches keys containing
     * "cobblemon.battle". Any other filter is a case-insensitive substring match, so "weather"
     * matches "cobblemon.battle.weather.rain.start".
     */
    private static boolean shouldDebugLogKey(String key) {
        try {
            if (!translationKeyDebugLogging) return false;
            if (key == null) return false;
            if (translationKeyDebugFilter == null || translationKeyDebugFilter.isBlank()) return true;
            String f = translationKeyDebugFilter.toLowerCase(java.util.Locale.ROOT);
            if (f.equals("battle")) return key.toLowerCase(java.util.Locale.ROOT).contains("cobblemon.battle");
            return key.toLowerCase(java.util.Locale.ROOT).contains(f);
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * A system property wins over the environment variable, and a blank value counts as unset.
     * Boolean.parseBoolean treats only "true" in any case as true, so a set value like "yes"
     * yields false, not the default.
     */
    private static boolean readBooleanToggle(String systemPropertyName, String envVarName, boolean defaultValue) {
        // System property takes precedence
        try {
            String prop = System.getProperty(systemPropertyName);
            if (prop != null && !prop.isBlank()) return Boolean.parseBoolean(prop.trim());
        } catch (Throwable ignored) {}

        // Environment variable next
        try {
            String env = System.getenv(envVarName);
            if (env == null || env.isBlank()) return defaultValue;
            return Boolean.parseBoolean(env.trim());
        } catch (Throwable ignored) {}

        return defaultValue;
    }

    /**
     * Entry point for battle translatable messages from the packet hook.
     * Logs the translation key when debug logging is enabled, then processes the message.
     */
    public static void onBattleTranslatableMessage(TranslatableContents tc) {
        try {
            if (!translationKeyParsingEnabled) return;
            if (tc == null) return;
            // Diagnostic: hook-level trace (rate-limited) so we can confirm this path fires.
            if (translationKeyDebugLogging) {
                long now = System.currentTimeMillis();
                // This logs at most once every 2000 ms and ignores the key filter.
                if (now - lastPacketHookDebugMs > 2000) {
                    lastPacketHookDebugMs = now;
                    // Hook proof is useful, but should not be dependent on the key filter.
                    try {
                        CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] BattleMessageHandler hook is firing (TranslatableContents packets observed). If you still don't see TK(packet) lines, your debug filter is excluding them.");
                    } catch (Throwable ignored2) {}
                }
            }

            // If the debug toggle is enabled, emit a key summary from the real packet stream.
            if (shouldDebugLogKey(tc.getKey())) {
                // Rate-limited key summary.
                try {
                    long now = System.currentTimeMillis();
                    // Avoid spamming the same key repeatedly in short bursts.
                    if (now - lastPacketKeyInfoMs > 250 && (lastInfoKey == null || !lastInfoKey.equals(tc.getKey()))) {
                        lastPacketKeyInfoMs = now;
                        lastInfoKey = tc.getKey();
                        CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] TKi(packet): {} args={}", tc.getKey(), tc.getArgs() != null ? tc.getArgs().length : 0);
                    }
                } catch (Throwable ignored) {}

                // Unthrottled TK(packet) line for detailed digging.
                try { CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] TK(packet): {} args={}", tc.getKey(), tc.getArgs() != null ? tc.getArgs().length : 0); } catch (Throwable ignored) {}
            } else if (translationKeyDebugLogging) {
                // Explain why we didn't log this key (rate-limited so it doesn't spam chat/logs).
                try {
                    long now = System.currentTimeMillis();
                    // The same rule applies with a 2000 ms window, so a key excluded by the filter
                    // is reported at most once per run of that key.
                    if (now - lastPacketFilteredKeyDebugMs > 2000 && (lastFilteredKey == null || !lastFilteredKey.equals(tc.getKey()))) {
                        lastPacketFilteredKeyDebugMs = now;
                        lastFilteredKey = tc.getKey();
                        String f = translationKeyDebugFilter == null ? "" : translationKeyDebugFilter;
                        CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Debug filter '{}' excluded key: {}", f, tc.getKey());
                    }
                } catch (Throwable ignored) {}
            }
            // Messages are processed whether or not debug logging is on. The outer catch keeps any
            // failure from reaching the packet hook.
            processTranslatableMessage(tc);
        } catch (Throwable ignored) {}
    }

    /**
     * Logs battle transform packets from Cobblemon.
     * Mega evolution is not marked here; it is detected from battle messages.
     */
    public static void onBattleTransformPacket(BattleTransformPokemonPacket packet) {
            // Send-outs also produce transform packets, so this packet alone cannot tell a mega
            // evolution apart.
            try {
                    if (packet == null) return;
                    // Not used for mega marking: Pokemon send-outs also send transform packets.
                    CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Transform packet received - PNX: {} (NOT marking as mega - handled by message parsing)", packet.getPnx());
            } catch (Throwable t) {
                    CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Error processing transform packet", t);
            }
    }
    
    // Cached reflection references for performance
    private static Class<?> cachedCobblemonClientClass = null;
    private static Object cachedCobblemonClientInstance = null;
    private static Method cachedGetBattleMethod = null;
    private static boolean reflectionCacheInitialized = false;

    // Accessor method names for reflective message inspection
    private static final String[] ACCESSOR_METHOD_NAMES = new String[]{"getComponent", "component", "getText", "getMessage", "getContents", "contents", "getArgs", "args"};
    private static final String[] DEBUG_ACCESSOR_METHOD_NAMES = new String[]{"getMessage", "getComponent", "message", "component", "getText", "text"};
    // Reflective method lookup caches
    private static final Map<Class<?>, Map<String, Method>> methodCache = new ConcurrentHashMap<>();
    /**
     * This records method names already looked up and not found on a class.
     */
    private static final Map<Class<?>, Set<String>> methodNotFoundCache = new ConcurrentHashMap<>();

    // Ability popup de-duplication
    private static final ConcurrentHashMap<String, Long> recentAbilityPopups = new ConcurrentHashMap<>();
    /**
     * Both windows are in milliseconds. The timestamp is volatile because it is written and read
     * outside the tick path.
     */
    private static final long ABILITY_POPUP_DEDUPE_WINDOW_MS = 1500;
    private static volatile long lastAbilityPopupFromKeyMs = 0;
    private static final long SUPPRESS_LEGACY_ABILITY_WINDOW_MS = 2000;

    private static int waterSportTurns = 0;
    private static int mudSportTurns = 0;
    private static String pendingIngrainPokemon = null;
    private static String pendingAquaRingPokemon = null;
    
    /**
     * Initialize reflection cache for Cobblemon battle access
     */
    private static void initReflectionCache() {
        // The flag is set only after all three lookups succeed. Any failure leaves it false, so
        // the lookup is tried again on every tick until it works.
        if (reflectionCacheInitialized) return;
        try {
            cachedCobblemonClientClass = Class.forName("com.cobblemon.mod.common.client.CobblemonClient");
            cachedCobblemonClientInstance = cachedCobblemonClientClass.getField("INSTANCE").get(null);
            cachedGetBattleMethod = cachedCobblemonClientInstance.getClass().getMethod("getBattle");
            reflectionCacheInitialized = true;
        } catch (Exception e) {
            // Will retry next time
        }
    }
    
    public static void tick() {
        tickCounter++;

        // Every failure here is swallowed. The next tick starts over from the player check.
        try {
            Minecraft mc = Minecraft.getInstance();
            // With no player, state is reset only if a subscription existed, so idle ticks do no
            // repeated resets.
            if (mc.player == null) {
                if (subscribed) reset();
                return;
            }
            
            // Get local player name once it is available
            if (localPlayerName == null && mc.player.getName() != null) {
                localPlayerName = mc.player.getName().getString();
                CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Local player name: {}", localPlayerName);
            }
            
            // Use cached reflection references
            initReflectionCache();
            // All reflective access is skipped until the cache is complete. This keeps invoke from
            // running on a null Method or receiver.
            if (!reflectionCacheInitialized || cachedGetBattleMethod == null || cachedCobblemonClientInstance == null) {
                return;
            }
            
            Object battle = cachedGetBattleMethod.invoke(cachedCobblemonClientInstance);
            // A null battle means the client is not in a battle. The same reset-if-subscribed rule
            // applies.
            if (battle == null) {
                if (subscribed) reset();
                return;
            }
            
            // New battle detected
            if (battle != lastBattle) {
                lastBattle = battle;
                subscribed = false;
                CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] New battle detected!");
                
                // Check for Weather Rock at battle start
                checkPlayerWeatherRock(battle);
                
                // Check for Light Clay at battle start
                checkPlayerLightClay(battle);
                
                // Extract opponent Pokemon from the battle object
                extractOpponentPokemonFromBattle(battle);
            }
            
            // Subscribe to messages
            if (!subscribed) {
                subscribeToMessages(battle);
            }
                
        } catch (Exception e) {
            // Silent - will try again next tick
        }
    }
    
    private static void subscribeToMessages(Object battle) {
        try {
            CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Subscribing via reflection");
            
            Method getMessages = battle.getClass().getMethod("getMessages");
            Object messageQueue = getMessages.invoke(battle);
            
            // Find subscribe method
            Method subscribeMethod = null;
            // This takes the first public one-argument method named "subscribe". getMethods() has
            // no defined order, so if the queue had several such overloads, the one chosen could
            // differ.
            for (Method m : messageQueue.getClass().getMethods()) {
                if (m.getName().equals("subscribe") && m.getParameterCount() == 1) {
                    subscribeMethod = m;
                    break;
                }
            }
            
            if (subscribeMethod == null) {
                CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] No subscribe method found");
                return;
            }
            
            // Create Kotlin Function1<Object, Unit> using java.lang.reflect.Proxy
            Class<?> function1Class = Class.forName("kotlin.jvm.functions.Function1");
            
            // Cache Kotlin Unit to avoid repeated reflection
            Object kotlinUnit;
            // The Unit instance is resolved once per subscription and captured by the proxy
            // lambda. If the lookup fails, no subscription is made and the next tick retries.
            try {
                Class<?> unitClass = Class.forName("kotlin.Unit");
                kotlinUnit = unitClass.getField("INSTANCE").get(null);
            } catch (Exception e) {
                CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Failed to cache Kotlin Unit");
                return;
            }
            
            // Kotlin sees this proxy as a Function1. Only a one-argument invoke is passed to
            // processMessage, and every call returns the Unit singleton, so the queue always gets
            // the value a Kotlin Unit lambda would return.
            Object function1Proxy = Proxy.newProxyInstance(
                function1Class.getClassLoader(),
                new Class<?>[]{function1Class},
                (proxy, method, args) -> {
                    // args is null when the called method has no parameters. The length check
                    // keeps other proxied calls out of processMessage.
                    if (method.getName().equals("invoke") && args != null && args.length == 1) {
                        Object msg = args[0];
                        processMessage(msg);
                    }
                    // Return cached Unit
                    return kotlinUnit;
                }
            );
            
            // subscribed is set only after subscribe returns normally. If the call throws, the
            // flag stays false and tick() tries again on the next tick.
            subscribeMethod.invoke(messageQueue, function1Proxy);
            subscribed = true;
            CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Subscribed successfully!");
            
        } catch (Exception e) {
            CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Subscribe error: {}", e.getMessage(), e);
        }
    }
}
