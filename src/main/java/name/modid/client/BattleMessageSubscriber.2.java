package name.modid.client;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import name.modid.CobblemonBattleInfoClient;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;

/**
 * Turns battle chat messages into battle-log entries. Translation keys are read from the message's
 * component tree, and the plain text is joined into whole sentences before it is logged.
 */
public class BattleMessageSubscriber {
    
    private static final StringBuilder messageBuffer = new StringBuilder();
    private static long lastBufferMessageTime = 0;
    
    // Feature flags
    private static boolean translationKeyParsingEnabled;
    private static boolean legacyStringParsingEnabled;
    private static boolean translationKeyDebugLogging;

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
                                            TranslatableContents tc0 = (TranslatableContents) contents;
                                            if (shouldDebugLogKey(tc0.getKey())) {
                                                CobblemonBattleInfoClient.debug("[BattleMessageSubscriber] TK(direct:{}): {} args={}", m, tc0.getKey(), tc0.getArgs() != null ? tc0.getArgs().length : 0);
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
                if (currentTime - lastBufferMessageTime > 100 && messageBuffer.length() > 0) {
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
                if (currentTime - lastBufferMessageTime > 100 && messageBuffer.length() > 0) {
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

    // Accessor method names inspected when searching a message for translation keys
    private static final String[] ACCESSOR_METHOD_NAMES;

    // Subset of accessors inspected only for debug logging
    private static final String[] DEBUG_ACCESSOR_METHOD_NAMES;

    // Cache of reflected methods per class
    private static final Map<Class<?>, Map<String, Method>> methodCache;
    // Separate cache for methods that don't exist to avoid repeated failed lookups
    private static final Map<Class<?>, Set<String>> methodNotFoundCache;

    private static List<TranslatableContents> extractAllTranslatableContents(Object msg) {
        List<TranslatableContents> out = new ArrayList<>();
        // Visited objects are matched by identity, not equals(), so reference cycles end and
        // distinct but equal components are each inspected.
        Set<Object> visited = Collections.newSetFromMap(new IdentityHashMap<>());
        try { extractAllTranslatableContents0(msg, out, visited, 0); } catch (Throwable ignored) {}
        return out;
    }

    private static void extractAllTranslatableContents0(Object obj, List<TranslatableContents> out, Set<Object> visited, int depth) {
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
                        for (Object a : args) extractAllTranslatableContents0(a, out, visited, depth + 1);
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
                extractAllTranslatableContents0(a, out, visited, depth + 1);
            }
            return;
        }
        if (obj instanceof Iterable) {
            for (Object a : (Iterable<?>) obj) {
                extractAllTranslatableContents0(a, out, visited, depth + 1);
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
                extractAllTranslatableContents0(r, out, visited, depth + 1);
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

}
