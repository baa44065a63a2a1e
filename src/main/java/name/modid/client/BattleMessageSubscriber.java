package name.modid.client;

import com.cobblemon.mod.common.client.CobblemonClient;
import com.cobblemon.mod.common.client.battle.ActiveClientBattlePokemon;
import com.cobblemon.mod.common.client.battle.ClientBattle;
import com.cobblemon.mod.common.client.battle.ClientBattleActor;
import com.cobblemon.mod.common.client.battle.ClientBattlePokemon;
import com.cobblemon.mod.common.client.battle.ClientBattleSide;
import com.cobblemon.mod.common.net.messages.client.battle.BattleTransformPokemonPacket;
import com.cobblemon.mod.common.pokemon.Pokemon;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import name.modid.CobblemonBattleInfoClient;
import name.modid.client.battlelog.BattleLogManager;
import name.modid.client.net.TeamBallClientData;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.world.item.ItemStack;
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
        return pokemonName.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", "");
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
        return safeSide + "_" + pokemonName.toLowerCase(Locale.ROOT);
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
            side = ownerTextToSide.get(pokemonFullText.toLowerCase(Locale.ROOT));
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
            String f = translationKeyDebugFilter.toLowerCase(Locale.ROOT);
            if (f.equals("battle")) return key.toLowerCase(Locale.ROOT).contains("cobblemon.battle");
            return key.toLowerCase(Locale.ROOT).contains(f);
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
                    } catch (Throwable ignored) {}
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
                RevealedBattleInfo.onBattleStart(battle);
                BattleLogManager.onBattleStart();
                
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


    private static void processMessage(Object msg) {
        try {
            CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] processMessage called with: {}", msg != null ? msg.getClass().getName() : "null");
            boolean handledByKeyParser = false;
            if (translationKeyParsingEnabled) {
                if (translationKeyDebugLogging) {
                    try {
                        // This loop only logs. It adds nothing to the extracted keys, and any
                        // failure is swallowed so that logging cannot stop processing.
                        for (String m : DEBUG_ACCESSOR_METHOD_NAMES) {
                            try {
                                Method method = getCachedMethod(msg.getClass(), m);
                                if (method != null) {
                                    Object r = method.invoke(msg);
                                    if (r instanceof Component) {
                                        Object contents = ((Component) r).getContents();
                                        if (contents instanceof TranslatableContents) {
                                            TranslatableContents tc = (TranslatableContents) contents;
                                            if (shouldDebugLogKey(tc.getKey())) {
                                                CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] TK(direct:{}): {} args={}", m, tc.getKey(), tc.getArgs() != null ? tc.getArgs().length : 0);
                                            }
                                        }
                                    }
                                }
                            } catch (Throwable ignored) {}
                        }
                    } catch (Throwable ignored) {}
                }
                // The key parser runs before the text is extracted, and both paths run on every
                // message. A message can yield keys and also be buffered as text.
                List<TranslatableContents> foundKeys = extractAllTranslatableContents(msg);
                CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Found {} translation keys in message", foundKeys.size());
                for (TranslatableContents tc : foundKeys) {
                    handledByKeyParser = true;
                    CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Processing key: {}", tc.getKey());
                    if (shouldDebugLogKey(tc.getKey())) {
                        try { CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] TK: {} args={}", tc.getKey(), tc.getArgs() != null ? tc.getArgs().length : 0); } catch (Throwable ignored) {}
                    }
                    processTranslatableMessage(tc);
                }
            }

            String text = extractTextFromFormattedCharSequence(msg);
            // Empty text returns before the buffer is touched, so it neither flushes nor extends
            // the pending sentence.
            if (text == null || text.isEmpty()) return;
            CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Raw message: '{}'", text);

            if (legacyStringParsingEnabled) {
                long currentTime = System.currentTimeMillis();
                // A stale buffer is flushed before the new fragment is appended, so fragments more
                // than 100 ms apart are never joined. For example, "Pikachu used" at t=0 and
                // "Thunderbolt!" at t=50 log as "Pikachu used Thunderbolt!", but if the second
                // fragment arrives at t=150, "Pikachu used" is logged alone first. The flush only
                // happens when a later message arrives, never on a timer.
                if (currentTime - lastBufferMessageTime > MESSAGE_BUFFER_TIMEOUT && messageBuffer.length() > 0) {
                    String completeMessage = messageBuffer.toString();
                    CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Processing buffered: '{}'", completeMessage);
                    BattleLogger.addBattleMessage(completeMessage);
                    processCompleteMessage(completeMessage);
                    messageBuffer.setLength(0);
                }
                if (messageBuffer.length() > 0) messageBuffer.append(" ");
                messageBuffer.append(text.trim());
                lastBufferMessageTime = currentTime;
                String trimmed = text.trim();
                // Ending punctuation closes the sentence at once instead of waiting for the 100 ms
                // gap.
                if (trimmed.endsWith("!") || trimmed.endsWith(".") || trimmed.endsWith("?")) {
                    String completeMessage = messageBuffer.toString();
                    CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Processing complete: '{}'", completeMessage);
                    BattleLogger.addBattleMessage(completeMessage);
                    processCompleteMessage(completeMessage);
                    messageBuffer.setLength(0);
                }
            } else {
                // This branch only logs the sentence and never calls processCompleteMessage, so
                // string-based parsing happens only when the legacy flag is set.
                long currentTime = System.currentTimeMillis();
                if (currentTime - lastBufferMessageTime > MESSAGE_BUFFER_TIMEOUT && messageBuffer.length() > 0) {
                    String completeMessage = messageBuffer.toString();
                    BattleLogger.addBattleMessage(completeMessage);
                    messageBuffer.setLength(0);
                }
                if (messageBuffer.length() > 0) messageBuffer.append(" ");
                messageBuffer.append(text.trim());
                lastBufferMessageTime = currentTime;
                String trimmed = text.trim();
                if (trimmed.endsWith("!") || trimmed.endsWith(".") || trimmed.endsWith("?")) {
                    String completeMessage = messageBuffer.toString();
                    BattleLogger.addBattleMessage(completeMessage);
                    messageBuffer.setLength(0);
                }
            }

        } catch (Exception e) {
            CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Process error: {}", e.getMessage(), e);
        }
    }

    private static List<TranslatableContents> extractAllTranslatableContents(Object msg) {
        List<TranslatableContents> out = new ArrayList<>();
        // Visited objects are matched by identity, not equals(), so reference cycles end and
        // distinct but equal components are each inspected.
        Set<Object> visited = Collections.newSetFromMap(new IdentityHashMap<>());
        try { collectTranslatableContents(msg, out, visited, 0); } catch (Throwable ignored) {}
        return out;
    }

    private static void collectTranslatableContents(Object obj, List<TranslatableContents> out, Set<Object> visited, int depth) {
        if (obj == null) return;
        // The depth cap bounds recursion through accessor results that keep returning new objects,
        // which the visited set cannot stop.
        if (depth > 6) return;
        if (visited.contains(obj)) return;
        visited.add(obj);

        if (obj instanceof Component) {
            TranslatableContents tc = tryGetTranslatableContents((Component) obj);
            // The parent key is added before the keys nested in its args, so keys come out in
            // pre-order.
            if (tc != null) out.add(tc);
            // Also inspect args for nested components
            try {
                Component comp = (Component) obj;
                Object c = comp.getContents();
                if (c instanceof TranslatableContents) {
                    Object[] args = ((TranslatableContents) c).getArgs();
                    if (args != null) {
                        for (Object a : args) collectTranslatableContents(a, out, visited, depth + 1);
                    }
                }
            } catch (Throwable ignored) {}
            // Components stop here, and accessor methods are never invoked on them.
            return;
        }

        // Recurse into simple containers
        if (obj.getClass().isArray()) {
            // Reflective access also covers primitive arrays, whose elements come back boxed.
            int len = java.lang.reflect.Array.getLength(obj);
            for (int i = 0; i < len; i++) {
                Object a = java.lang.reflect.Array.get(obj, i);
                collectTranslatableContents(a, out, visited, depth + 1);
            }
            return;
        }
        if (obj instanceof Iterable) {
            for (Object a : (Iterable<?>) obj) {
                collectTranslatableContents(a, out, visited, depth + 1);
            }
            return;
        }

        // Inspect common accessor methods
        for (String m : ACCESSOR_METHOD_NAMES) {
            try {
                Method method = getCachedMethod(obj.getClass(), m);
                if (method == null) {
                    continue;
                }
                Object r = method.invoke(obj);
                collectTranslatableContents(r, out, visited, depth + 1);
            } catch (Throwable ignored) {}
        }
    }

    // Get cached method or look it up and cache it
    private static Method getCachedMethod(Class<?> clazz, String methodName) {
        // First check if we already know this method doesn't exist
        Set<String> notFoundMethods = methodNotFoundCache.get(clazz);
        if (notFoundMethods != null && notFoundMethods.contains(methodName)) {
            return null;
        }
        
        Map<String, Method> classMethods = methodCache.get(clazz);
        if (classMethods != null) {
            Method cached = classMethods.get(methodName);
            if (cached != null) return cached;
        }
        
        // Only try to find the method if it's not in the "not found" cache
        try {
            // getMethod finds only public no-argument methods, inherited ones included.
            Method method = clazz.getMethod(methodName);
            methodCache.computeIfAbsent(clazz, k -> new ConcurrentHashMap<>())
                      .put(methodName, method);
            return method;
        } catch (NoSuchMethodException e) {
            // Cache the fact that this method doesn't exist
            methodNotFoundCache.computeIfAbsent(clazz, k -> ConcurrentHashMap.newKeySet())
                              .add(methodName);
            return null;
        } catch (Throwable ignored) {
            return null;
        }
    }

    private static TranslatableContents tryGetTranslatableContents(Component component) {
        try {
            if (component == null) return null;
            Object contents = component.getContents();
            if (!(contents instanceof TranslatableContents)) return null;
            return (TranslatableContents) contents;
        } catch (Throwable ignored) {}
        return null;
    }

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
                        // A line of the turn before still waiting in the buffer is logged ahead of
                        // the new turn's marker.
                        if (messageBuffer.length() > 0) {
                            BattleLogger.addBattleMessage(messageBuffer.toString());
                            messageBuffer.setLength(0);
                        }
                        BattleLogManager.addTurnMarker(newTurn);
                        lastTurnNumber = newTurn;
                    }
                    
                    // Decrement screen, hazard, field effect, and status turns at end of each turn
                    detectLightClayAndExtendScreens();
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
                    decrementMagnetRiseTurns();
                    decrementTelekinesisTurns();
                    decrementWaterSportTurns();
                    decrementMudSportTurns();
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


	/**
	 * Helper method to apply ability popup from key, extracting data from explicit args.
	 */
	private static void tryApplyAbilityPopupFromArgs(String[] parts, Object[] args) {
		try {
			// Fewer than two args means there is no ability, so nothing is shown or marked.
			if (args == null || args.length < 2) return;

			// Args: [0] = pokemon name, [1] = ability (usually translatable key-based Component)
			Component pokemonText = null;
			if (args[0] instanceof Component) {
				pokemonText = (Component) args[0];
			}

			// Extract ability as Component to preserve translatable content (which has the ability name)
			Component abilityText = null;
			String abilityIdForTracking = "unknown";
			if (args[1] instanceof Component) {
				abilityText = (Component) args[1];
				// For duplicate tracking, try to extract key part
				if (abilityText.getContents() instanceof TranslatableContents tc) {
					String key = tc.getKey();
					if (key != null && key.startsWith("cobblemon.ability.")) {
						String[] p = key.split("\\.");
						if (p.length >= 3) {
							// The last dot-separated segment becomes the tracking id, e.g.
							// "cobblemon.ability.shedskin" gives "shedskin". Keys without the
							// cobblemon.ability. prefix keep "unknown".
							abilityIdForTracking = p[p.length - 1];
						}
					}
				}
			} else if (args[1] instanceof String) {
				// Fallback: if arg is plain string, create a Component from it
				abilityIdForTracking = (String) args[1];
				// All whitespace is removed before building the key, e.g. "Shed Skin" becomes
				// "cobblemon.ability.shedskin".
				String abilityKeyId = abilityIdForTracking.toLowerCase().replaceAll("\\s+", "");
				abilityText = Component.translatable("cobblemon.ability." + abilityKeyId);
			}

			// Extract clean pokemon name for duplicate tracking
			String pokemonName = safeExtractPokemonNameFromArgs(args, 0);
			if (pokemonName == null || pokemonName.isBlank()) {
				pokemonName = "unknown";
			}

			// Check for duplicates - don't show if already shown recently
			if (shouldShowAbilityPopup(pokemonName, abilityIdForTracking)) {
				// Show popup with explicit Component objects (preserves translatable content)
				if (pokemonText != null && abilityText != null) {
					// The popup is drawn only when both arguments are Components. The marks that
					// follow still run without it, so the pair stays suppressed for 1500 ms and
					// legacy parsing for 2000 ms even when nothing was drawn.
					AbilityPopupRenderer.showAbilityPopup(pokemonText, abilityText);
				}
				
				// Mark this ability as shown to prevent duplicates
				markAbilityPopupShown(pokemonName, abilityIdForTracking);
				markAbilityPopupShownFromKey();
			}
		} catch (Throwable ignored) {}
	}

	/**
	 * Track Pokemon that switch in (enter battle) and mark them as the active Pokemon of their side.
	 */
	private static void tryApplySwitchInFromArgs(String[] parts, Object[] args) {
		try {
			if (args == null || args.length < 2) return;

			// args[0] is trainer name, args[1] is pokemon summary
			Object trainerArg = args[0];
			String trainerName = safeExtractPlainText(trainerArg);

			// Extract pokemon name from args[1]
			String pokemonName = safeExtractPokemonNameFromArgs(args, 1);
			if (pokemonName == null || pokemonName.isBlank()) return;

			// Check if this is player's Pokemon
			if (localPlayerName != null && trainerName != null && trainerName.equals(localPlayerName)) {
				localPlayerPokemon.add(pokemonName.toLowerCase());
				// Remove from opponent set (Pokemon might have been reassigned)
				opponentPokemon.remove(pokemonName.toLowerCase());
				// Set as current active player Pokemon
				currentActivePlayerPokemon = pokemonName;
				CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Tracked player Pokemon (switch-in via TK): {} (now active)", pokemonName);
			} else {
				// Not a player Pokemon, add to opponent set
				if (!localPlayerPokemon.contains(pokemonName.toLowerCase())) {
					opponentPokemon.add(pokemonName.toLowerCase());
					// Register as a known opponent Pokemon for colorization
					BattleMessageColorizer.registerOpponentPokemon(pokemonName);
					// Set as current active opponent Pokemon
					currentActiveOpponentPokemon = pokemonName;
					CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Tracked opponent Pokemon (switch-in via TK): {} (now active)", pokemonName);
				}
			}
		} catch (Throwable ignored) {}
	}

	/**
	 * Helper method to clear stat stages when a Pokemon switches out.
	 * Clears both boosts and drops for the Pokemon.
	 */
	private static void tryApplySwitchOutFromArgs(String[] parts, Object[] args) {
		try {
			// SWITCHOUT args: [trainer_name, pokemon_name]
			// or just [pokemon_name]
			if (args == null || args.length < 1) return;

			// Try to extract pokemon name - typically arg[1] if trainer name present, arg[0] if not
			String pokemonName = null;
			// With two or more args the name is read from args[1], which follows a trainer name.
			// It falls back to args[0] when that gives nothing.
			if (args.length >= 2) {
				pokemonName = safeExtractPokemonNameFromArgs(args, 1);
			}
			if (pokemonName == null || pokemonName.isBlank()) {
				pokemonName = safeExtractPokemonNameFromArgs(args, 0);
			}

			if (pokemonName == null || pokemonName.isBlank()) return;

			// Strip owner prefix if present
			pokemonName = stripOwnerPrefix(pokemonName);

			// Clear stat stages for this Pokemon when it switches out
			clearStatStagesForPokemon(pokemonName);
			// Clear volatile status effects when Pokemon switches out
			clearVolatileStatus(pokemonName);
			
			CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Switch-out (TK): Cleared stat stages and volatile status for {}", pokemonName);
		} catch (Throwable ignored) {}
	}

	/**
	 * Helper method to track forced switches.
	 * Determines the side of the Pokemon switched in from args[0], marks it as active,
	 * and clears stat stages and volatile status of the Pokemon it replaced.
	 */
	private static void tryApplyForcedSwitchFromArgs(String[] parts, Object[] args, String key) {
		try {
			if (args == null || args.length < 1) return;
			
			// Extract the pokemon being switched in from args[0]
			String newPokemonName = safeExtractPokemonNameFromArgs(args, 0);
			if (newPokemonName == null || newPokemonName.isBlank()) {
				// Fallback: try to get full string
				newPokemonName = safeExtractPlainText(args[0]);
			}
			
			if (newPokemonName != null) {
				newPokemonName = stripOwnerPrefix(newPokemonName);
			}
			
			// Extract the owner name from the owned/enemy/wild pokemon wrapper text (first wrapper arg)
			String ownerNameFromKey = null;
			// The owner name is only taken when args[0] is an owned, enemy or wild pokemon
			// wrapper, and then only from that wrapper's first argument.
			if (args[0] instanceof Component c) {
				if (c.getContents() instanceof TranslatableContents tc) {
					String wrapperKey = tc.getKey();
					if (wrapperKey != null && (wrapperKey.contains("owned_pokemon") || wrapperKey.contains("enemy_pokemon") || wrapperKey.contains("wild_pokemon"))) {
						Object[] wrapperArgs = tc.getArgs();
						if (wrapperArgs.length >= 1) {
							ownerNameFromKey = safeExtractPlainText(wrapperArgs[0]);
						}
					}
				}
			}
			
			// Determine if this is the player or opponent Pokemon
			String side = null;
			String previousActivePokemon = null;
			
			if (newPokemonName != null) {
				String lowerNewPokemon = newPokemonName.toLowerCase(Locale.ROOT);
				
				// PRIMARY: Use the owner name from the wrapper to determine side
				if (ownerNameFromKey != null && localPlayerName != null) {
					if (ownerNameFromKey.equalsIgnoreCase(localPlayerName)) {
						side = "player";
						previousActivePokemon = currentActivePlayerPokemon;
						currentActivePlayerPokemon = newPokemonName;
						localPlayerPokemon.add(lowerNewPokemon);
					} else {
						side = "opponent";
						previousActivePokemon = currentActiveOpponentPokemon;
						currentActiveOpponentPokemon = newPokemonName;
						opponentPokemon.add(lowerNewPokemon);
					}
				}
				// FALLBACK 1: If pokemon already tracked, use that
				else if (localPlayerPokemon.contains(lowerNewPokemon)) {
					side = "player";
					previousActivePokemon = currentActivePlayerPokemon;
					currentActivePlayerPokemon = newPokemonName;
				} else if (opponentPokemon.contains(lowerNewPokemon)) {
					side = "opponent";
					previousActivePokemon = currentActiveOpponentPokemon;
					currentActiveOpponentPokemon = newPokemonName;
				} 
				// FALLBACK 2: Use the learned owner text -> side mapping
				else {
					// The lookup key is the whole lowercased display text of args[0], owner part
					// included, not the stripped Pokemon name.
					String fullText = safeExtractPlainText(args[0]);
					if (fullText != null) {
						String lowerFull = fullText.toLowerCase(Locale.ROOT);
						String mappedSide = ownerTextToSide.get(lowerFull);
						if (mappedSide != null) {
							side = mappedSide;
							if ("player".equals(side)) {
								previousActivePokemon = currentActivePlayerPokemon;
								currentActivePlayerPokemon = newPokemonName;
								localPlayerPokemon.add(lowerNewPokemon);
							} else {
								previousActivePokemon = currentActiveOpponentPokemon;
								currentActiveOpponentPokemon = newPokemonName;
								opponentPokemon.add(lowerNewPokemon);
							}
						} else {
							// FALLBACK 3: Check if name contains local player name
							boolean isPlayerPokemon = false;
							// This is a substring test, so any display text containing the
							// player's name counts as the player's. When localPlayerName is null
							// or blank, everything lands on the opponent side.
							if (localPlayerName != null && !localPlayerName.isBlank()) {
								String lowerFullText = fullText.toLowerCase(Locale.ROOT);
								String lowerPlayerName = localPlayerName.toLowerCase(Locale.ROOT);
								isPlayerPokemon = lowerFullText.contains(lowerPlayerName);
							}
							
							if (isPlayerPokemon) {
								side = "player";
								previousActivePokemon = currentActivePlayerPokemon;
								currentActivePlayerPokemon = newPokemonName;
								localPlayerPokemon.add(lowerNewPokemon);
								// The decision is cached under the full text, so the next message
								// with the same text is settled by the mapping lookup above.
								ownerTextToSide.put(lowerFull, "player");
							} else {
								side = "opponent";
								previousActivePokemon = currentActiveOpponentPokemon;
								currentActiveOpponentPokemon = newPokemonName;
								opponentPokemon.add(lowerNewPokemon);
								ownerTextToSide.put(lowerFull, "opponent");
							}
						}
					}
				}
			}
			
			// IMPORTANT: Clear stat stages for any Pokemon that was previously active in this slot
			// Only clear if we're replacing a DIFFERENT Pokemon (one that actually switched out)
			if (previousActivePokemon != null && !previousActivePokemon.equalsIgnoreCase(newPokemonName)) {
				// This runs only when the slot changed to a different name, ignoring case.
				// Re-announcing the same Pokemon keeps its stat stages and volatile status.
				clearStatStagesForPokemon(previousActivePokemon);
				clearVolatileStatus(previousActivePokemon);
			}
		} catch (Throwable t) {
			LOGGER.error("[BattleMessageSubscriber] Error in tryApplyForcedSwitchFromArgs: {}", t.getMessage(), t);
		}
	}

	private static boolean shouldShowAbilityPopup(String pokemonName, String abilityName) {
		try {
			// The key is lowercased with a "|" separator, so "Pikachu" and "Static" give
			// "pikachu|static" no matter how either side capitalises them.
			String k = (pokemonName + "|" + abilityName).toLowerCase(Locale.ROOT);
			// The duplicate window is 1500 ms per pokemon and ability pair. For example, a popup
			// shown at t=10000 suppresses a repeat at t=11400 but not one at t=11600.
			long now = System.currentTimeMillis();
			Long last = recentAbilityPopups.get(k);
			// Avoid showing the same ability popup multiple times within a short window
			return last == null || now - last > ABILITY_POPUP_DEDUPE_WINDOW_MS;
		} catch (Throwable ignored) { return true; }
	}

	private static void markAbilityPopupShown(String pokemonName, String abilityName) {
		try {
			String k = (pokemonName + "|" + abilityName).toLowerCase(Locale.ROOT);
			recentAbilityPopups.put(k, System.currentTimeMillis());
		} catch (Throwable ignored) {}
	}

	private static void markAbilityPopupShownFromKey() {
		try { lastAbilityPopupFromKeyMs = System.currentTimeMillis(); } catch (Throwable ignored) {}
	}

	private static boolean shouldRunLegacyAbilityParsing() {
		try {
			// If we saw a key-based ability activate in the last 2 seconds, skip legacy parse
			long now = System.currentTimeMillis();
			// The window is 2000 ms. For example, a key-based popup at t=10000 blocks legacy
			// parsing until t=12000, and it is allowed from t=12001.
			return now - lastAbilityPopupFromKeyMs > SUPPRESS_LEGACY_ABILITY_WINDOW_MS;
		} catch (Throwable ignored) { return true; }
	}

	// Extract ability name from cobblemon.ability.<ability_id> translatable or fallback to provided arg value
	private static String safeExtractAbilityNameFromArgs(Object[] args, int idx) {
		try {
			if (args == null || idx >= args.length) return null;
			Object o = args[idx];
			if (o instanceof Component t) {
				if (t.getContents() instanceof TranslatableContents tc) {
					String key = tc.getKey();
					if (key != null) {
						// cobblemon.ability.<ability_id>
						String[] p = key.split("\\.");
						// Any key with at least three segments is treated as an ability key, e.g.
						// "cobblemon.ability.shed_skin" gives "Shed Skin".
						if (p.length >= 3) {
							String id = p[p.length - 1];
							if (id != null && !id.isBlank()) {
								return formatIdentifierToTitle(id);
							}
						}
					}
					// fallback: use translatable arg 0 if present
					Object[] a = tc.getArgs();
					if (a != null && a.length > 0) {
						String s = safeExtractPlainText(a[0]);
						if (s != null && !s.isBlank()) return s;
					}
				}
				// plain text fallback (may include username)
				try {
					// The rendered string may still carry the trainer name, so it is only used
					// after the key and argument fallbacks give nothing.
					String s = t.getString();
					if (s != null && !s.isBlank()) return s;
				} catch (Throwable ignored) {}
			}
			// plain object fallback
			String s = String.valueOf(o);
			return (s == null || s.isBlank()) ? null : s;
		} catch (Throwable ignored) { return null; }
	}

	private static String safeExtractPlainText(Object o) {
		try {
			if (o == null) return null;
			if (o instanceof Component t) {
				try {
					String s = t.getString();
					return (s == null || s.isBlank()) ? null : s;
				} catch (Throwable ignored) {}
				return null;
			}
			String s = String.valueOf(o);
			return (s == null || s.isBlank()) ? null : s;
		} catch (Throwable ignored) { return null; }
	}

	// Formats identifiers like "competitive" or "shed_skin" to Title Case words with spaces
	private static String formatIdentifierToTitle(String id) {
		// Only the first letter of each word is raised and the rest is kept as is: "shed_skin"
		// gives "Shed Skin" and "SHED-SKIN" gives "SHED SKIN". On any failure the input is
		// returned unchanged.
		try {
			String s = id;
			if (s == null) return null;
			// Replace underscores/dashes with spaces
			s = s.replace('_', ' ').replace('-', ' ');
			// Trim surrounding spaces
			s = s.trim();
			if (s.isEmpty()) return null;
			String[] parts = s.split("\\s+");
			StringBuilder out = new StringBuilder();
			for (String p : parts) {
				if (p.isBlank()) continue;
				if (out.length() > 0) out.append(' ');
				out.append(Character.toUpperCase(p.charAt(0)));
				if (p.length() > 1) out.append(p.substring(1));
			}
			return out.toString();
		} catch (Throwable ignored) {
			return id;
		}
	}

	private static void tryApplyTerastallizationFromArgs(String[] parts, Object[] args) {
		try {
			CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] tryApplyTerastallizationFromArgs called");

			// Try to get Pokemon from args[0]
			if (args == null || args.length == 0) {
				CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Tera: No args!");
				return;
			}

			String speciesId = safeExtractPokemonSpeciesIdLowerFromArgs(args, 0);
			CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Tera: speciesId='{}'", speciesId);
			if (speciesId == null || speciesId.isBlank()) {
				String pokemonFull = safeExtractPlainText(args[0]);
				if (pokemonFull != null) {
					// When no species id can be read, the stripped display name is lowercased and
					// used as the species key instead.
					speciesId = stripOwnerPrefix(pokemonFull).toLowerCase(Locale.ROOT);
					CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Tera: speciesId from stripOwnerPrefix='{}'", speciesId);
				}
			}
			if (speciesId == null || speciesId.isBlank()) return;

			// Determine the side (player vs opponent)
			String pokemonFull = safeExtractPlainText(args[0]);
			String side = null;
			if (pokemonFull != null) {
				// Side is looked up first by the full display text, then by the species id. A miss
				// on both leaves side null.
				side = ownerTextToSide.get(pokemonFull.toLowerCase(Locale.ROOT));
				if (side == null) {
					side = ownerTextToSide.get(speciesId);
				}
			}
			CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Tera: speciesId='{}' pokemonFull='{}' -> side='{}' (map keys: {})",
				speciesId, pokemonFull, side, ownerTextToSide.keySet());

			// Try to get type from args[1]
			String teraType = null;
			if (args.length >= 2) {
				teraType = safeExtractTypeNameFromArgs(args, 1);
				CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Tera: teraType from args[1]='{}'", teraType);
			}
			// The first key segment that typeNameFromId recognises becomes the tera type.
			if ((teraType == null || teraType.isBlank()) && parts != null) {
				for (String p : parts) {
					if (p == null) continue;
					String t = typeNameFromId(p);
					if (t != null) { teraType = t; CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Tera: teraType from parts='{}'", teraType); break; }
				}
			}
			if (teraType == null || teraType.isBlank()) {
				CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Tera: No teraType found!");
			} else {
				// Store with side info to separate player from opponent
				String storageKey = side != null ? makeSidedKey(side, speciesId) : speciesId;
				// With no known side the entry is keyed by the bare species, so both sides would
				// share it. A later tera for the same key overwrites the earlier one.
				terastallized.put(storageKey, teraType);
				CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Tera STORED: '{}' -> {}", storageKey, teraType);
			}
		} catch (Throwable t) {
			CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Tera error", t);
		}
	}

	private static void tryApplyMegaEvolutionFromArgs(String[] parts, Object[] args) {
		try {
			// String.join throws on null parts, and the catch below then skips the whole mega
			// handling.
			CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] tryApplyMegaEvolutionFromArgs called - key: {}, args: {}", String.join(".", parts), args == null ? 0 : args.length);
			// We'll pass null for megaForm initially, and detect it from the message text if possible
			tryApplyMegaEvolutionFromArgsWithForm(parts, args, null);
		} catch (Throwable t) {
			CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Error in tryApplyMegaEvolutionFromArgs", t);
		}
	}

	private static void tryApplyMegaEvolutionFromArgsWithForm(String[] parts, Object[] args, String megaForm) {
		try {
			CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] tryApplyMegaEvolutionFromArgsWithForm called - key: {}, args: {}, form: {}",
				String.join(".", parts), args == null ? 0 : args.length, megaForm);
			if (args == null || args.length == 0) { LOGGER.warn("[BattleMessageSubscriber] Mega: No args provided!"); return; }
			// When args[0] reads as a pokemon wrapper label and a second arg exists, the species
			// is taken from args[1].
			int speciesIdx = (args.length >= 2 && safeLooksLikeActorLabel(args[0])) ? 1 : 0;
			String idKeyLower = safeExtractPokemonSpeciesIdLowerFromArgs(args, speciesIdx);
			if (idKeyLower == null || idKeyLower.isBlank()) {
				CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Mega: Failed to extract Pokemon species ID from args");
				return;
			}

			// Determine the side (player vs opponent)
			String pokemonFull = safeExtractPlainText(args[speciesIdx]);
			String side = null;
			if (pokemonFull != null) {
				side = ownerTextToSide.get(pokemonFull.toLowerCase(Locale.ROOT));
				if (side == null) {
					side = ownerTextToSide.get(idKeyLower);
				}
			}
			CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Mega: species='{}' pokemonFull='{}' -> side='{}'", idKeyLower, pokemonFull, side);

			// Try to detect mega form from message text if not provided
			if (megaForm == null && args.length > 0) {
				for (Object arg : args) {
					if (arg instanceof Component t) {
						String text = t.getString().toLowerCase();
						// The first Component that matches decides the form, and X is tested
						// before Y. For example, a text containing "charizard-x" gives "x". Any
						// "-x" substring counts.
						if (text.contains("x form") || text.contains("mega x") || text.contains("-x")) {
							megaForm = "x";
							break;
						} else if (text.contains("y form") || text.contains("mega y") || text.contains("-y")) {
							megaForm = "y";
							break;
						}
					}
				}
			}

			// Store with side info to separate player from opponent
			String storageKey = side != null ? makeSidedKey(side, idKeyLower) : idKeyLower;

			// The first mega recorded under a key wins. Later messages for it skip storage,
			// crit-cache clearing and phrase registration.
			if (megaEvolved.containsKey(storageKey)) {
				CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Mega: Types already set for '{}', skipping", storageKey);
				return;
			}

			// Look up the mega evolution types with form support
			List<String> megaTypes = getMegaFormTypes(idKeyLower, megaForm);
			if (megaTypes == null || megaTypes.isEmpty()) {
				// An empty list is still stored, so the containsKey check above blocks repeats
				// even when no types were found.
				megaTypes = Collections.emptyList();
			}

			megaEvolved.put(storageKey, megaTypes);
			CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Mega stored: '{}' (form={}) with types: {}", storageKey, megaForm, megaTypes);

			// The cache is only marked after a new mega entry was stored.
			CritChanceCache.markForClearing();

			// Register Mega Evolution message for colorization
			if (parts.length >= 3 && "mega".equals(parts[2])) {
				try {
					// Get the full translation text
					String fullKey = String.join(".", parts);
					Component megaMessage = Component.translatable(fullKey, args);
					String localizedText = megaMessage.getString();
					
					CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Mega Evolution full message: '{}'", localizedText);
					
					String lowerText = localizedText.toLowerCase();
					
					// Remove the Pokemon name from the message to get just the effect phrase
					// The args[0] should be the Pokemon name, we'll remove it from the message
					if (args.length > 0 && args[0] instanceof Component pokemonText) {
						String pokemonString = pokemonText.getString();
						// Every occurrence of the Pokemon text is removed. For example, "Charizard
						// has Mega Evolved!" leaves "has Mega Evolved!".
						String messageWithoutPokemon = localizedText.replace(pokemonString, "").trim();
						
						if (!messageWithoutPokemon.isEmpty()) {
							BattleMessageColorizer.registerEffectMetadata(messageWithoutPokemon, "mega_evolved");
							CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Registered Mega Evolution phrase for colorization: '{}'", messageWithoutPokemon);
						}
					}
					
					// Register "Mega Evolved!" variations
					BattleMessageColorizer.registerEffectMetadata("Mega Evolved!", "mega_evolved");
					BattleMessageColorizer.registerEffectMetadata("Mega Evolved", "mega_evolved");
					BattleMessageColorizer.registerEffectMetadata("mega evolved!", "mega_evolved");
					BattleMessageColorizer.registerEffectMetadata("mega evolved", "mega_evolved");
					CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Registered 'Mega Evolved!' variations for colorization");
					
					// Also register two-word phrases starting with a word containing "mega"
					if (lowerText.contains("mega")) {
						String[] words = localizedText.split("\\s+");
						// Each word containing "mega" is paired with the next word. For example,
						// "Charizard Mega Evolved!" gives "Mega Evolved", registered with and
						// without "!". A "mega" in the last word is never paired.
						for (int i = 0; i < words.length - 1; i++) {
							if (words[i].toLowerCase().contains("mega")) {
								String phrase = words[i] + " " + words[i + 1];
								// Remove trailing punctuation
								phrase = phrase.replaceAll("[!?.,;]$", "");
								BattleMessageColorizer.registerEffectMetadata(phrase, "mega_evolved");
								// Also register with punctuation
								BattleMessageColorizer.registerEffectMetadata(phrase + "!", "mega_evolved");
								CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Registered Mega Evolution phrases: '{}' and '{}!'", phrase, phrase);
							}
						}
					}
				} catch (Throwable regError) {
					CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Failed to register Mega Evolution colorization metadata", regError);
				}
			}
		} catch (Throwable t) {
			CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Mega extraction error", t);
		}
	}

	private static boolean safeLooksLikeActorLabel(Object arg) {
		try {
			if (arg == null) return false;
			String s;
			if (arg instanceof Component t) {
				s = t.getString();
			} else {
				s = String.valueOf(arg);
			}
			if (s == null) return false;
			String lower = s.toLowerCase(Locale.ROOT);
			// The match is a substring test on rendered text, so it only works where the display
			// string contains these English phrases.
			return lower.contains("owned pokemon") || lower.contains("opposing pokemon")
					|| lower.contains("wild pokemon") || lower.contains("ally pokemon") || lower.contains("enemy pokemon");
		} catch (Throwable ignored) { return false; }
	}


    // ===== Helpers: extract names, ids and types from message args =====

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
            stages.put("crit", 2);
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
                targetSpecies = safeExtractPokemonNameFromArgs(args, 0);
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
            // A LinkedHashSet drops a duplicate key, so each stored map is inverted exactly once.
            // A plain list would flip that map twice and restore its original signs.
            if (targetSide != null) candidateKeys.add(makeSidedKey(targetSide, targetPokemon));
            candidateKeys.add(targetPokemon);
            // Both sides only when the target's side is unknown
            if (targetSide == null) {
                candidateKeys.add(makeSidedKey("player", targetPokemon));
                candidateKeys.add(makeSidedKey("opponent", targetPokemon));
            }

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
            return (String) getNameMethod.invoke(elementalType);
            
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
                                // A type containing ??? marks burnedUp under this key, unless the
                                // Pokemon is known to have used Double Shock.
                                String effectiveKey = makeSidedKey(effectiveSide, lowerName);
                                
                                // Mark that this Pokemon used Burn Up or Double Shock
                                (doubleShocked.containsKey(effectiveKey) ? doubleShocked : burnedUp).put(effectiveKey, true);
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
            
            // A message that names no Pokemon itself, within 500 ms of the last one that did, is
            // prefixed with that message once.
            if (pendingStatMessage != null && System.currentTimeMillis() - lastMessageTime < 500 && extractPokemonName(text) == null) {
                combinedText = pendingStatMessage + " " + text;
                pendingStatMessage = null;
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
        } else if (lower.contains("go! ")) {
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
        
        for (Map.Entry<String, Integer> entry : sideScreens.entrySet()) {
            int currentTurns = entry.getValue();
            if (currentTurns > 0) {
                int newTurns = currentTurns - 1;
                entry.setValue(newTurns);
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
    public static int getTelekinesisTurns(String side, String pokemonName) {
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

    private static void decrementTelekinesisTurns() {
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
        if (currentTime - lastStatChangeMessageTime > STAT_CHANGE_BUFFER_TIMEOUT_MS && statChangeBuffer.length() > 0) {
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
                stages.put("crit", 2);  // Focus Energy = +2 crit stage
                CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Focus Energy: {} (side: {}, key: {}) Crit = +2", pokemonName, side, statKey);
            }
        }
    }


    private static void parseAbility(String message) {
        // Matching uses the lowercased copy, while name extraction works on the original so the
        // Pokemon name keeps its case.
        String lower = message.toLowerCase();

        // Boost/lower messages only get an ability popup for Intimidate
        if (lower.contains(" rose") || lower.contains(" fell") ||
                lower.contains(" was lowered") || lower.contains(" was raised")) {
            // Exception: show ability popup for Intimidate itself
            if (lower.contains("intimidate")) {
                // The name comes from the "'s " pattern, so an Intimidate message without it shows
                // no popup.
                String pokemonName = extractPokemonName(message);
                if (pokemonName != null) {
                    AbilityPopupRenderer.showAbilityPopup(pokemonName, "Intimidate");
                }
            }
            // Any message with a stat-change phrase stops here, even if it also names another
            // ability in the table. Only Intimidate gets a popup from such a message.
            return;
        }

        // The name is resolved before the table scan, so a message without a usable "'s " pattern
        // never shows a popup, even if it names a known ability.
        String pokemonName = extractPokemonName(message);
        if (pokemonName == null) {
            return;
        }

        // Map ability text to display names
        String[][] knownAbilities = {
                { "sand stream", "Sand Stream" },
                { "drizzle", "Drizzle" },
                { "drought", "Drought" },
                { "snow warning", "Snow Warning" },
                { "electric surge", "Electric Surge" },
                { "grassy surge", "Grassy Surge" },
                { "misty surge", "Misty Surge" },
                { "psychic surge", "Psychic Surge" },
                { "intimidate", "Intimidate" },
                { "pressure", "Pressure" },
                { "mold breaker", "Mold Breaker" },
                { "teravolt", "Teravolt" },
                { "turboblaze", "Turboblaze" },
                { "trace", "Trace" },
                { "download", "Download" },
                { "flash fire", "Flash Fire" },
                { "levitate", "Levitate" },
                { "sturdy", "Sturdy" },
                { "wonder guard", "Wonder Guard" },
                { "lightning rod", "Lightning Rod" },
                { "storm drain", "Storm Drain" },
                { "volt absorb", "Volt Absorb" },
                { "water absorb", "Water Absorb" },
                { "motor drive", "Motor Drive" },
                { "justified", "Justified" },
                { "rattled", "Rattled" },
                { "speed boost", "Speed Boost" },
                { "moody", "Moody" },
                { "unnerve", "Unnerve" },
                { "frisk", "Frisk" },
                { "forewarn", "Forewarn" },
                { "anticipation", "Anticipation" },
                { "synchronize", "Synchronize" },
                { "moxie", "Moxie" },
                { "beast boost", "Beast Boost" },
                { "soul-heart", "Soul-Heart" },
                { "protean", "Protean" },
                { "libero", "Libero" },
                { "imposter", "Imposter" },
                { "dry skin", "Dry Skin" },
                { "thick fat", "Thick Fat" },
                { "defiant", "Defiant" },
                { "competitive", "Competitive" },
                { "contrary", "Contrary" },
                { "poison heal", "Poison Heal" },
                { "guts", "Guts" },
                { "marvel scale", "Marvel Scale" },
                { "toxic boost", "Toxic Boost" },
                { "flare boost", "Flare Boost" },
                { "quick feet", "Quick Feet" },
                { "magic bounce", "Magic Bounce" },
                { "mirror armor", "Mirror Armor" },
                { "prankster", "Prankster" },
                { "technician", "Technician" },
                { "adaptability", "Adaptability" },
                { "sheer force", "Sheer Force" },
                { "iron fist", "Iron Fist" },
                { "mega launcher", "Mega Launcher" },
                { "strong jaw", "Strong Jaw" },
                { "tough claws", "Tough Claws" },
                { "pixilate", "Pixilate" },
                { "refrigerate", "Refrigerate" },
                { "aerilate", "Aerilate" },
                { "galvanize", "Galvanize" },
                { "scrappy", "Scrappy" },
                { "regenerator", "Regenerator" },
                { "natural cure", "Natural Cure" },
                { "poison point", "Poison Point" },
                { "static", "Static" },
                { "flame body", "Flame Body" },
                { "effect spore", "Effect Spore" },
                { "rough skin", "Rough Skin" },
                { "iron barbs", "Iron Barbs" },
                { "aftermath", "Aftermath" },
                { "cute charm", "Cute Charm" },
                { "cursed body", "Cursed Body" },
                { "shadow tag", "Shadow Tag" },
                { "arena trap", "Arena Trap" },
                { "magnet pull", "Magnet Pull" },
                { "weak armor", "Weak Armor" },
                { "stamina", "Stamina" },
                { "berserk", "Berserk" },
                { "emergency exit", "Emergency Exit" },
                { "wimp out", "Wimp Out" },
                { "water compaction", "Water Compaction" },
                { "sand spit", "Sand Spit" },
                { "anger point", "Anger Point" },
                { "white smoke", "White Smoke" },
                { "clear body", "Clear Body" },
                { "full metal body", "Full Metal Body" },
                { "hyper cutter", "Hyper Cutter" },
                { "keen eye", "Keen Eye" },
                { "big pecks", "Big Pecks" },
                { "own tempo", "Own Tempo" },
                { "inner focus", "Inner Focus" },
                { "oblivious", "Oblivious" },
                { "limber", "Limber" },
                { "insomnia", "Insomnia" },
                { "vital spirit", "Vital Spirit" },
                { "immunity", "Immunity" },
                { "water veil", "Water Veil" },
                { "magma armor", "Magma Armor" },
                { "sand veil", "Sand Veil" },
                { "snow cloak", "Snow Cloak" },
                { "tangled feet", "Tangled Feet" },
                { "air lock", "Air Lock" },
                { "cloud nine", "Cloud Nine" },
                { "overcoat", "Overcoat" },
                { "sap sipper", "Sap Sipper" },
                { "steam engine", "Steam Engine" },
                { "intrepid sword", "Intrepid Sword" },
                { "dauntless shield", "Dauntless Shield" },
                { "chilling neigh", "Chilling Neigh" },
                { "grim neigh", "Grim Neigh" },
                { "as one", "As One" },
                { "curious medicine", "Curious Medicine" },
                { "gulp missile", "Gulp Missile" },
                { "ice face", "Ice Face" },
                { "mimicry", "Mimicry" },
                { "power spot", "Power Spot" },
                { "screen cleaner", "Screen Cleaner" },
                { "steely spirit", "Steely Spirit" },
                { "perish body", "Perish Body" },
                { "wandering spirit", "Wandering Spirit" },
                { "gorilla tactics", "Gorilla Tactics" },
                { "neutralizing gas", "Neutralizing Gas" },
                { "pastel veil", "Pastel Veil" },
                { "hunger switch", "Hunger Switch" },
                { "quick draw", "Quick Draw" },
                { "unseen fist", "Unseen Fist" },
                { "transistor", "Transistor" },
                { "dragon's maw", "Dragon's Maw" },
                { "thermal exchange", "Thermal Exchange" },
                { "anger shell", "Anger Shell" },
                { "purifying salt", "Purifying Salt" },
                { "well-baked body", "Well-Baked Body" },
                { "wind rider", "Wind Rider" },
                { "guard dog", "Guard Dog" },
                { "rocky payload", "Rocky Payload" },
                { "wind power", "Wind Power" },
                { "zero to hero", "Zero to Hero" },
                { "commander", "Commander" },
                { "electromorphosis", "Electromorphosis" },
                { "opportunist", "Opportunist" },
                { "cud chew", "Cud Chew" },
                { "sharpness", "Sharpness" },
                { "supreme overlord", "Supreme Overlord" },
                { "costar", "Costar" },
                { "toxic debris", "Toxic Debris" },
                { "armor tail", "Armor Tail" },
                { "earth eater", "Earth Eater" },
                { "mycelium might", "Mycelium Might" },
                { "hospitality", "Hospitality" },
                { "mind's eye", "Mind's Eye" },
                { "embody aspect", "Embody Aspect" },
                { "toxic chain", "Toxic Chain" },
                { "supersweet syrup", "Supersweet Syrup" },
                { "hadron engine", "Hadron Engine" },
                { "orichalcum pulse", "Orichalcum Pulse" },
                { "protosynthesis", "Protosynthesis" },
                { "quark drive", "Quark Drive" },
                { "good as gold", "Good as Gold" },
                { "vessel of ruin", "Vessel of Ruin" },
                { "sword of ruin", "Sword of Ruin" },
                { "tablets of ruin", "Tablets of Ruin" },
                { "beads of ruin", "Beads of Ruin" },
                { "lingering aroma", "Lingering Aroma" },
                { "seed sower", "Seed Sower" },
                { "thermal exchange", "Thermal Exchange" },
                // Additional abilities
                { "berserk", "Berserk" },
                { "analytic", "Analytic" },
                { "harvest", "Harvest" },
                { "illusion", "Illusion" },
                { "pickpocket", "Pickpocket" },
                { "receiver", "Receiver" },
                { "power of alchemy", "Power of Alchemy" },
                { "symbiosis", "Symbiosis" },
                { "stakeout", "Stakeout" },
                { "battery", "Battery" },
                { "fluffy", "Fluffy" },
                { "dazzling", "Dazzling" },
                { "queenly majesty", "Queenly Majesty" },
                { "innards out", "Innards Out" },
                { "stall", "Stall" },
                { "slow start", "Slow Start" },
                { "truant", "Truant" },
                { "schooling", "Schooling" },
                { "shields down", "Shields Down" },
                { "disguise", "Disguise" },
                { "battle bond", "Battle Bond" },
                { "power construct", "Power Construct" },
                { "corrosion", "Corrosion" },
                { "comatose", "Comatose" },
                { "dancer", "Dancer" },
                { "ball fetch", "Ball Fetch" },
                { "cotton down", "Cotton Down" },
                { "propeller tail", "Propeller Tail" },
                { "ice scales", "Ice Scales" },
                { "ripen", "Ripen" },
                { "stalwart", "Stalwart" },
        };

        // Matching is a plain substring test on the lowercased message, and the first table entry
        // that matches wins. A phrase that contains a shorter entry must therefore sit above it,
        // or the shorter entry claims the message first.
        for (String[] ability : knownAbilities) {
            if (lower.contains(ability[0])) {
                AbilityPopupRenderer.showAbilityPopup(pokemonName, ability[1]);
                CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Ability popup: {} - {}",
                        pokemonName, ability[1]);
                // Only one popup per message, even when the text contains several ability phrases.
                return; // Only show one ability per message
            }
        }
    }

    // ========== Switch-out Parsing ==========

    private static void parseSwitchOut(String message) {
        String lower = message.toLowerCase();

        // Pokemon-initiated switch-outs
        boolean isSwitchOut = lower.contains("withdrew") || // "Trainer withdrew Flygon!"
                lower.contains("come back") || // "Flygon, come back!"
                lower.contains("that's enough") || // "Flygon, that's enough!"
                lower.contains("switch out") || // "Flygon, switch out!"
                lower.contains("switched out") || // "Flygon switched out!"
                lower.contains("was dragged out") || // "Flygon was dragged out!"
                lower.contains("was blown away"); // "Flygon was blown away!"

        if (isSwitchOut) {
            // Extract the Pokemon name that's switching out
            String pokemonName = extractSwitchOutPokemonName(message);
            // A null name means nothing is cleared for this message.
            if (pokemonName != null) {
                // Clear stat stages and volatile status for the Pokemon that switched out
                // In Pokemon, stat changes are reset when a Pokemon switches out
                clearStatStagesForPokemon(pokemonName);
                // Stat stages are cleared before volatile status. Both are keyed by name only, so
                // both sides' entries for that name are affected.
                clearVolatileStatus(pokemonName);
                CobblemonBattleInfoClient.debug(
                        "[BattleMessageSubscriber] Cleared stat stages and volatile status for switched-out Pokemon: {}",
                        pokemonName);
            }
        }
    }

    /**
     * Extracts the Pokemon name from specific switch-out messages.
     * Examples:
     * - "Trainer withdrew Flygon!" → "Flygon"
     * - "Flygon, come back!" → "Flygon"
     * - "Flygon was dragged out!" → "Flygon"
     */
    private static String extractSwitchOutPokemonName(String message) {
        String lower = message.toLowerCase();

        // Pattern: "[Trainer] withdrew [Pokemon]!" - Pokemon name comes AFTER "withdrew"
        if (lower.contains("withdrew")) {
            int idx = lower.indexOf("withdrew");
            if (idx >= 0) {
                // Get the text after "withdrew" and extract until "!" or ","
                String afterWithdrew = message.substring(idx + "withdrew ".length()).trim();
                int endIdx = afterWithdrew.indexOf('!');
                // The test is > 0, not >= 0, so a '!' or ',' right at the start is ignored and the
                // next delimiter or the first word is tried instead.
                if (endIdx > 0) {
                    return afterWithdrew.substring(0, endIdx).trim();
                }
                endIdx = afterWithdrew.indexOf(',');
                if (endIdx > 0) {
                    return afterWithdrew.substring(0, endIdx).trim();
                }
                // If no delimiter, get the first word
                String[] words = afterWithdrew.split("\\s+");
                if (words.length > 0) {
                    return words[0].replaceAll("[!.,]", "").trim();
                }
            }
        }

        // Pattern: "[Owner's ]Pokemon was dragged out" or "[Owner's ]Pokemon was blown away"
        if (lower.contains("was dragged out") || lower.contains("was blown away")) {
            // Find the " was " position
            int wasIdx = lower.indexOf(" was ");
            if (wasIdx > 0) {
                // Get text before " was " and extract after "'s "
                String beforeWas = message.substring(0, wasIdx).trim();
                // Pokemon name follows an owner's "'s " prefix, if there is one
                int apostropheS = beforeWas.lastIndexOf("'s ");
                // lastIndexOf picks the final "'s ", and +3 skips the apostrophe, the 's' and the
                // space, so the example above yields "Flygon". An "'s " at index 0 is not treated
                // as an owner prefix.
                if (apostropheS > 0) {
                    return beforeWas.substring(apostropheS + 3).trim();
                }
                // No owner prefix - the whole text before " was " is the name
                return beforeWas;
            }
        }

        // Pattern: "[Pokemon], come back" or "[Pokemon], that's enough"
        if (lower.contains(", come back") || lower.contains(", that's enough")) {
            // Only the first comma counts, so "Flygon, come back!" yields "Flygon". With an owner
            // prefix, the part after the last "'s " is used.
            int commaIdx = message.indexOf(',');
            if (commaIdx > 0) {
                String beforeComma = message.substring(0, commaIdx).trim();
                // Pokemon name follows an owner's "'s " prefix, if there is one
                int apostropheS = beforeComma.lastIndexOf("'s ");
                if (apostropheS > 0) {
                    return beforeComma.substring(apostropheS + 3).trim();
                }
                // No owner prefix - the whole text before the comma is the name
                return beforeComma;
            }
        }

        // Messages matched in parseSwitchOut only by "switch out" or "switched out" reach here and
        // yield null.
        return null;
    }

    /**
     * Clears all stat stages for the specified Pokemon.
     * Stat stages are reset when a Pokemon switches out in the main Pokemon series.
     * Clears stats for both player and opponent sides since we don't know which side the displayed Pokemon is on.
     */
    private static void clearStatStagesForPokemon(String pokemonName) {
        // A null name returns early, so a failed extraction never triggers the broad match below.
        if (pokemonName == null)
            return;

        // Try multiple key formats since the Pokemon could be on either side
        String lowerName = pokemonName.toLowerCase();

        // Remove keys for both sides and all case variations
        statStages.remove(pokemonName);
        // Exact removals cover bare keys in their given case and lowercased, plus both
        // side-prefixed keys built by makeSidedKey.
        statStages.remove(lowerName);
        statStages.remove(makeSidedKey("player", pokemonName));
        statStages.remove(makeSidedKey("opponent", pokemonName));

        // Also check case-insensitive matches for side-prefixed keys
        statStages.entrySet().removeIf(entry -> {
            String key = entry.getKey();
            // Check if the key is the Pokemon name - case insensitive
            if (key.equalsIgnoreCase(pokemonName)) {
                return true;
            }
            // Check for side-prefixed keys where the Pokemon name part matches
            if (key.contains("_")) {
                // The name part starts after the first underscore, so "opponent_Mr_Mime" gives
                // "Mr_Mime".
                String namePart = key.substring(key.indexOf("_") + 1);
                if (namePart.equalsIgnoreCase(pokemonName) || namePart.equalsIgnoreCase(lowerName)) {
                    return true;
                }
            }
            return false;
        });

        CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Stat stages after clearing {}: {}",
                pokemonName, statStages);
    }

    /**
     * Clears only the negative stat stages for one Pokemon, keeping its boosts.
     * 
     * @param statKey     The side-prefixed Pokemon key (e.g., "player_Pikachu") to clear
     * @param pokemonName The Pokemon name (not used)
     * @return true if any stages were removed
     */
    private static boolean clearNegativeStatStages(String statKey, String pokemonName) {
        // statKey must be the side-prefixed key. The pokemonName argument is never read.
        if (statKey == null) return false;

        Map<String, Integer> stages = statStages.get(statKey);
        if (stages == null || stages.isEmpty())
            return false;

        // Only drops are removed and boosts stay. Example: {attack=-1, speed=2} becomes {speed=2},
        // and the call returns true. Null values are left in place.
        boolean removed = stages.entrySet().removeIf(e -> e.getValue() != null && e.getValue() < 0);

        // Remove empty map
        if (stages.isEmpty()) {
            statStages.remove(statKey);
        }

        // False also covers a missing or already empty map.
        return removed;
    }

    /**
     * Extracts Pokemon name from messages like:
     * "Porygon-Z's stats were boosted!" -> "Porygon-Z"
     * "The opposing Porygon-Z's stats were boosted!" -> "Porygon-Z"
     */
    /**
     * Extracts Pokemon name from battle messages.
     * Handles both owner-prefixed and bare Pokemon names.
     * Examples:
     * - "The opposing Plusle's stats were lowered!" → "Plusle"
     * - "Plusle's stats were lowered!" → "Plusle"
     * Returns null if the message has no "'s " pattern.
     */
    private static String extractPokemonName(String message) {
        // Only the exact-case prefix "The opposing " is stripped. A lowercase "the opposing" stays
        // in the text.
        String workingMessage = message;

        // Remove "The opposing" prefix
        if (workingMessage.startsWith("The opposing ")) {
            workingMessage = workingMessage.substring("The opposing ".length());
        }

        // Find the FIRST apostrophe-s pattern in the message
        int firstApostrophe = workingMessage.indexOf("'s ");
        // An "'s " at index 0 has no name before it, so it is treated the same as no apostrophe
        // and returns null.
        if (firstApostrophe <= 0) {
            // No apostrophe pattern - can't extract a Pokemon name reliably
            return null;
        }

        // Try to find a second 's pattern
        int secondApostrophe = workingMessage.indexOf("'s ", firstApostrophe + 3);

        // Example: "Trainer's Pikachu's Attack rose!" gives "Pikachu", the text between the two
        // "'s " marks.
        if (secondApostrophe > 0) {
            // There are 2+ apostrophes - Pokemon name is between first and second
            // Pattern: "[Possibly Owner's ]Pokemon's stats"
            String pokemon = workingMessage.substring(firstApostrophe + 3, secondApostrophe).trim();
            CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Extracted Pokemon (between apostrophes): {}",
                    pokemon);
            return pokemon;
        }

        // Only ONE apostrophe - could be:
        // 1. "Owner's Pokemon used..." -> Pokemon is after apostrophe
        // 2. "Pokemon's stats..." (bare Pokemon name)

        // Get text before and after the apostrophe
        String beforeApostrophe = workingMessage.substring(0, firstApostrophe).trim();
        String afterApostrophe = workingMessage.substring(firstApostrophe + 3).trim();

        // Extract the word after the apostrophe
        String[] words = afterApostrophe.split(" ");
        if (words.length > 0) {
            String firstWord = words[0].trim();

            // If first word after apostrophe starts with uppercase, it's likely a Pokemon name
            // Example: "Owner's Pikachu used..."
            // If it's lowercase, it's likely an action word like "stats", "speed", etc.
            if (!firstWord.isEmpty() && Character.isUpperCase(firstWord.charAt(0))) {
                // Also check it's not a common stat word that follows "Pokemon's"
                String lowerFirst = firstWord.toLowerCase();
                if (!lowerFirst.equals("attack") && !lowerFirst.equals("defense") &&
                        !lowerFirst.equals("speed") && !lowerFirst.equals("special") &&
                        !lowerFirst.equals("accuracy") && !lowerFirst.equals("evasion") &&
                        !lowerFirst.equals("evasiveness") && !lowerFirst.equals("hp") &&
                        !lowerFirst.equals("sand") && !lowerFirst.equals("drizzle") &&
                        !lowerFirst.equals("drought") && !lowerFirst.equals("snow") &&
                        !lowerFirst.equals("heal") && !lowerFirst.equals("leech") &&
                        !lowerFirst.equals("substitute") && !lowerFirst.equals("stat")) {
                    CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Extracted Pokemon (after owner): {}",
                            firstWord);
                    return firstWord;
                }
            }
        }

        // Fall back to the text before the apostrophe
        String pokemon = beforeApostrophe;
        CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Extracted Pokemon (first part): {}", pokemon);
        return pokemon;
    }

    // ========== Reset ==========

    /**
     * Resets all BattleMessageSubscriber static state between battles.
     */
    private static void reset() {
        // Battle state fields
        currentWeather = "";
        currentTerrain = "";
        weatherTurns = 0;
        terrainTurns = 0;
        trickRoomTurns = 0;
        weatherStartTurn = 0;
        terrainStartTurn = 0;
        hasWeatherRock = false;
        waterSportTurns = 0;
        mudSportTurns = 0;
        gravityTurns = 0;

        // Player/team state
        statStages.clear();
        pendingBatonPassStats.clear();
        screens.clear();
        hazards.clear();
        leechSeeded.clear();
        ingrained.clear();
        aquaRing.clear();
        hasSubstitute.clear();
        confused.clear();
        identified.clear();
        tailwind.clear();
        terastallized.clear();
        soaked.clear();
        burnedUp.clear();
        roosted.clear();
        megaEvolved.clear();
        magnetRise.clear();
        telekinesis.clear();
        smackDownGrounded.clear();
        pokemonMovePP.clear();

        // Side/id tracking
        localPlayerPokemon.clear();
        opponentPokemon.clear();
        ownerTextToSide.clear();

        // Misc
        transformedTypes.clear();
        heldItems.clear();
        doubleShocked.clear();
        lastBurnUpDoubleShockSide.clear();

        wonderRoomTurns = 0;
        magicRoomTurns = 0;
        hasLightClay = false;
        embargo.clear();
        healBlock.clear();
        // The subscription flag and last battle are cleared too, so the next battle starts
        // unsubscribed with no turn history.
        subscribed = false;
        lastBattle = null;
        lastTurnNumber = 0;
        currentTurnNumber = 0;
        lastPokemonName = null;
        currentActivePlayerPokemon = null;
        currentActiveOpponentPokemon = null;
        // Every pending slot holds a single name or side between a move message and its follow-up.
        // It is nulled here so a half-paired message cannot attach to the next battle.
        pendingStatMessage = null;
        pendingSoakPokemon = null;
        pendingTeraPokemon = null;
        pendingBurnUpPokemon = null;
        pendingDoubleShockPokemon = null;
        pendingMagnetRisePokemon = null;
        pendingTelekinesisMessage = null;
        pendingHealBlockPokemon = null;
        pendingEmbargoPokemon = null;
        pendingSafeguardSide = null;
        pendingLuckyChantSide = null;
        pendingMistSide = null;
        pendingSendOutTrainer = null;
        pendingTransformTypePokemon = null;
        pendingTransformTypeName = null;
        pendingIngrainPokemon = null;
        pendingAquaRingPokemon = null;
        pendingAddedType = null;
        pendingReflectTypePokemon = null;
        pendingReflectTypeTarget = null;
        pendingMeloettaFormPokemon = null;
        addedTypes.clear();
        reflectTypes.clear();
        meloettaForm.clear();
        // setLength(0) empties the final builder while keeping the same instance.
        messageBuffer.setLength(0);
        lastBufferMessageTime = 0;
        // Helper state in the renderer and colorizer is reset after this class's own state.
        TurnCounterRenderer.reset();
        BattleMessageColorizer.clearOpponentPokemon();
        RevealedBattleInfo.onBattleEnd();
        BattleLogManager.onBattleEnd();
        TeamBallClientData.clear();
    }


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
        if (pendingIngrainPokemon != null && lower.contains("its roots")) {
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
        if (pendingAquaRingPokemon != null && lower.trim().startsWith("surrounded") &&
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
    private static String stripOwnerPrefix(String name) {
        // The first rule that matches wins: "'s ", then " de ", " von ", " di ". The "'s " form
        // keeps the text after the last "'s "; the others keep the text before the first marker.
        // Example: "Vaporeon de Owner" gives "Vaporeon". A null name comes back as null.
        if (name == null) return null;

        // Check for possessive forms
        int apostropheIdx = name.lastIndexOf("'s ");
        // The index must be above 0, so a name that starts with "'s " is only trimmed.
        if (apostropheIdx > 0) {
            return name.substring(apostropheIdx + 3).trim();
        }

        // Check for French/Spanish possessive forms
        int deIdx = name.indexOf(" de ");
        if (deIdx > 0) {
            return name.substring(0, deIdx).trim();
        }

        // Check for German possessive
        int vonIdx = name.indexOf(" von ");
        if (vonIdx > 0) {
            return name.substring(0, vonIdx).trim();
        }

        // Check for Italian possessive
        int diIdx = name.indexOf(" di ");
        if (diIdx > 0) {
            return name.substring(0, diIdx).trim();
        }

        return name.trim();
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
        if (pendingHealBlockPokemon != null && lower.contains("healing")) {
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


    /**
     * Parses Safeguard messages
     *
     * KNOWLEDGE:
     * - "...the team cloaked themselves in Mystical Veil!" => set Safeguard (5 turns)
     * - "used Safeguard" => set Safeguard (5 turns)
     * - "...Safeguard wore off" => remove Safeguard
     *
     * Supports 2-line format for Safeguard activation.
     */
    private static void parseSafeguard(String text) {
        // Matching uses toLowerCase() with the default locale, and all the phrases checked are
        // lowercase ASCII.
        final String lower = text.toLowerCase();

        // Check for pending Safeguard continuation from previous message
        if (pendingSafeguardSide != null && lower.contains("mystical veil")) {
            setScreen(pendingSafeguardSide, "Safeguard", 5);
            CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] {} set Safeguard (5 turns) [from continuation]", pendingSafeguardSide);
            pendingSafeguardSide = null;
            return;
        }

        // Pattern: "used Safeguard" => set, "...wore off/faded/ended/no longer protected" => remove
        if (lower.contains("safeguard")) {
            final String pokemonName = extractPokemonName(text);
            final String side = determineSide(pokemonName, text);

            // Expiry wording is checked before "used safeguard", so a line containing both only
            // removes the screen.
            if (lower.contains("wore off") || lower.contains("faded") || lower.contains("ended") ||
                lower.contains("no longer protected")) {
                removeScreen(side, "Safeguard");
                CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] {} Safeguard ended", side);
            } else if (lower.contains("used safeguard")) {
                setScreen(side, "Safeguard", 5);
                CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] {} set Safeguard (5 turns)", side);
            }
        }

        // Handle multi-line format: "...the team cloaked themselves" then next line has "in Mystical Veil!"
        if (lower.contains("cloaked")) {
            // The side comes from the word "your" alone, and everything else is treated as the
            // opponent.
            final String side = lower.contains("your") ? "player" : "opponent";

            // Check if this message already contains "Mystical Veil" (single-line format)
            if (lower.contains("mystical veil")) {
                // Single-line format: set Safeguard immediately
                setScreen(side, "Safeguard", 5);
                CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] {} set Safeguard (5 turns) [from cloaked message]", side);
                // A completed single-line activation discards any older pending Safeguard.
                pendingSafeguardSide = null;
            } else {
                // Multi-line format: track as pending
                pendingSafeguardSide = side;
                CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Pending Safeguard for side: {}", side);
            }
        }
    }

    /**
     * Parses Mist messages
     *
     * KNOWLEDGE:
     * - "...the team became shrouded in Mist!" => set Mist (5 turns)
     * - "...no longer protected by Mist" => remove Mist
     * - "used Mist" => set Mist (5 turns)
     *
     * Supports 2-line format for Mist activation.
     * Ignores Misty Terrain (different from Mist move)
     */
    private static void parseMist(String text) {
        final String lower = text.toLowerCase();

        // Ignore Misty Terrain - it's different from Mist move
        final boolean isMistyTerrain = lower.contains("misty terrain");

        // Check for Mist expiration message (e.g., "...'s team is no longer protected by Mist!")
        // This runs BEFORE the continuation check
        if (!isMistyTerrain && (lower.contains("no longer protected by mist") ||
            (lower.contains("mist") && (lower.contains("wore off") || lower.contains("faded") || lower.contains("ended"))))) {
            // Determine which side the Mist is for
            String side;
            // "your" or "ally" is checked before the opponent words, so a line with both kinds of
            // word resolves to the player.
            if (lower.contains("your") || lower.contains("ally")) {
                side = "player";
            } else if (lower.contains("opposing") || lower.contains("foe") || lower.contains("enemy")) {
                side = "opponent";
            } else {
                // Try to extract Pokemon name and determine side
                final String pokemonName = extractPokemonName(text);
                side = determineSide(pokemonName, text);
            }
            removeScreen(side, "Mist");
            CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] {} Mist ended (no longer protected)", side);
            return;
        }

        // Check for pending Mist continuation from previous message
        if (pendingMistSide != null && !isMistyTerrain && lower.contains("shrouded in mist")) {
            setScreen(pendingMistSide, "Mist", 5);
            CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] {} set Mist (5 turns) [from continuation]", pendingMistSide);
            pendingMistSide = null;
            return;
        }

        // Pattern: "...the team became shrouded in Mist!" => set Mist (5 turns)
        if (lower.contains("team became")) {
            final String side = lower.contains("your") ? "player" : "opponent";
            if (lower.contains("shrouded in mist")) {
                setScreen(side, "Mist", 5);
                CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] {} set Mist (5 turns)", side);
            } else {
                // Track as pending for the next message
                pendingMistSide = side;
                CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Pending Mist for side: {}", side);
            }
            return;
        }

        // Pattern: "used Mist!" => set Mist (5 turns)
        // Only apply to actual Mist move, not Misty Terrain
        if (!isMistyTerrain && lower.contains("mist")) {
            final String pokemonName = extractPokemonName(text);
            final String side = determineSide(pokemonName, text);
            // Other lines that mention "mist" reach this point but change nothing.
            if (lower.contains("used mist")) {
                setScreen(side, "Mist", 5);
                CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] {} set Mist (5 turns) [from used mist]", side);
                return;
            }
        }
    }

    /**
     * Parses Lucky Chant messages
     *
     * KNOWLEDGE:
     * - "...shielded the team from critical hits!" => set Lucky Chant (5 turns)
     * - "used Lucky Chant" => set Lucky Chant (5 turns)
     * - "...Lucky Chant wore off" => remove Lucky Chant
     *
     * Supports 2-line format: first line sets pending, next line gives confirmation
     */
    private static void parseLuckyChant(String text) {
        final String lower = text.toLowerCase();

        // Check for pending Lucky Chant continuation from previous message
        if (pendingLuckyChantSide != null && (lower.contains("critical hits") || lower.contains("team from"))) {
            setScreen(pendingLuckyChantSide, "Lucky Chant", 5);
            CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] {} set Lucky Chant (5 turns) [from continuation]", pendingLuckyChantSide);
            pendingLuckyChantSide = null;
            return;
        }

        // Check for Lucky Chant activation
        if (lower.contains("lucky chant")) {
            final String pokemonName = extractPokemonName(text);
            final String side = determineSide(pokemonName, text);

            if (lower.contains("wore off") || lower.contains("faded") || lower.contains("ended")) {
                // Lucky Chant expiring
                removeScreen(side, "Lucky Chant");
                CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] {} Lucky Chant ended", side);
            } else if (lower.contains("used lucky chant")) {
                // Set Lucky Chant immediately when used
                setScreen(side, "Lucky Chant", 5);
                CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] {} set Lucky Chant (5 turns)", side);
            } else if (lower.contains("shielded")) {
                final String targetSide = lower.contains("your") ? "player" : "opponent";
                // If the message already mentions "critical hits", apply immediately
                if (lower.contains("critical hits")) {
                    setScreen(targetSide, "Lucky Chant", 5);
                    CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] {} set Lucky Chant (5 turns) [from shielded message]", targetSide);
                } else {
                    pendingLuckyChantSide = targetSide;
                    CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Pending Lucky Chant for side: {}", targetSide);
                }
            }
        }
    }

    /**
     * Parses Tailwind messages
     *
     * KNOWLEDGE:
     * - "...blew from behind!" => set Tailwind (4 turns)
     * - "...petered out!" => remove Tailwind
     * - Tailwind lasts exactly 4 turns
     */
    private static void parseTailwind(String text) {
        final String lower = text.toLowerCase();

        // Check for Tailwind-related messages
        if (lower.contains("tailwind")) {
            final String pokemonName = extractPokemonName(text);
            final String side = determineSide(pokemonName, text);

            // Expiry and activation both need "tailwind" on the same line. Expiry wins if a line
            // has words for both.
            if (lower.contains("petered out") || lower.contains("wore off") || lower.contains("subsided")) {
                // Tailwind expiring
                tailwind.remove(side);
                CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] {} Tailwind ended", side);
            } else if (lower.contains("blew from behind") || lower.contains("used tailwind")) {
                // Tailwind activating - set to 4 turns
                tailwind.put(side, 4);
                CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] {} Tailwind activated!", side);
            }
        }
    }

    /**
     * Parses Terastallization messages and extracts Pokemon + Tera type
     *
     * Supports multiple formats:
     * 1. Single-line: the "terastalliz" message already names the type
     * 2. Two-line: a "terastalliz" message without type, followed by a line naming the type
     * 3. "X has" line followed by a line like "terastallized into Type type!"
     */
    private static void parseTerastallization(String text) {
        final String lower = text.toLowerCase();
        CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] parseTerastallization checking: '{}'", text);

        // Check if this line contains the Tera type (continuation from previous message)
        if (pendingTeraPokemon != null) {
            final String teraType = extractTeraType(text);
            if (teraType != null) {
                final String pokemonLower = pendingTeraPokemon.toLowerCase();
                // Stored under the plain lowercase name and, when a side is known, under the side
                // key as well, so lookups with or without a side find it.
                terastallized.put(pokemonLower, teraType);
                // Also store with full side key
                if (pendingTeraSide != null) {
                    final String sidedKey = makeSidedKey(pendingTeraSide, pokemonLower);
                    terastallized.put(sidedKey, teraType);
                    CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] {} terastallized to {} type! (from continuation, side: {})",
                        pendingTeraPokemon, teraType, pendingTeraSide);
                } else {
                    CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] {} terastallized to {} type! (from continuation)",
                        pendingTeraPokemon, teraType);
                }
                pendingTeraPokemon = null;
                pendingTeraSide = null;
                return;
            } else if (lower.contains("terastalliz")) {
                // Another Tera message without a type - still waiting for type
                CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Still waiting for Tera type, pending: {}", pendingTeraPokemon);
                return;
            }
        }

        // Handle a message mentioning terastallization
        if (lower.contains("terastalliz")) {
            final String pokemonName = extractPokemonName(text);
            final String teraType = extractTeraType(text);

            CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Tera message - Pokemon: '{}', Type: '{}'", pokemonName, teraType);

            // Both name and type are needed to record at once. A "terastalliz" line with no
            // extractable name falls through to the bare return below and leaves the pending state
            // as it was.
            if (pokemonName != null && teraType != null) {
                // The type is already in this message
                final String pokemonLower = pokemonName.toLowerCase();
                final String side = determineSide(pokemonName, text);
                terastallized.put(pokemonLower, teraType);
                // Also store with full side key
                if (side != null) {
                    final String sidedKey = makeSidedKey(side, pokemonLower);
                    terastallized.put(sidedKey, teraType);
                    CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] {} terastallized to {} type! (side: {})",
                        pokemonName, teraType, side);
                } else {
                    CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] {} terastallized to {} type!", pokemonName, teraType);
                }
                pendingTeraPokemon = null;
                pendingTeraSide = null;
                return;
            } else if (pokemonName != null) {
                // No type in this message - wait for the next one
                pendingTeraPokemon = pokemonName;
                pendingTeraSide = determineSide(pokemonName, text);
                CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Pending Tera for: {}, side: {}, waiting for type", pokemonName, pendingTeraSide);
                return;
            }
            return;
        }

        // Handle "X has" line - the next message contains the Tera type
        if (lower.contains("'s ") && lower.trim().endsWith(" has") && !lower.contains("used")) {
            // Extract Pokemon name from "X has"
            final String pokemonName = extractPokemonName(text);
            if (pokemonName != null) {
                pendingTeraPokemon = pokemonName;
                pendingTeraSide = determineSide(pokemonName, text);
                CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Pending Tera (from 'has' line) for: {}, side: {}", pokemonName, pendingTeraSide);
            }
            return;
        }

        // Handle a continuation line that only names the type, e.g. "terastallized into Water type!"
        if (pendingTeraPokemon != null && (lower.contains("-type") || lower.contains(" type"))) {
            final String teraType = extractTeraType(text);
            if (teraType != null) {
                final String pokemonLower = pendingTeraPokemon.toLowerCase();
                terastallized.put(pokemonLower, teraType);
                // Also store with full side key
                if (pendingTeraSide != null) {
                    final String sidedKey = makeSidedKey(pendingTeraSide, pokemonLower);
                    terastallized.put(sidedKey, teraType);
                    CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] {} terastallized to {} type! (from type-only line, side: {})",
                        pendingTeraPokemon, teraType, pendingTeraSide);
                } else {
                    CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] {} terastallized to {} type! (from type-only line)",
                        pendingTeraPokemon, teraType);
                }
                pendingTeraPokemon = null;
                pendingTeraSide = null;
                return;
            }
        }

        // If we have a pending Tera and this is a different message with "used", clear it
        if (pendingTeraPokemon != null && lower.contains("used")) {
            CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Clearing pending Tera for {} (interrupted by move usage)", pendingTeraPokemon);
            // Only the pending name is cleared here, so a pending Tera is dropped by the first
            // unrelated line that contains "used".
            pendingTeraPokemon = null;
        }
    }

    /**
     * Extracts Tera type from text like "Rhyperior's Rock-type is" or "the Ice type"
     * Only extracts Tera types if we have a pending Tera OR the message has "terastalliz" keyword
     * This prevents extracting Tera types from regular battle messages
     * Supports all Pokemon types including Stellar
     */
    private static String extractTeraType(String text) {
        // Only extract Tera types if:
        // 1. This is a terastallization message (has "terastalliz" keyword), OR
        // 2. We have a pending Tera (meaning we're in the middle of processing a Tera message)
        final String lower = text.toLowerCase();
        // A line counts as Tera-related only if it says "terastalliz" or a Tera is already
        // pending. Any type word on a later line is read as the pending Pokemon's Tera type. Types
        // are tried in array order and the first match wins, so "stellar" is checked before the
        // others. Example: "terastallized into the Water type!" matches "water type" and returns
        // "Water".
        if (!lower.contains("terastalliz") && pendingTeraPokemon == null) {
            return null; // Not a Tera-related message, skip type extraction
        }

        // All Pokemon types that can be teras
        String[] types = {"stellar", "normal", "fire", "water", "electric", "grass", "ice",
                         "fighting", "poison", "ground", "flying", "psychic", "bug", "rock",
                         "ghost", "dragon", "dark", "steel", "fairy"};
        // Try multiple formats: "Type-type", "Type type", "the Type"
        for (String type : types) {
            if (lower.contains(type + "-type") || lower.contains(type + " type") || lower.contains("the " + type)) {
                // Capitalize first letter
                return type.substring(0, 1).toUpperCase() + type.substring(1);
            }
        }
        return null;
    }

    /**
     * Parses soak effect messages (target becomes pure Water type).
     *
     * Supports multiple formats:
     * 1. Single-line: "The opposing Baltoy transformed into the Water type!"
     * 2. Split lines: "X transformed into" followed by a line with "the Water type"
     * 3. Three lines: a "'s " line, then "Transformed into the Water", then "type!"
     *
     * Sets soaked status to true and tracks pending soak for multi-line format.
     */
    private static void parseSoak(String text) {
        final String lower = text.toLowerCase();

        // Last line of the 3-line format: "type!"
        if (lower.equals("type!") && pendingSoakPokemon != null) {
            soaked.put(pendingSoakPokemon.toLowerCase(), true);
            CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] {} was soaked (now pure Water type)! (3-line)", pendingSoakPokemon);
            pendingSoakPokemon = null;
            return;
        }

        // "transformed into the Water" without "type" on the same line
        // This sets pendingSoakPokemon to wait for "type!" on next line
        if (lower.contains("transformed into the water") && !lower.contains("type")) {
            final int idx = lower.indexOf("transformed into");
            // idx is never -1 here because the phrase was found above. At 0 the line starts with
            // "transformed into", so the name comes from the last "'s " line seen earlier instead.
            if (idx > 0) {
                final String beforeTransformed = text.substring(0, idx).trim();
                final String pokemonName = extractPokemonNameFromPrefix(beforeTransformed);
                if (pokemonName != null && !pokemonName.isEmpty()) {
                    pendingSoakPokemon = pokemonName;
                    CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Pending Soak (3-line) for: {}", pokemonName);
                }
            } else if (pendingSoakTarget != null) {
                // Line starts with "Transformed into the" - Pokemon was stored from "'s" detection
                pendingSoakPokemon = pendingSoakTarget;
                CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Pending Soak (3-line from target) for: {}", pendingSoakPokemon);
            }
            return;
        }

        // Continuation line containing "the Water type"
        if (lower.contains("the water type") && pendingSoakPokemon != null) {
            soaked.put(pendingSoakPokemon.toLowerCase(), true);
            CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] {} was soaked (now pure Water type)!", pendingSoakPokemon);
            pendingSoakPokemon = null;
            return;
        }

        // "transformed into" without "the water" (still waiting)
        if (lower.contains("transformed into") && !lower.contains("the water")) {
            final int idx = lower.indexOf("transformed into");
            if (idx > 0) {
                final String beforeTransformed = text.substring(0, idx).trim();
                final String pokemonName = extractPokemonNameFromPrefix(beforeTransformed);
                if (pokemonName != null && !pokemonName.isEmpty()) {
                    pendingSoakPokemon = pokemonName;
                    CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Pending Soak for: {}", pokemonName);
                }
            }
            return;
        }

        // Single-line format: "X transformed into the Water type!" => mark as soaked
        if (lower.contains("transformed into the water type")) {
            // Try to extract Pokemon from same message
            final int idx = lower.indexOf("transformed into the water type");
            // A line that starts with the phrase carries no name, so nothing is recorded in that
            // case.
            if (idx > 0) {
                final String beforeTransformed = text.substring(0, idx).trim();
                final String pokemonName = extractPokemonNameFromPrefix(beforeTransformed);
                if (pokemonName != null && !pokemonName.isEmpty()) {
                    soaked.put(pokemonName.toLowerCase(), true);
                    CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] {} was soaked (now pure Water type)!", pokemonName);
                }
            }
        }

        // Track last Pokemon with "'s " that could be a soak target
        // Skipped for lines with "transformed", "used", "type" or "fainted"
        if (text.contains("'s ") && !lower.contains("transformed") && !lower.contains("used") &&
            !lower.contains("type") && !lower.contains("fainted")) {
            final String pokemonName = extractPokemonNameFromPrefix(text);
            if (pokemonName != null && !pokemonName.isEmpty()) {
                pendingSoakTarget = pokemonName;
            }
        }
    }

    /**
     * Helper to extract Pokemon name from "The opposing Klink", "Wild Klink" or "Trainer's Klink".
     * Returns the trimmed remainder, which may be empty.
     */
    private static String extractPokemonNameFromPrefix(String prefix) {
        // Remove "The opposing " or "Wild " prefix
        String pokemonName = prefix;
        // The prefixes are matched case-sensitively against the original text, so "the opposing "
        // in lower case is not stripped.
        if (pokemonName.startsWith("The opposing ")) {
            pokemonName = pokemonName.substring("The opposing ".length());
        } else if (pokemonName.startsWith("Wild ")) {
            pokemonName = pokemonName.substring("Wild ".length());
        }
        // Keep only what follows the last "'s "
        if (pokemonName.contains("'s ")) {
            final int apostropheIdx = pokemonName.lastIndexOf("'s ");
            // Skips the three characters of "'s ". Example: "Trainer's Klink" has the match at 7,
            // so substring(10) is "Klink". Using lastIndexOf keeps only the final owner segment.
            pokemonName = pokemonName.substring(apostropheIdx + 3);
        }
        return pokemonName.trim();
    }

    /**
     * Checks if a Pokemon is soaked (now pure Water type) using its side-specific key.
     * Returns false when no side is given.
     */
    public static boolean isSoaked(String side, String pokemonName) {
        if (pokemonName == null) return false;
        // A null or empty side always gives false, so the plain-name entries written by parseSoak
        // are reachable only through the one-argument overload.
        if (side == null || side.isEmpty()) {
            return false;
        }
        final String sidedKey = makeSidedKey(side, pokemonName);
        return soaked.containsKey(sidedKey);
    }

    /**
     * Checks if a Pokemon is soaked without requiring a side parameter.
     * Checks the simple key and the player and opponent side keys.
     */
    public static boolean isSoaked(String pokemonName) {
        if (pokemonName == null) return false;
        final String lower = pokemonName.toLowerCase();

        // Check simple key first
        if (soaked.containsKey(lower)) {
            return true;
        }

        // Check side-prefixed keys
        if (soaked.containsKey(makeSidedKey("player", lower))) {
            return true;
        }
        if (soaked.containsKey(makeSidedKey("opponent", lower))) {
            return true;
        }

        return false;
    }

    /**
     * Parses Burn Up messages (Fire type move that makes the user lose its Fire type).
     *
     * KNOWLEDGE:
     * - "X used Burn Up!" => pending Burn Up for "X"
     * - "???'s type!" => apply Burn Up to pending Pokemon
     * - "X burned itself out" => apply Burn Up to "X"
     */
    private static void parseBurnUp(String text) {
        final String lower = text.toLowerCase();

        // Pattern: "X used Burn Up!" => pending Burn Up
        if (lower.contains("used burn up")) {
            final String pokemonName = extractPokemonName(text);
            if (pokemonName != null) {
                pendingBurnUpPokemon = pokemonName;
                CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Burn Up used by: {}", pokemonName);
            }
            return;
        }

        // Pattern: "???'s type!" => Burn Up applied to pending Pokemon
        if (lower.contains("???") && lower.contains("type!")) {
            // Burn Up and Double Shock both react to this same "???...type!" line. Each one
            // applies only if its own pending name is set, and each pending name stays set across
            // unrelated lines until such a line arrives.
            if (pendingBurnUpPokemon != null) {
                burnedUp.put(pendingBurnUpPokemon.toLowerCase(), true);
                CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] {} used Burn Up and lost Fire type!", pendingBurnUpPokemon);
                pendingBurnUpPokemon = null;
                return;
            }
        }

        // Check for "burned itself out" message which confirms Burn Up
        if (lower.contains("burned itself out")) {
            final int idx = lower.indexOf("burned itself out");
            if (idx > 0) {
                // Everything before the phrase is kept, so "The opposing Klink burned itself out!"
                // is stored under "the opposing klink".
                final String pokemonName = text.substring(0, idx).trim();
                // Remove trailing "'s" if present
                String name = pokemonName;
                // Strips a trailing "'s" so that "Klink's burned itself out" is stored as "klink".
                if (name.endsWith("'s")) {
                    name = name.substring(0, name.length() - 2);
                }
                burnedUp.put(name.toLowerCase(), true);
                CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] {} used Burn Up and lost Fire type!", name);
            }
        }
    }

    /**
     * Parses Double Shock messages (Electric type move that makes the user lose its Electric type).
     *
     * KNOWLEDGE:
     * - "Zapdos used Double Shock!" => pending Double Shock for "Zapdos"
     * - "???'s type!" => apply Double Shock to pending Pokemon
     */
    private static void parseDoubleShock(String text) {
        final String lower = text.toLowerCase();

        // Pattern: "Zapdos used Double Shock!" => pending Double Shock
        if (lower.contains("used double shock")) {
            final String pokemonName = extractPokemonName(text);
            if (pokemonName != null) {
                pendingDoubleShockPokemon = pokemonName;
                CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Double Shock used by: {}", pokemonName);
            }
            return;
        }

        // Pattern: "???'s type!" => Double Shock applied to pending Pokemon
        if (lower.contains("???") && lower.contains("type!")) {
            if (pendingDoubleShockPokemon != null) {
                doubleShocked.put(pendingDoubleShockPokemon.toLowerCase(), true);
                CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] {} used Double Shock and lost Electric type!", pendingDoubleShockPokemon);
                pendingDoubleShockPokemon = null;
                return;
            }
        }
    }

    /**
     * Checks if a Pokemon has used Double Shock and lost its Electric type.
     */
    public static boolean hasDoubleShocked(String side, String pokemonName) {
        if (pokemonName == null) return false;
        if (side == null || side.isEmpty()) {
            return false;
        }
        // The name goes into the key without lowercasing, unlike the one-argument overload below.
        final String sidedKey = makeSidedKey(side, pokemonName);
        return doubleShocked.containsKey(sidedKey);
    }

    /**
     * Checks if a Pokemon has used Double Shock (any side).
     */
    public static boolean hasDoubleShocked(String pokemonName) {
        if (pokemonName == null) return false;
        final String lower = pokemonName.toLowerCase();

        // The one-argument overload lowercases the name before checking the plain key and then
        // both side keys.
        if (doubleShocked.containsKey(lower)) {
            return true;
        }

        if (doubleShocked.containsKey(makeSidedKey("player", lower))) {
            return true;
        }
        if (doubleShocked.containsKey(makeSidedKey("opponent", lower))) {
            return true;
        }

        return false;
    }

    /**
     * Parses Meloetta form change messages (Relic Song form toggle).
     *
     * KNOWLEDGE:
     * - "used Relic Song!" => pending Meloetta form change
     * - "...Pirouette form" => form = "pirouette" (Normal/Fighting)
     * - "...Aria form" => form = "aria" (Normal/Psychic)
     * - Untranslated key fragments "formechange.defaul", "t.temporary.end" or
     *   "formechange.default.temporary.end" => temporary form ended, Pirouette entries are cleared
     */
    private static void parseMeloettaFormChange(String text) {
        final String lower = text.toLowerCase();

        // Pattern 1: "used Relic Song!" => pending Meloetta form change
        if (lower.contains("used relic song")) {
            final String pokemonName = extractPokemonName(text);
            // Only names containing "meloetta", in any case, start a pending form change. Relic
            // Song used by anything else is ignored.
            if (pokemonName != null && pokemonName.toLowerCase().contains("meloetta")) {
                pendingMeloettaFormPokemon = pokemonName;
                CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Relic Song used by Meloetta: {}", pokemonName);
            }
            return;
        }

        // Pattern 2: untranslated "temporary form ended" key (possibly split across lines)
        if (lower.contains("formechange.defaul") ||
            lower.contains("t.temporary.end") ||
            lower.contains("formechange.default.temporary.end")) {
            // Toggle is returning to Aria form - clear any Pirouette state
            meloettaForm.entrySet().removeIf(entry -> entry.getValue().equals("pirouette"));
            CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Meloetta reverted to Aria form (Normal/Psychic) - temporary form ended");
            pendingMeloettaFormPokemon = null;
            return;
        }

        // Pattern 3: "transformed into its" without "form" - the form name follows on the next line
        if (lower.contains("transformed into its") && !lower.contains("form")) {
            // Only track if we don't already have a pending Pokemon
            if (pendingMeloettaFormPokemon == null) {
                final String pokemonName = extractPokemonName(text);
                if (pokemonName != null && pokemonName.toLowerCase().contains("meloetta")) {
                    pendingMeloettaFormPokemon = pokemonName;
                    CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Meloetta transforming (from combined text): {}", pokemonName);
                }
            }
            return;
        }

        // Pattern 4: "Pirouette form" → Normal/Fighting
        if (lower.contains("pirouette form")) {
            // The pending name takes precedence over any name found on this line.
            final String pokemonName = pendingMeloettaFormPokemon != null ? pendingMeloettaFormPokemon : extractPokemonName(text);
            if (pokemonName != null) {
                meloettaForm.put(pokemonName.toLowerCase(), "pirouette");
                CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Meloetta transformed to Pirouette form (Normal/Fighting): {}", pokemonName);
            } else {
                // Fallback: assume it's Meloetta if pattern matches
                meloettaForm.put("meloetta", "pirouette");
                CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Meloetta transformed to Pirouette form (Normal/Fighting)");
            }
            pendingMeloettaFormPokemon = null;
            return;
        }

        // Pattern 5: "Aria form" → Normal/Psychic
        if (lower.contains("aria form")) {
            final String pokemonName = pendingMeloettaFormPokemon != null ? pendingMeloettaFormPokemon : extractPokemonName(text);
            if (pokemonName != null) {
                meloettaForm.put(pokemonName.toLowerCase(), "aria");
                CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Meloetta transformed to Aria form (Normal/Psychic): {}", pokemonName);
            } else {
                // Fallback: assume it's Meloetta if pattern matches
                meloettaForm.put("meloetta", "aria");
                CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Meloetta transformed to Aria form (Normal/Psychic)");
            }
            pendingMeloettaFormPokemon = null;
            return;
        }
    }

    /**
     * Gets the current Meloetta form for a Pokemon.
     * Returns "aria" (Normal/Psychic) or "pirouette" (Normal/Fighting), or null if unknown.
     */
    public static String getMeloettaForm(String pokemonName) {
        if (pokemonName == null) return null;
        final String form = meloettaForm.get(pokemonName.toLowerCase());
        if (form != null) {
            return form;
        }
        // Fallback: check for "meloetta" key
        return meloettaForm.get("meloetta");
    }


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
            if (lower.contains("type!")) {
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
                        Object side1Actors = getActors.invoke(side1);
                        
                        if (side1Actors instanceof Iterable<?>) {
                            boolean found = false;
                            for (Object actor : (Iterable<?>) side1Actors) {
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
                        Object side1Actors = getActors.invoke(side1);
                        
                        if (side1Actors instanceof Iterable<?>) {
                            boolean found = false;
                            for (Object actor : (Iterable<?>) side1Actors) {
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
                        Object side1Actors = getActors.invoke(side1);
                        
                        if (side1Actors instanceof Iterable<?>) {
                            boolean foundOnSide1 = false;
                            for (Object actor : (Iterable<?>) side1Actors) {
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


    // ==================== Query Methods ====================

    /**
     * Get the terastallized type of a Pokemon, if any, without side context.
     * Tries a direct match first, then a partial name match.
     */
    public static String getTeraType(String pokemonName) {
        if (pokemonName == null) return null;
        String lowerName = pokemonName.toLowerCase();

        // Check chat-parsed state
        String type = terastallized.get(lowerName);
        if (type != null) {
            CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Found Tera type '{}' for '{}' (direct match)", type, pokemonName);
            return type;
        }

        // Try partial match in chat state
        for (Map.Entry<String, String> entry : terastallized.entrySet()) {
            // The match goes both ways, so "pikachu" finds a key "pikachurocks" and also a key
            // "chu". Sided keys are not skipped here, unlike the side-aware overload. When several
            // keys match, the winner depends on ConcurrentHashMap iteration order, which is
            // undefined.
            if (entry.getKey().contains(lowerName) || lowerName.contains(entry.getKey())) {
                CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Found Tera type '{}' for '{}' (partial match: {})", entry.getValue(), pokemonName, entry.getKey());
                return entry.getValue();
            }
        }

        return null;
    }

    /**
     * Get the terastallized type of a Pokemon, if any, with side context.
     * This is the recommended method to use to prevent incorrect side assignment.
     * @param side The side of the Pokemon ("player", "opponent", or null for unknown)
     * @param pokemonName The Pokemon name
     * @return The terastallized type if found, null otherwise
     */
    public static String getTeraType(String side, String pokemonName) {
        // Lookup order: the sided key first when a side is given, then the bare name, then partial
        // matches among non-sided keys only.
        if (pokemonName == null) return null;
        String lowerName = pokemonName.toLowerCase();

        // If side is provided, look in the exact sided key
        if (side != null && !side.isEmpty()) {
            String sidedKey = makeSidedKey(side, lowerName);
            String type = terastallized.get(sidedKey);
            if (type != null) {
                return type;
            }
        }

        // Fallback to non-sided lookup
        String type = terastallized.get(lowerName);
        if (type != null) {
            return type;
        }

        // Try partial match in non-sided state
        for (Map.Entry<String, String> entry : terastallized.entrySet()) {
            String key = entry.getKey();
            // Skip sided keys in partial match to avoid wrong side assignments
            if (key.startsWith("player_") || key.startsWith("opponent_")) {
                continue;
            }
            // Check bidirectional contains for partial match
            if (key.contains(lowerName) || lowerName.contains(key)) {
                return entry.getValue();
            }
        }

        return null;
    }

    /**
     * Check if a Pokemon is terastallized.
     */
    public static boolean isTerastallized(String pokemonName) {
        return getTeraType(pokemonName) != null;
    }

    /**
     * Check if a Pokemon is terastallized, with side context.
     * This is the recommended method to use to prevent incorrect side assignment.
     */
    public static boolean isTerastallized(String side, String pokemonName) {
        return getTeraType(side, pokemonName) != null;
    }

    /**
     * Check if a Pokemon is Ingrained.
     */
    public static boolean isIngrained(String side, String pokemonName) {
        if (pokemonName == null) return false;

        // With a null or empty side this returns false. It does not fall back to the non-sided
        // key, unlike getTeraType(side, name). The same holds for the other side-aware status
        // checks.
        if (side != null && !side.isEmpty()) {
            String sidedKey = makeSidedKey(side, pokemonName);
            Boolean val = ingrained.get(sidedKey);
            return val != null && val;
        }

        return false;
    }

    /**
     * Check if a Pokemon is Ingrained.
     */
    public static boolean isIngrained(String pokemonName) {
        if (pokemonName == null) return false;
        String lowerName = pokemonName.toLowerCase();

        // True if the bare name or either sided key is set. Without a side, a status on one side
        // also shows for a same-named Pokemon on the other side.
        if (ingrained.containsKey(lowerName) && ingrained.get(lowerName)) {
            return true;
        }
        if (ingrained.containsKey(makeSidedKey("player", lowerName)) && ingrained.get(makeSidedKey("player", lowerName))) {
            return true;
        }
        if (ingrained.containsKey(makeSidedKey("opponent", lowerName)) && ingrained.get(makeSidedKey("opponent", lowerName))) {
            return true;
        }

        return false;
    }

    /**
     * Check if a Pokemon has Aqua Ring.
     */
    public static boolean hasAquaRing(String side, String pokemonName) {
        if (pokemonName == null) return false;

        if (side != null && !side.isEmpty()) {
            String sidedKey = makeSidedKey(side, pokemonName);
            Boolean val = aquaRing.get(sidedKey);
            return val != null && val;
        }

        return false;
    }

    /**
     * Check if a Pokemon has Aqua Ring.
     */
    public static boolean hasAquaRing(String pokemonName) {
        if (pokemonName == null) return false;
        String lowerName = pokemonName.toLowerCase();

        if (aquaRing.containsKey(lowerName) && aquaRing.get(lowerName)) {
            return true;
        }
        if (aquaRing.containsKey(makeSidedKey("player", lowerName)) && aquaRing.get(makeSidedKey("player", lowerName))) {
            return true;
        }
        if (aquaRing.containsKey(makeSidedKey("opponent", lowerName)) && aquaRing.get(makeSidedKey("opponent", lowerName))) {
            return true;
        }

        return false;
    }

    /**
     * Check if a Pokemon is affected by Embargo.
     */
    public static boolean hasEmbargo(String side, String pokemonName) {
        if (pokemonName == null) return false;

        if (side != null && !side.isEmpty()) {
            String sidedKey = makeSidedKey(side, pokemonName);
            Integer val = embargo.get(sidedKey);
            return val != null && val > 0;
        }

        return false;
    }

    /**
     * Check if a Pokemon is affected by Embargo.
     */
    public static boolean hasEmbargo(String pokemonName) {
        if (pokemonName == null) return false;
        String lowerName = pokemonName.toLowerCase();

        // Counter maps count as active only above 0. A stored 0 or negative turn count reads as
        // not affected.
        if (embargo.containsKey(lowerName) && embargo.get(lowerName) > 0) {
            return true;
        }
        if (embargo.containsKey(makeSidedKey("player", lowerName)) && embargo.get(makeSidedKey("player", lowerName)) > 0) {
            return true;
        }
        if (embargo.containsKey(makeSidedKey("opponent", lowerName)) && embargo.get(makeSidedKey("opponent", lowerName)) > 0) {
            return true;
        }

        return false;
    }

    /**
     * Check if a Pokemon is affected by Heal Block.
     */
    public static boolean hasHealBlock(String side, String pokemonName) {
        if (pokemonName == null) return false;

        if (side != null && !side.isEmpty()) {
            String sidedKey = makeSidedKey(side, pokemonName);
            Integer val = healBlock.get(sidedKey);
            return val != null && val > 0;
        }

        return false;
    }

    /**
     * Check if a Pokemon is affected by Heal Block.
     */
    public static boolean hasHealBlock(String pokemonName) {
        if (pokemonName == null) return false;
        String lowerName = pokemonName.toLowerCase();

        if (healBlock.containsKey(lowerName) && healBlock.get(lowerName) > 0) {
            return true;
        }
        if (healBlock.containsKey(makeSidedKey("player", lowerName)) && healBlock.get(makeSidedKey("player", lowerName)) > 0) {
            return true;
        }
        if (healBlock.containsKey(makeSidedKey("opponent", lowerName)) && healBlock.get(makeSidedKey("opponent", lowerName)) > 0) {
            return true;
        }

        return false;
    }

    /**
     * Check if a Pokemon is Leech Seeded, with side context.
     * This is the recommended method to use to prevent incorrect side assignment.
     */
    public static boolean isLeechSeeded(String side, String pokemonName) {
        if (pokemonName == null) return false;

        // Try with side context first
        if (side != null && !side.isEmpty()) {
            String sidedKey = makeSidedKey(side, pokemonName);
            Boolean val = leechSeeded.get(sidedKey);
            return val != null && val;
        }

        return false;
    }

    /**
     * Check if a Pokemon is Leech Seeded.
     */
    public static boolean isLeechSeeded(String pokemonName) {
        if (pokemonName == null) return false;
        String lowerName = pokemonName.toLowerCase();

        // Try exact match first
        if (leechSeeded.containsKey(lowerName) && leechSeeded.get(lowerName)) {
            return true;
        }
        // Try player side
        if (leechSeeded.containsKey(makeSidedKey("player", lowerName)) && leechSeeded.get(makeSidedKey("player", lowerName))) {
            return true;
        }
        // Try opponent side
        if (leechSeeded.containsKey(makeSidedKey("opponent", lowerName)) && leechSeeded.get(makeSidedKey("opponent", lowerName))) {
            return true;
        }

        return false;
    }

    /**
     * Check if a Pokemon has a Substitute active, with side context.
     * This is the recommended method to use to prevent incorrect side assignment.
     */
    public static boolean hasSubstitute(String side, String pokemonName) {
        if (pokemonName == null) return false;

        if (side != null && !side.isEmpty()) {
            String sidedKey = makeSidedKey(side, pokemonName);
            Boolean val = hasSubstitute.get(sidedKey);
            return val != null && val;
        }

        return false;
    }

    /**
     * Check if a Pokemon has a Substitute active.
     */
    public static boolean hasSubstitute(String pokemonName) {
        if (pokemonName == null) return false;
        String lowerName = pokemonName.toLowerCase();

        // Try exact match first
        if (hasSubstitute.containsKey(lowerName) && hasSubstitute.get(lowerName)) {
            return true;
        }
        // Try player side
        if (hasSubstitute.containsKey(makeSidedKey("player", lowerName)) && hasSubstitute.get(makeSidedKey("player", lowerName))) {
            return true;
        }
        // Try opponent side
        if (hasSubstitute.containsKey(makeSidedKey("opponent", lowerName)) && hasSubstitute.get(makeSidedKey("opponent", lowerName))) {
            return true;
        }

        return false;
    }

    /**
     * Check if a Pokemon is Confused, with side context.
     * This is the recommended method to use to prevent incorrect side assignment.
     */
    public static boolean isConfused(String side, String pokemonName) {
        if (pokemonName == null) return false;

        if (side != null && !side.isEmpty()) {
            String sidedKey = makeSidedKey(side, pokemonName);
            Boolean val = confused.get(sidedKey);
            return val != null && val;
        }

        return false;
    }

    /**
     * Check if a Pokemon is Confused.
     */
    public static boolean isConfused(String pokemonName) {
        if (pokemonName == null) return false;
        String lowerName = pokemonName.toLowerCase();

        if (confused.containsKey(lowerName) && confused.get(lowerName)) {
            return true;
        }
        if (confused.containsKey(makeSidedKey("player", lowerName)) && confused.get(makeSidedKey("player", lowerName))) {
            return true;
        }
        if (confused.containsKey(makeSidedKey("opponent", lowerName)) && confused.get(makeSidedKey("opponent", lowerName))) {
            return true;
        }

        return false;
    }

    /**
     * Check if a Pokemon is Identified (exposed by Foresight/Odor Sleuth), with side context.
     * This is the recommended method to use to prevent incorrect side assignment.
     */
    public static boolean isIdentified(String side, String pokemonName) {
        if (pokemonName == null) return false;

        if (side != null && !side.isEmpty()) {
            String sidedKey = makeSidedKey(side, pokemonName);
            Boolean val = identified.get(sidedKey);
            return val != null && val;
        }

        return false;
    }

    /**
     * Check if a Pokemon is Identified.
     */
    public static boolean isIdentified(String pokemonName) {
        if (pokemonName == null) return false;
        String lowerName = pokemonName.toLowerCase();

        if (identified.containsKey(lowerName) && identified.get(lowerName)) {
            return true;
        }
        if (identified.containsKey(makeSidedKey("player", lowerName)) && identified.get(makeSidedKey("player", lowerName))) {
            return true;
        }
        if (identified.containsKey(makeSidedKey("opponent", lowerName)) && identified.get(makeSidedKey("opponent", lowerName))) {
            return true;
        }

        return false;
    }

    /**
     * Check if a Pokemon name is the local player's Pokemon.
     */
    public static boolean isLocalPlayerPokemon(String pokemonName) {
        if (pokemonName == null) return false;
        // Both ownership sets are looked up by the lowercase name, so entries must be stored
        // lowercase to be found.
        return localPlayerPokemon.contains(pokemonName.toLowerCase());
    }

    /**
     * Check if a Pokemon name is an opponent's Pokemon.
     */
    public static boolean isOpponentPokemon(String pokemonName) {
        if (pokemonName == null) return false;
        return opponentPokemon.contains(pokemonName.toLowerCase());
    }

    /**
     * Get all tracked opponent Pokemon names.
     */
    public static List<String> getTrackedOpponentPokemon() {
        // A snapshot copy; later changes to the set don't show in it.
        return new ArrayList<>(opponentPokemon);
    }

    /**
     * Clear volatile status for a specific Pokemon (e.g., on switch-out or faint).
     */
    public static void clearVolatileStatus(String pokemonName) {
        if (pokemonName == null) return;
        String lowerName = pokemonName.toLowerCase();

        // Entries under the bare name or a sided key for it ("player_garchomp") are removed, ignoring
        // case. Terastallized, embargo, heal block, held items and move PP are left as they are, so
        // they outlive a switch-out or faint.
        leechSeeded.entrySet().removeIf(e -> isKeyFor(e.getKey(), lowerName));
        ingrained.entrySet().removeIf(e -> isKeyFor(e.getKey(), lowerName));
        aquaRing.entrySet().removeIf(e -> isKeyFor(e.getKey(), lowerName));
        hasSubstitute.entrySet().removeIf(e -> isKeyFor(e.getKey(), lowerName));
        confused.entrySet().removeIf(e -> isKeyFor(e.getKey(), lowerName));
        identified.entrySet().removeIf(e -> isKeyFor(e.getKey(), lowerName));
        soaked.entrySet().removeIf(e -> isKeyFor(e.getKey(), lowerName));
        burnedUp.entrySet().removeIf(e -> isKeyFor(e.getKey(), lowerName));
        magnetRise.entrySet().removeIf(e -> isKeyFor(e.getKey(), lowerName));
        telekinesis.entrySet().removeIf(e -> isKeyFor(e.getKey(), lowerName));
        smackDownGrounded.entrySet().removeIf(e -> isKeyFor(e.getKey(), lowerName));
        transformedTypes.entrySet().removeIf(e -> isKeyFor(e.getKey(), lowerName));
        addedTypes.entrySet().removeIf(e -> isKeyFor(e.getKey(), lowerName));

        CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Cleared volatile status for {}", pokemonName);
    }

    private static boolean isKeyFor(String key, String lowerName) {
        String lowerKey = key.toLowerCase();
        return lowerKey.equals(lowerName) || extractNameFromSidedKey(lowerKey).equals(lowerName);
    }

    /**
     * Parse "X used Y!" messages to track move PP usage.
     */
    private static void parseMoveUsed(String text) {
        String lowerText = text.toLowerCase();

        if (!lowerText.contains(" used ")) return;

        int usedIdx = lowerText.indexOf(" used ");
        // Rejects text that starts with " used ", because no Pokemon name comes before it.
        if (usedIdx <= 0) return;

        String pokemonName = text.substring(0, usedIdx).trim();
        // 6 is the length of " used ". For "The opposing Pikachu used Thunderbolt!" this gives the
        // name "The opposing Pikachu" and the move "Thunderbolt".
        String afterUsed = text.substring(usedIdx + 6); // Skip " used "

        // Extract move name before '!'
        int endIdx = afterUsed.indexOf('!');
        // Needs a '!' with at least one character before it. Text without one is not treated as a
        // move.
        if (endIdx <= 0) return;
        String moveName = afterUsed.substring(0, endIdx).trim();

        // Clean Pokemon name for display
        String displayPokemonName = pokemonName;
        if (displayPokemonName.contains("'s ")) {
            // Uses the last "'s ", so for "X's Y's Pikachu" the display name is "Pikachu".
            int possessIdx = displayPokemonName.lastIndexOf("'s ");
            displayPokemonName = displayPokemonName.substring(possessIdx + 3);
        }

        // Determine if this is local player's or opponent's Pokemon
        String lowerDisplayName = displayPokemonName.toLowerCase();
        // A name that matches no rule below stays on the local side, so unknown Pokemon without an
        // owner prefix have their moves counted.
        boolean isOpponent = false;

        // Check for "The opposing " or "The foe's " prefix
        if (pokemonName.toLowerCase().startsWith("the opposing ") ||
            pokemonName.toLowerCase().startsWith("the foe's ")) {
            isOpponent = true;
            // Clean up the display name
            if (displayPokemonName.toLowerCase().startsWith("opposing ")) {
                displayPokemonName = displayPokemonName.substring(9);
            }
            if (displayPokemonName.toLowerCase().startsWith("foe's ")) {
                displayPokemonName = displayPokemonName.substring(6);
            }
        } else if (opponentPokemon.contains(lowerDisplayName)) {
            isOpponent = true;
        } else if (localPlayerPokemon.contains(lowerDisplayName)) {
            isOpponent = false;
        } else if (pokemonName.contains("'s ")) {
            // "X's Y used Z" pattern - check if X is the local player
            String owner = pokemonName.substring(0, pokemonName.indexOf("'s ")).trim();
            // Strips one leading and one trailing underscore from both names before the
            // case-insensitive compare, so "_Name_" matches "name". With no local player name the
            // owner is compared with "", so any named owner counts as an opponent.
            String cleanOwner = owner.replaceAll("^_", "").replaceAll("_$", "");
            String cleanLocal = localPlayerName != null ?
                localPlayerName.replaceAll("^_", "").replaceAll("_$", "") : "";
            isOpponent = !cleanOwner.equalsIgnoreCase(cleanLocal);
        }

        // Only track local player's Pokemon move usage
        if (!isOpponent) {
            // Try exact match first, then fall back to searching all Pokemon
            decrementMovePPWithFallback(displayPokemonName, moveName);
        }
    }

    /**
     * Decrement PP with fallback: try exact match first, then search all Pokemon.
     * This handles cases where move usage is parsed but Pokemon name tracking is limited.
     */
    private static void decrementMovePPWithFallback(String pokemonName, String moveName) {
        String lowerPokemon = pokemonName.toLowerCase();
        String lowerMove = moveName.toLowerCase();

        // Try exact match first
        Map<String, int[]> movePP = pokemonMovePP.get(lowerPokemon);
        // An exact hit ends the search even at 0 PP, so the fallback never takes PP from another
        // Pokemon whose name did match.
        if (movePP != null && movePP.containsKey(lowerMove)) {
            int[] pp = movePP.get(lowerMove);
            // PP stops at 0 and never goes negative. A move used at 0 PP is only ignored.
            if (pp[0] > 0) {
                pp[0]--;
                CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] {} used {} - PP now {}/{}", pokemonName, moveName, pp[0], pp[1]);
            }
            return;
        }

        // Fallback: search all tracked Pokemon for this move
        for (var entry : pokemonMovePP.entrySet()) {
            Map<String, int[]> moves = entry.getValue();
            if (moves.containsKey(lowerMove)) {
                int[] pp = moves.get(lowerMove);
                if (pp[0] > 0) {
                    pp[0]--;
                    CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] {} used {} (fallback via {}) - PP now {}/{}",
                        pokemonName, moveName, entry.getKey(), pp[0], pp[1]);
                }
                return;
            }
        }

        CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] No PP tracked for move {} (Pokemon: {})", moveName, pokemonName);
    }

    /**
     * Decrement PP after a move is used.
     */
    private static void decrementMovePP(String pokemonName, String moveName) {
        // Unlike the fallback variant, this only touches the named Pokemon and never searches
        // others.
        String lowerPokemon = pokemonName.toLowerCase();
        String lowerMove = moveName.toLowerCase();

        Map<String, int[]> movePP = pokemonMovePP.get(lowerPokemon);
        if (movePP == null) {
            CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] No PP tracked for {} yet, cannot decrement {}", pokemonName, moveName);
            return;
        }

        int[] pp = movePP.get(lowerMove);
        if (pp == null) {
            CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Move {} not tracked for {}", moveName, pokemonName);
            return;
        }

        if (pp[0] > 0) {
            pp[0]--;
            CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] {} used {} - PP now {}/{}", pokemonName, moveName, pp[0], pp[1]);
        }
    }

    /**
     * Initialize PP tracking for a move.
     */
    public static void initializeMovePP(String pokemonName, String moveName, int currentPP, int maxPP) {
        // Null names throw here; there is no null guard.
        String lowerPokemon = pokemonName.toLowerCase();
        String lowerMove = moveName.toLowerCase();

        // First write wins. A later call for the same move keeps the existing array, so PP already
        // spent in battle is not overwritten by a fresh reading. A value can only be replaced by
        // removing the entry first.
        Map<String, int[]> movePP = pokemonMovePP.computeIfAbsent(lowerPokemon, k -> new ConcurrentHashMap<>());
        // Only initialize if not already tracked
        if (!movePP.containsKey(lowerMove)) {
            movePP.put(lowerMove, new int[]{currentPP, maxPP});
            CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Initialized PP for {}'s {}: {}/{}", pokemonName, moveName, currentPP, maxPP);
        }
    }

    /**
     * Get the PP info for a move (for rendering in the briefing).
     * @return array of [currentPP, maxPP] or null if not tracked
     */
    public static int[] getMovePP(String pokemonName, String moveName) {
        if (pokemonName == null || moveName == null) return null;

        String lowerPokemon = pokemonName.toLowerCase();
        String lowerMove = moveName.toLowerCase();

        Map<String, int[]> movePP = pokemonMovePP.get(lowerPokemon);
        if (movePP == null) return null;

        // Returns the live array stored in the map, not a copy. Decrements made later show through
        // to the caller, and a caller's writes change the tracked PP.
        return movePP.get(lowerMove);
    }

    /**
     * Check if we have any PP tracking data for this Pokemon.
     */
    public static boolean hasPPDataFor(String pokemonName) {
        if (pokemonName == null) return false;
        return pokemonMovePP.containsKey(pokemonName.toLowerCase());
    }

    /**
     * Get the PP info for a move from the first tracked Pokemon that knows it.
     * This handles fuzzy matching when Pokemon names don't align exactly.
     * @return array of [currentPP, maxPP] or null if not tracked
     */
    public static int[] getMovePPForAnyPokemon(String moveName) {
        if (moveName == null) return null;

        String lowerMove = moveName.toLowerCase();

        // Search all tracked Pokemon
        for (var entry : pokemonMovePP.entrySet()) {
            Map<String, int[]> moves = entry.getValue();
            if (moves.containsKey(lowerMove)) {
                // Returns the first Pokemon in iteration order that knows the move, with no fixed
                // order among several candidates.
                return moves.get(lowerMove);
            }
        }

        return null;
    }

    // ==================== Held Item Tracking ====================

    /**
     * Capture held item from party storage for a Pokemon.
     * Called when we need to look up a held item - queries the Cobblemon party storage.
     * Stores an empty string if the Pokemon has no held item.
     */
    public static void captureHeldItemIfNeeded(String pokemonName) {
        // The cache test uses the bare lowercase name. An empty string is cached for "no item", so
        // that Pokemon is not queried again. Every early return below caches nothing, so those
        // cases query again on each call.
        if (pokemonName == null || heldItems.containsKey(pokemonName.toLowerCase())) {
            return;
        }

        try {
            // Query the local player's party for this Pokemon
            Minecraft mc = Minecraft.getInstance();
            if (mc.player == null || mc.level == null) {
                return;
            }

            // Reaches the Cobblemon singleton by reflection. Any lookup or invoke failure lands in
            // the catch below and leaves the cache untouched.
            Class<?> cobblemonClass = Class.forName("com.cobblemon.mod.common.Cobblemon");
            Field instanceField = cobblemonClass.getField("INSTANCE");
            Object cobblemonInstance = instanceField.get(null);

            if (cobblemonInstance == null) {
                return;
            }

            // Get the PlayerPartyStore via storage.getParty(uuid, registryAccess)
            Method getStorage = cobblemonInstance.getClass().getMethod("getStorage");
            Object storageInstance = getStorage.invoke(cobblemonInstance);

            if (storageInstance == null) {
                return;
            }

            // Find getParty(UUID, ...) by reflection
            Method getPartyMethod = null;
            Class<?> secondParamClass = null;

            // Takes the first public two-argument getParty whose first parameter is a UUID. Its
            // second parameter type decides what is passed in.
            for (Method method : storageInstance.getClass().getMethods()) {
                if (method.getName().equals("getParty") && method.getParameterCount() == 2) {
                    Class<?>[] params = method.getParameterTypes();
                    if (params[0] == UUID.class) {
                        getPartyMethod = method;
                        secondParamClass = params[1];
                        break;
                    }
                }
            }

            if (getPartyMethod == null || secondParamClass == null) {
                return;
            }

            // Get the RegistryAccess
            Object secondParam = null;
            // The second argument is supplied only when the parameter type's name contains one of
            // these two strings. Any other type ends the lookup with nothing cached.
            if (secondParamClass.getName().contains("class_5455") || secondParamClass.getName().contains("RegistryAccess")) {
                secondParam = mc.level.registryAccess();
            }

            if (secondParam == null) {
                return;
            }

            // Call getParty
            Object party = getPartyMethod.invoke(storageInstance, mc.player.getUUID(), secondParam);
            if (party == null) {
                return;
            }

            // Iterate through the party looking for a Pokemon with matching species name
            for (Object partyPokemon : (Iterable<?>) party) {
                if (partyPokemon instanceof Pokemon pkm) {
                    String speciesName = pkm.getSpecies().getName().toLowerCase();

                    // If this is the Pokemon we're looking for
                    if (speciesName.equals(pokemonName.toLowerCase())) {
                        ItemStack heldItem = pkm.heldItem();
                        if (heldItem != null && !heldItem.isEmpty()) {
                            // The stored ID is whatever Item.toString() returns.
                            String itemId = heldItem.getItem().toString();
                            // Only bare-name keys are written here. The side-aware getHeldItem
                            // finds a sided entry only if one is stored under that key elsewhere.
                            heldItems.put(pokemonName.toLowerCase(), itemId);
                            CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Captured held item for {}: {}",
                                pokemonName, itemId);
                        } else {
                            heldItems.put(pokemonName.toLowerCase(), "");
                        }
                        return;
                    }
                }
            }
        } catch (Exception e) {
            CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] Could not capture held item for {}: {}",
                pokemonName, e.getMessage());
        }
    }

    /**
     * Get the held item for a Pokemon (if any).
     * Returns the item ID or null if not found/no item.
     */
    public static String getHeldItem(String pokemonName) {
        if (pokemonName == null) return null;

        // Try to capture it first (will only query if not already cached)
        captureHeldItemIfNeeded(pokemonName);

        String item = heldItems.get(pokemonName.toLowerCase());
        // "No item" and "not found" both come back as null.
        return item != null && !item.isEmpty() ? item : null;
    }

    /**
     * Get the held item for a Pokemon with side context (for disambiguation).
     * Try side-specific lookup first, then fall back to non-sided.
     * @param side The side of the Pokemon ("player" or "opponent")
     * @param pokemonName The Pokemon name
     * @return The held item ID or null if not found
     */
    public static String getHeldItem(String side, String pokemonName) {
        if (pokemonName == null) return null;

        String sidedName;
        if (side != null && !side.isEmpty()) {
            // Try side-specific lookup first for disambiguation
            sidedName = makeSidedKey(side, pokemonName);
            // An empty sided entry falls through to the bare-name lookup, which may run the party
            // query.
            String item = heldItems.get(sidedName);
            if (item != null && !item.isEmpty()) {
                return item;
            }
        }

        // Fall back to non-sided lookup
        return getHeldItem(pokemonName);
    }
}
