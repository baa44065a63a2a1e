/*
 * Keeps a capped, per-turn log of battle chat lines for display, adding color and a
 * player/opponent side to each line as it is added. Shared static state (the entry list, a
 * revision counter, the current turn and an in-battle flag) is changed by the add methods and the
 * battle lifecycle methods. addMessage runs each line through a fixed path: it starts a battle if
 * none is active, takes turn markers as the new current turn, then colors, categorizes and assigns
 * a side before appending and trimming. Side detection first walks the component's translation
 * tree and then falls back to multilingual text heuristics and the local player's name. Readers
 * take a copy or the live list and compare getRevision to decide when to rebuild cached views.
 */
package name.modid.client.battlelog;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import name.modid.CobblemonBattleInfoClient;
import name.modid.client.BattleMessageColorizer;
import name.modid.client.BattleMessageSubscriber;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Gestionnaire du journal des événements de combat Pokémon
 * Stocke tous les messages et effets de combat dans une liste interne
 * Messages are colorized when they are added, not when they are drawn
 */
public class BattleLogManager {
    /**
     * Used only for the per-message debug line in colorizeByTranslationKey.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger("BattleLogManager");
    /**
     * Enforced only by the trimming loops in addMessage and addXPMessage, which remove the oldest
     * entries first.
     */
    private static final int MAX_ENTRIES = 500; // Nombre maximal d'entrées conservées
    private static final String TURN_KEY = "cobblemon.battle.turn";
    /**
     * Fallback turn parser on rendered text, e.g. "Turn 12" gives group 1 = "12";
     * case-insensitive, so "TURN 3" also matches.
     */
    private static final Pattern TURN_PATTERN = Pattern.compile("Turn\\s+(\\d+)", Pattern.CASE_INSENSITIVE);
    /**
     * Removes leading and trailing runs of characters that are not letters, digits, underscore or
     * hyphen, e.g. "«Pikachu»!" becomes "Pikachu".
     */
    private static final Pattern CLEAN_EDGE_PATTERN = Pattern.compile("^[^\\p{L}\\p{N}_-]+|[^\\p{L}\\p{N}_-]+$");
    
    /**
     * Copy-on-write, so getEntriesView and getEntriesByType can iterate while messages are
     * appended without ConcurrentModificationException; each add or remove copies the backing
     * array.
     */
    private static final List<BattleLogEntry> entries = new CopyOnWriteArrayList<>();
    /**
     * Read by UI code to invalidate caches; volatile so a reader on another thread sees the latest
     * value.
     */
    private static volatile int revision = 0;
    /**
     * Stamped onto every new entry; 0 until a turn marker arrives and after any reset.
     */
    private static int currentTurn = 0;
    /**
     * Decides whether addMessage must auto-start a battle and whether onBattleStart clears
     * existing entries.
     */
    private static boolean inBattle = false;
    
    /**
     * Ajoute un événement au journal
     * Detects turn markers to extract the turn number
     * Colorizes the message as it is added
     * 
     * @param message le message du combat
     * @param translationKey la clé de traduction
     */
    public static void addMessage(Component message, String translationKey) {
        // Auto-detect battle start if we're receiving messages but didn't see start marker
        if (!inBattle) {
            // Because inBattle is false here, onBattleStart clears any leftover entries and resets
            // the turn before this first message is stored.
            CobblemonBattleInfoClient.debug("[BattleLogManager] Received message before battle start, auto-initializing");
            onBattleStart();
        }

        // Rendered text reused by the colorizer fallback, categorization and the side heuristics.
        String messageText = message.getString();
        
        // Check if this is a turn marker
        if (TURN_KEY.equals(translationKey)) {
            // Turn markers are dropped from the log only when a number can be extracted; otherwise
            // the line falls through and is stored, and categorizeMessage marks it TURN.
            Integer turnNum = extractTurnNumber(message, translationKey);
            if (turnNum != null) {
                // E.g. a "Turn 4" marker sets currentTurn to 4, so every later entry is stamped 4
                // until the next marker.
                currentTurn = turnNum;
                // Don't add turn markers to the log
                return;
            }
        }
        
        // Colorize the message at input time instead of render time
        Component finalMessage = colorizeByTranslationKey(message, translationKey, messageText);
        
        // Both classifiers read the original message and key, not the colorized copy.
        BattleLogEntry.EntryType type = categorizeMessage(translationKey, messageText);
        BattleLogEntry.ActionSide actionSide = detectActionSide(message, translationKey, messageText);
        
        BattleLogEntry entry = new BattleLogEntry(
            currentTurn,
            type,
            actionSide,
            finalMessage,
            translationKey
        );
        
        // Every mutation is followed by bumpRevision so UI caches notice the change.
        entries.add(entry);
        bumpRevision();
        
        // Supprimer les vieux messages si trop nombreux
        while (entries.size() > MAX_ENTRIES) {
            // Oldest entry goes first; each removal also bumps the revision, so a single add can
            // raise it by more than one.
            entries.remove(0);
            bumpRevision();
        }
    }
    
    /**
     * Colorizes messages based on translation keys with hardcoded color values
     */
    private static Component colorizeByTranslationKey(Component message, String translationKey, String messageText) {
        LOGGER.debug("[BattleLogManager] Translation key: '{}' | Message: '{}'", translationKey, messageText);
        
        // Without a key only text-based coloring is possible; a null result from the colorizer
        // keeps the original component.
        if (translationKey == null) {
            // Fallback to string-based colorization
            Component colorized = BattleMessageColorizer.colorizeLineByParts(messageText);
            return colorized != null ? colorized : message;
        }
        
        // Checks run in order and the first match wins, e.g. a key containing both "crit" and
        // "supereffective" is colored green.
        String key = translationKey.toLowerCase();
        
        // Super effective: Green
        if (key.contains("supereffective")) {
            // Styling is applied to a copy, so the component passed in is left unchanged.
            return message.copy().withStyle(style -> style.withColor(0x55FF55));
        }
        
        // Not very effective / nullified: Light Grey
        if (key.contains("resisted") || key.contains("notveryeffective")) {
            return message.copy().withStyle(style -> style.withColor(0xAAAAAA));
        }
        
        // Critical hit: Gold
        if (key.contains("crit")) {
            return message.copy().withStyle(style -> style.withColor(0xFFAA00));
        }
        
        // Weather conditions with specific colors
        if (key.contains("weather") || key.contains("terrain")) {
            // Weather or terrain keys that match none of the names below stay white.
            int color = 0xFFFFFF;
            // "terrain" itself contains "rain", so without the exclusion every terrain key would
            // be colored rain blue.
            if ((key.contains("rain") && !key.contains("terrain")) || key.contains("drizzle")) {
                color = 0x6890F0;
            } else if (key.contains("sun") || key.contains("harsh") || key.contains("drought")) {
                color = 0xF8D030;
            } else if (key.contains("sand")) {
                color = 0xC2A64D;
            } else if (key.contains("hail")) {
                color = 0x98D8D8;
            } else if (key.contains("snow")) {
                color = 0xB8E0E0;
            }
            // The lambda needs an effectively final variable, and color is reassigned above.
            final int finalColor = color;
            return message.copy().withStyle(style -> style.withColor(finalColor));
        }
        
        // Default: try to colorize based on Pokemon names from message text
        Component colorized = BattleMessageColorizer.colorizeLineByParts(messageText);
        return colorized != null ? colorized : message;
    }
    
    /**
     * Extrait le numéro de tour du composant de message de combat
     * Cherche le pattern "Turn XX"
     */
    private static Integer extractTurnNumber(Component message, String translationKey) {
        // Essayer d'extraire du composant traduit si c'est un TranslatableContents
        if (message.getContents() instanceof TranslatableContents tc) {
            // The turn number is expected as the first argument of the translatable component.
            Object[] args = tc.getArgs();
            if (args != null && args.length > 0) {
                Object arg = args[0];
                // Numeric arguments are used directly; fractional values are truncated by
                // intValue.
                if (arg instanceof Number) {
                    return ((Number) arg).intValue();
                }
                // Component arguments are parsed from their rendered string; a non-numeric string
                // is ignored and falls through to the text fallback.
                if (arg instanceof Component c) {
                    try {
                        return Integer.parseInt(c.getString().trim());
                    } catch (NumberFormatException ignored) {
                    }
                } else if (arg != null) {
                    // Any other non-null argument is parsed from its toString form.
                    try {
                        return Integer.parseInt(arg.toString().trim());
                    } catch (NumberFormatException ignored) {
                    }
                }
            }
        }
        
        // Fallback : parser le texte brut
        String text = message.getString();
        // Used when the component is not translatable or its argument is unusable, e.g. "Turn 7"
        // gives 7; digits too large for an int throw NumberFormatException and yield null.
        Matcher matcher = TURN_PATTERN.matcher(text);
        if (matcher.find()) {
            try {
                return Integer.parseInt(matcher.group(1));
            } catch (NumberFormatException e) {
                return null;
            }
        }
        
        return null;
    }
    
    /**
     * Ajoute un marqueur de tour au lieu d'extraire du message
     */
    public static void addTurnMarker(int turn) {
        // Unlike addMessage, this stores a visible TURN entry; it does not run the trimming loop.
        currentTurn = turn;
        // E.g. turn 3 renders as "─── Turn 3 ───".
        Component turnMsg = Component.literal("─── Turn " + turn + " ───");
        BattleLogEntry entry = new BattleLogEntry(turn, BattleLogEntry.EntryType.TURN, BattleLogEntry.ActionSide.NEUTRAL, turnMsg, "battle.turn");
        entries.add(entry);
        bumpRevision();
    }
    
    /**
     * Ajoute un message d'XP au journal 
     */
    public static void addXPMessage(Component message) {
        // XP lines are stored uncolored, typed OTHER and always attributed to the player.
        BattleLogEntry entry = new BattleLogEntry(
            currentTurn, 
            BattleLogEntry.EntryType.OTHER, 
            BattleLogEntry.ActionSide.PLAYER,
            message, 
            "battle.xp_gained"
        );
        
        entries.add(entry);
        bumpRevision();
        
        // Supprimer les vieux messages si trop nombreux
        while (entries.size() > MAX_ENTRIES) {
            entries.remove(0);
            bumpRevision();
        }
    }
    
    /**
     * Ajoute un changement de points de vie au journal
     * Affiche le pourcentage du pokémon qui perd/regagne des PV
     * 
     * @param pokemonName le nom du pokémon
     * @param percentChange le pourcentage de changement (positif pour perte/gain)
     * @param isHealing true si c'est un gain de PV, false si c'est une perte
     */
    public static void addHpChangeEntry(String pokemonName, float percentChange, boolean isHealing) {
        // Utiliser les fleches
        String arrow = isHealing ? "↑" : "↓";
        // Sign and arrow come only from isHealing; the percentage's own sign is discarded by
        // Math.abs below.
        String sign = isHealing ? "+" : "-";
        
        // Formater adequatement
        String formattedPercent = formatPercent(Math.abs(percentChange));
        
        // Construire le message
        Component msg = Component.literal(arrow + " " + sign + formattedPercent + "% → " + pokemonName);
        
        // Déterminer le type d'entrée
        BattleLogEntry.EntryType type = isHealing ? BattleLogEntry.EntryType.HEALING : BattleLogEntry.EntryType.HP;
        
        // HP change lines are always NEUTRAL, whichever side's Pokémon changed.
        BattleLogEntry entry = new BattleLogEntry(
            currentTurn,
            type,
            BattleLogEntry.ActionSide.NEUTRAL,
            msg,
            "battle.hp_change"
        );
        
        entries.add(entry);
        bumpRevision();
    }
    
    /**
     * Detecte de quel cote vient l'action (joueur ou adversaire)
     */
    private static BattleLogEntry.ActionSide detectActionSide(Component message, String translationKey, String messageText) {
        // The translation structure is tried first because it does not depend on the display
        // language; text heuristics run only when it gives NEUTRAL.
        BattleLogEntry.ActionSide sideFromTranslation = detectActionSideFromTranslation(message, translationKey);
        if (sideFromTranslation != BattleLogEntry.ActionSide.NEUTRAL) {
            return sideFromTranslation;
        }

        // Blank text gives no clues to the heuristics below.
        if (messageText == null || messageText.isBlank()) {
            return BattleLogEntry.ActionSide.NEUTRAL;
        }

        String text = messageText.trim();
        String lower = text.toLowerCase(Locale.ROOT);
        // Accents are removed so accented verb forms compare as plain letters, e.g. "utilisé"
        // becomes "utilise".
        String normalizedLower = normalizeForMatching(lower);

        // Turn headers and ongoing weather lines have no actor and stay neutral.
        if (normalizedLower.startsWith("turn ")
                || normalizedLower.startsWith("it ")
                || normalizedLower.startsWith("the weather")
                || normalizedLower.contains("rain continues")
                || normalizedLower.contains("sunlight is strong")
                || normalizedLower.contains("hail continues")
                || normalizedLower.contains("sandstorm rages")) {
            return BattleLogEntry.ActionSide.NEUTRAL;
        }

        // Only action lines (moves, send-outs, withdrawals, switches, transformations) get a side;
        // effect and result lines stay neutral.
        if (!isPrimaryActionLine(normalizedLower)) {
            return BattleLogEntry.ActionSide.NEUTRAL;
        }

        // For "go!" lines the trainer name before " go !" decides; if it cannot be classified the
        // line defaults to the player.
        if (normalizedLower.startsWith("go!") || normalizedLower.contains(" go !")) {
            String goActor = extractActorBeforeGo(text);
            if (!goActor.isBlank()) {
                BattleLogEntry.ActionSide goSide = classifyActorSide(goActor);
                if (goSide != BattleLogEntry.ActionSide.NEUTRAL) {
                    return goSide;
                }
            }
            return BattleLogEntry.ActionSide.PLAYER;
        }

        // The spaces around " enemy " and " ennemi " require the word to sit inside the line, not
        // at its start.
        if (normalizedLower.contains("opposing ")
                || normalizedLower.contains("the foe's ")
                || normalizedLower.contains(" enemy ")
                || normalizedLower.contains(" ennemi ")) {
            return BattleLogEntry.ActionSide.OPPONENT;
        }

        // E.g. "Player1's Pikachu used Tackle!" gives owner "Player1", which is then classified.
        String owner = extractOwnerToken(text);
        if (!owner.isEmpty()) {
            BattleLogEntry.ActionSide ownerSide = classifyActorSide(owner);
            if (ownerSide != BattleLogEntry.ActionSide.NEUTRAL) {
                return ownerSide;
            }
        }

        String localPlayerName = getLocalPlayerName();
        // Exact prefix "Name's " for the local player, checked with and without edge underscores.
        if (localPlayerName != null && startsWithOwner(text, localPlayerName)) {
            return BattleLogEntry.ActionSide.PLAYER;
        }

        // A move aimed "on Player1's" Pokémon when Player1 is the local player means the actor is
        // on the other side.
        if (localPlayerName != null
            && lower.contains(" on " + localPlayerName.toLowerCase(Locale.ROOT) + "'s ")) {
            return BattleLogEntry.ActionSide.OPPONENT;
        }

        // Last resort: the text before the earliest verb marker is classified, which may still be
        // NEUTRAL.
        String actor = extractPrimaryActor(text);
        return classifyActorSide(actor);
    }

    /**
     * Detecte le cote depuis la structure de traduction (stable multi-langue)
     */
    private static BattleLogEntry.ActionSide detectActionSideFromTranslation(Component message, String translationKey) {
        TranslationProbe probe = collectTranslationProbe(message, translationKey);
        // Without an action key in the tree, the structure is not trusted and the text heuristics
        // decide.
        if (!probe.hasActionKey) {
            return BattleLogEntry.ActionSide.NEUTRAL;
        }

        // switch.self is checked before switch.other, so a tree containing both counts as the
        // player's.
        if (probe.explicitPlayerAction) {
            return BattleLogEntry.ActionSide.PLAYER;
        }
        if (probe.explicitOpponentAction) {
            return BattleLogEntry.ActionSide.OPPONENT;
        }

        // Species are tried in the order found; the first one known to either team decides.
        for (String speciesId : probe.speciesIds) {
            if (BattleMessageSubscriber.isLocalPlayerPokemon(speciesId)) {
                return BattleLogEntry.ActionSide.PLAYER;
            }
            if (BattleMessageSubscriber.isOpponentPokemon(speciesId)) {
                return BattleLogEntry.ActionSide.OPPONENT;
            }
        }

        String localPlayerName = getLocalPlayerName();
        boolean hasOpponentCandidate = false;
        // Each token is first classified on its own; the first non-neutral result wins.
        for (String token : probe.actorTokens) {
            BattleLogEntry.ActionSide tokenSide = classifyActorSide(token);
            if (tokenSide != BattleLogEntry.ActionSide.NEUTRAL) {
                return tokenSide;
            }

            if (localPlayerName != null && containsNameToken(token, localPlayerName)) {
                return BattleLogEntry.ActionSide.PLAYER;
            }
            // When the local name is known and no token matches it, any token marks an opponent
            // candidate, so in that case a non-empty token set never yields NEUTRAL.
            if (localPlayerName != null && !containsNameToken(token, localPlayerName)) {
                hasOpponentCandidate = true;
            }
        }

        if (hasOpponentCandidate) {
            return BattleLogEntry.ActionSide.OPPONENT;
        }

        return BattleLogEntry.ActionSide.NEUTRAL;
    }

    private static TranslationProbe collectTranslationProbe(Component message, String translationKey) {
        TranslationProbe probe = new TranslationProbe();
        // The top-level key is registered even when the component is null.
        registerTranslationKey(probe, translationKey);
        if (message == null) {
            return probe;
        }

        // Identity-based so each component instance is walked once, which stops repeated or cyclic
        // references from looping.
        Set<Object> visited = Collections.newSetFromMap(new IdentityHashMap<>());
        collectTranslationProbeFromComponent(message, probe, visited, 0);
        return probe;
    }

    private static void collectTranslationProbeFromComponent(Component component, TranslationProbe probe, Set<Object> visited, int depth) {
        // Depth grows at every nesting step, including array and iterable elements, so trees
        // deeper than 8 levels are cut off.
        if (component == null || depth > 8 || !visited.add(component)) {
            return;
        }

        // A translatable part contributes its key and its arguments; a plain part below the root
        // contributes its rendered string as an actor token, while the root's own text is skipped
        // because it is the whole line.
        if (component.getContents() instanceof TranslatableContents tc) {
            registerTranslationKey(probe, tc.getKey());
            collectTranslationProbeFromObject(tc.getArgs(), probe, visited, depth + 1);
        } else if (depth > 0) {
            addActorToken(probe, component.getString());
        }

        // Siblings are walked whether or not the part was translatable.
        for (Component sibling : component.getSiblings()) {
            collectTranslationProbeFromComponent(sibling, probe, visited, depth + 1);
        }
    }

    /**
     * Walks translation arguments of any type; only components go through the visited set, so
     * arrays and iterables are bounded by depth alone.
     */
    private static void collectTranslationProbeFromObject(Object obj, TranslationProbe probe, Set<Object> visited, int depth) {
        if (obj == null || depth > 8) {
            return;
        }

        if (obj instanceof Component c) {
            collectTranslationProbeFromComponent(c, probe, visited, depth + 1);
            return;
        }

        if (obj instanceof TranslatableContents tc) {
            registerTranslationKey(probe, tc.getKey());
            collectTranslationProbeFromObject(tc.getArgs(), probe, visited, depth + 1);
            return;
        }

        if (obj instanceof Object[] arr) {
            for (Object element : arr) {
                collectTranslationProbeFromObject(element, probe, visited, depth + 1);
            }
            return;
        }

        if (obj instanceof Iterable<?> iterable) {
            for (Object element : iterable) {
                collectTranslationProbeFromObject(element, probe, visited, depth + 1);
            }
            return;
        }

        // String arguments become actor tokens; other types such as numbers are ignored.
        if (obj instanceof String s) {
            addActorToken(probe, s);
        }
    }

    private static void registerTranslationKey(TranslationProbe probe, String rawKey) {
        if (rawKey == null || rawKey.isBlank()) {
            return;
        }

        // Locale.ROOT keeps the lowercasing independent of the user's locale.
        String key = rawKey.toLowerCase(Locale.ROOT);
        if (isActionTranslationKey(key)) {
            probe.hasActionKey = true;
        }
        // Substring matches, so any key containing these segments sets the flags.
        if (key.contains("switch.self")) {
            probe.explicitPlayerAction = true;
        }
        if (key.contains("switch.other")) {
            probe.explicitOpponentAction = true;
        }

        String speciesId = extractSpeciesIdFromTranslationKey(key);
        if (speciesId != null) {
            probe.speciesIds.add(speciesId);
        }
    }

    /**
     * Tokens are trimmed, and blank ones or those over 128 characters are dropped; the set removes
     * duplicates.
     */
    private static void addActorToken(TranslationProbe probe, String rawToken) {
        if (rawToken == null || rawToken.isBlank()) {
            return;
        }
        String token = rawToken.trim();
        if (token.isEmpty() || token.length() > 128) {
            return;
        }
        probe.actorTokens.add(token);
    }

    /**
     * E.g. "cobblemon.species.pikachu.name" splits into segments and gives "pikachu".
     */
    private static String extractSpeciesIdFromTranslationKey(String lowerKey) {
        if (lowerKey == null || !lowerKey.startsWith("cobblemon.species.")) {
            return null;
        }
        String[] parts = lowerKey.split("\\.");
        if (parts.length < 3) {
            return null;
        }
        String speciesId = parts[2].trim();
        return speciesId.isEmpty() ? null : speciesId;
    }

    /**
     * E.g. "cobblemon.battle.used_move" yields "used_move" and returns true, while
     * "cobblemon.battle.turn" yields "turn" and returns false; a key must contain ".battle.", so
     * "battle" cannot be its first segment.
     */
    private static boolean isActionTranslationKey(String lowerKey) {
        if (lowerKey == null || lowerKey.isBlank() || !lowerKey.contains(".battle.")) {
            return false;
        }

        String actionToken = extractBattleActionToken(lowerKey);
        if (actionToken == null || actionToken.isBlank()) {
            return false;
        }

        return switch (actionToken) {
            case "switch_in", "switch", "sendout", "sentout", "send_out", "withdraw", "recall", "return", "dragged_out",
                 "move", "used_move", "used_move_on", "mega", "terastallize", "dynamax", "gigantamax", "formechange" -> true;
            default -> false;
        };
    }

    /**
     * Returns the segment after the first "battle" segment, or null when "battle" is missing or
     * last.
     */
    private static String extractBattleActionToken(String lowerKey) {
        String[] parts = lowerKey.split("\\.");
        for (int i = 0; i < parts.length - 1; i++) {
            if ("battle".equals(parts[i])) {
                return parts[i + 1];
            }
        }
        return null;
    }

    /**
     * Collects evidence from one message tree; the sets keep insertion order so earlier parts of
     * the tree take priority.
     */
    private static final class TranslationProbe {
        private boolean hasActionKey;
        private boolean explicitPlayerAction;
        private boolean explicitOpponentAction;
        private final Set<String> speciesIds = new LinkedHashSet<>();
        private final Set<String> actorTokens = new LinkedHashSet<>();
    }

    /**
     * Substring match after removing edge underscores and lowercasing, e.g. player "Player1"
     * matches token "Player1's Pikachu"; a blank player name never matches.
     */
    private static boolean containsNameToken(String token, String playerName) {
        if (token == null || playerName == null || playerName.isBlank()) {
            return false;
        }
        String normalizedToken = stripNameDecor(token).toLowerCase(Locale.ROOT);
        String normalizedPlayer = stripNameDecor(playerName).toLowerCase(Locale.ROOT);
        return !normalizedPlayer.isBlank() && normalizedToken.contains(normalizedPlayer);
    }

    /**
     * Classifie un acteur du combat en joueur ou adversaire
     */
    private static BattleLogEntry.ActionSide classifyActorSide(String actorRaw) {
        // Prefixes such as "the opposing " and edge punctuation are removed before classification.
        String actor = normalizeActorToken(actorRaw);
        if (actor.isEmpty()) {
            return BattleLogEntry.ActionSide.NEUTRAL;
        }

        String lower = actor.toLowerCase(Locale.ROOT);
        // Also catches "Foe…" forms that the earlier removals, being case-sensitive, leave in
        // place.
        if (lower.startsWith("opposing ") || lower.startsWith("foe")) {
            return BattleLogEntry.ActionSide.OPPONENT;
        }

        String localPlayerName = getLocalPlayerName();
        if (localPlayerName != null && namesMatch(actor, localPlayerName)) {
            return BattleLogEntry.ActionSide.PLAYER;
        }

        // Owner forms handled: "X de Y" and "X of Y" give Y, "Y's X" gives Y.
        String ownerFromActor = extractOwnerFromActor(actor);
        if (!ownerFromActor.isBlank()) {
            if (localPlayerName != null && namesMatch(ownerFromActor, localPlayerName)) {
                return BattleLogEntry.ActionSide.PLAYER;
            }
            // A capitalized owner that is not the local player counts as the opponent, but only
            // when the local name is known.
            if (looksLikeActorName(ownerFromActor) && localPlayerName != null && !namesMatch(ownerFromActor, localPlayerName)) {
                return BattleLogEntry.ActionSide.OPPONENT;
            }
        }

        // Falls back to the team lookups keyed by the actor string.
        if (BattleMessageSubscriber.isLocalPlayerPokemon(actor)) {
            return BattleLogEntry.ActionSide.PLAYER;
        }
        if (BattleMessageSubscriber.isOpponentPokemon(actor)) {
            return BattleLogEntry.ActionSide.OPPONENT;
        }

        // Any other capitalized actor that is not the local player is treated as the opponent;
        // lowercase or non-letter starts stay neutral.
        if (looksLikeActorName(actor) && localPlayerName != null && !namesMatch(actor, localPlayerName)) {
            return BattleLogEntry.ActionSide.OPPONENT;
        }

        return BattleLogEntry.ActionSide.NEUTRAL;
    }

    /**
     * Returns the text before the first "'s " only if it comes before " used ", e.g. "Pikachu used
     * Tackle on Player1's Eevee" returns "" because the possessive follows the verb; a leading "on
     * " is removed.
     */
    private static String extractOwnerToken(String text) {
        if (text == null || text.isBlank()) {
            return "";
        }
        int ownerIdx = text.indexOf("'s ");
        if (ownerIdx <= 0) {
            return "";
        }
        int usedIdx = text.indexOf(" used ");
        if (usedIdx > 0 && ownerIdx > usedIdx) {
            return "";
        }
        String owner = text.substring(0, ownerIdx).trim();
        if (owner.toLowerCase(Locale.ROOT).startsWith("on ")) {
            owner = owner.substring(3).trim();
        }
        return owner;
    }

    private static String extractPrimaryActor(String text) {
        if (text == null || text.isBlank()) {
            return "";
        }

        int ownerIdx = text.indexOf("'s ");
        int usedIdx = text.indexOf(" used ");
        // A possessive before any " used " takes priority over the verb markers.
        if (ownerIdx > 0 && (usedIdx < 0 || ownerIdx < usedIdx)) {
            return text.substring(0, ownerIdx);
        }

        // Markers are searched in accent-stripped lowercase text, and the found index is used to
        // cut the original text.
        String normalizedText = normalizeForMatching(text).toLowerCase(Locale.ROOT);
        String[] markers = new String[] {
            " used ", " protected ", " transformed ", " became ", " fainted ",
            " restored ", " regained ", " switched ", " withdrew ", " sent out ",
            " was ", " is ", " activated ", " fell ", " rose ", " couldn't ", " took ",
            " avoided ", " hung on ", " survived ", " utilise ", " utilizza ",
            " usa ", " usou ", " uso ", " envoie ", " envia ", " envía ",
            " retire ", " retira ", " go !"
        };

        // The earliest marker after position 0 wins, e.g. "Pikachu used Tackle" gives "Pikachu".
        int bestIdx = Integer.MAX_VALUE;
        for (String marker : markers) {
            int idx = normalizedText.indexOf(marker);
            if (idx > 0 && idx < bestIdx) {
                bestIdx = idx;
            }
        }

        if (bestIdx != Integer.MAX_VALUE) {
            return text.substring(0, bestIdx);
        }

        // With no marker, the first word is used, or the whole text if it has no space.
        int firstSpace = text.indexOf(' ');
        return firstSpace > 0 ? text.substring(0, firstSpace) : text;
    }

    private static String normalizeActorToken(String token) {
        if (token == null) {
            return "";
        }

        String cleaned = token.trim();
        if (cleaned.isEmpty()) {
            return "";
        }

        // These removals are case-sensitive, so capitalized forms are left in place.
        cleaned = cleaned.replace("the opposing ", "");
        cleaned = cleaned.replace("the foe's ", "");
        cleaned = cleaned.replace("foe's ", "");
        cleaned = CLEAN_EDGE_PATTERN.matcher(cleaned).replaceAll("");

        return cleaned.trim();
    }

    private static String extractOwnerFromActor(String actor) {
        if (actor == null || actor.isBlank()) {
            return "";
        }

        String normalized = normalizeForMatching(actor).toLowerCase(Locale.ROOT);

        int deIdx = normalized.lastIndexOf(" de ");
        // Requires at least one character after " de "; the index comes from the normalized text
        // but cuts the original actor, e.g. "Pikachu de Player1" gives "Player1".
        if (deIdx > 0 && deIdx + 4 < actor.length()) {
            return actor.substring(deIdx + 4).trim();
        }

        int ofIdx = normalized.lastIndexOf(" of ");
        if (ofIdx > 0 && ofIdx + 4 < actor.length()) {
            return actor.substring(ofIdx + 4).trim();
        }

        int possIdx = actor.indexOf("'s ");
        if (possIdx > 0) {
            return actor.substring(0, possIdx).trim();
        }

        return "";
    }

    /**
     * E.g. "Player1 ! Go ! Pikachu" finds " go !" at 9, takes "Player1 !", then removes the
     * trailing "!" to give "Player1".
     */
    private static String extractActorBeforeGo(String text) {
        if (text == null || text.isBlank()) {
            return "";
        }

        String normalized = normalizeForMatching(text).toLowerCase(Locale.ROOT);
        int goIdx = normalized.indexOf(" go !");
        if (goIdx <= 0) {
            return "";
        }
        String actor = text.substring(0, goIdx).trim();
        if (actor.endsWith("!")) {
            actor = actor.substring(0, actor.length() - 1).trim();
        }
        return actor;
    }

    /**
     * Null when there is no client player, which turns off every name-based check above.
     */
    private static String getLocalPlayerName() {
        Minecraft mc = Minecraft.getInstance();
        if (mc != null && mc.player != null && mc.player.getName() != null) {
            return mc.player.getName().getString();
        }
        return null;
    }

    private static boolean startsWithOwner(String text, String ownerName) {
        if (text == null || ownerName == null || ownerName.isBlank()) {
            return false;
        }

        // Case-sensitive prefix check, tried with the raw name and with edge underscores removed.
        return text.startsWith(ownerName + "'s ") || text.startsWith(stripNameDecor(ownerName) + "'s ");
    }

    private static boolean namesMatch(String a, String b) {
        if (a == null || b == null) {
            return false;
        }

        // E.g. "__Player1_" matches "player1": edge underscores are removed and case is ignored.
        return stripNameDecor(a).equalsIgnoreCase(stripNameDecor(b));
    }

    private static String stripNameDecor(String name) {
        if (name == null) {
            return "";
        }

        // Only leading and trailing underscores are removed; inner ones stay.
        return name.replaceAll("^_+", "").replaceAll("_+$", "");
    }

    /**
     * At least two characters, starting with an uppercase letter; used as a rough test for a
     * trainer or Pokémon name.
     */
    private static boolean looksLikeActorName(String actor) {
        if (actor == null || actor.isBlank()) {
            return false;
        }

        String value = actor.trim();
        if (value.length() < 2) {
            return false;
        }

        char first = value.charAt(0);
        if (!Character.isLetter(first)) {
            return false;
        }

        return Character.isUpperCase(first);
    }

    /**
     * Expects lowercased, accent-stripped text; the surrounding spaces roughly require whole-word
     * matches.
     */
    private static boolean isPrimaryActionLine(String lowerText) {
        if (lowerText == null || lowerText.isBlank()) {
            return false;
        }

        return lowerText.contains(" used ")
            || lowerText.contains(" utilise ")
            || lowerText.contains(" usa ")
            || lowerText.contains(" usou ")
            || lowerText.contains(" uso ")
            || lowerText.startsWith("go!")
            || lowerText.contains(" go !")
            || lowerText.contains(" sent out ")
            || lowerText.contains(" envoie ")
            || lowerText.contains(" envia ")
            || lowerText.contains(" envía ")
            || lowerText.contains(" withdrew ")
            || lowerText.contains(" retire ")
            || lowerText.contains(" retira ")
            || lowerText.contains(" switched ")
            || lowerText.contains(" change ")
            || lowerText.contains(" cambia ")
            || lowerText.contains(" mega evolved")
            || lowerText.contains(" transformed into its mega form")
            || lowerText.contains(" terastallized")
            || lowerText.contains(" dynamaxed")
            || lowerText.contains(" gigantamaxed");
    }

    /**
     * NFD splits accented letters into base letter and combining mark, and the marks are then
     * removed, e.g. "é" becomes "e".
     */
    private static String normalizeForMatching(String input) {
        if (input == null) {
            return "";
        }
        String normalized = Normalizer.normalize(input, Normalizer.Form.NFD);
        return normalized.replaceAll("\\p{M}+", "");
    }
    
    /**
     * Categorise un message selon son type approximatif
     */
    private static BattleLogEntry.EntryType categorizeMessage(String translationKey, String messageText) {
        // A null key gives OTHER even when the text starts with "Turn"; messageText must be
        // non-null here.
        if (translationKey == null) return BattleLogEntry.EntryType.OTHER;
        
        // Groups are checked in order and the first match wins, e.g. a key containing "switch"
        // becomes HP before any later group is checked.
        String key = translationKey.toLowerCase();
        String text = messageText.toLowerCase();
        
        if (key.equals(TURN_KEY) || text.startsWith("turn ")) {
            return BattleLogEntry.EntryType.TURN;
        }
        if (key.contains("move.") || key.contains("used") || key.contains("effectiveness") ||
            key.contains("critical") || key.contains("missed") || key.contains("failed")) {
            return BattleLogEntry.EntryType.MOVE;
        }
        if (key.contains("faint") || key.contains("damage") || key.contains("switch") || 
            key.contains("sentout") || text.contains("fainted")) {
            return BattleLogEntry.EntryType.HP;
        }
        if (key.contains("heal") || key.contains("restore") || key.contains("drain") ||
            text.contains("restored") || text.contains("regained")) {
            return BattleLogEntry.EntryType.HEALING;
        }
        if (key.contains("stat") || key.contains("status") || key.contains("ability") ||
            key.contains("boost") || key.contains("lower") || key.contains("raise") ||
            key.contains("cure") || key.contains("inflict") || key.contains("volatile")) {
            return BattleLogEntry.EntryType.EFFECT;
        }
        if (key.contains("weather") || key.contains("terrain") || key.contains("screen") ||
            key.contains("hazard") || key.contains("trick") || key.contains("tailwind") ||
            key.contains("rain") || key.contains("sun") || key.contains("sand") ||
            key.contains("hail") || key.contains("snow") || key.contains("electric") ||
            key.contains("grassy") || key.contains("misty") || key.contains("psychic")) {
            return BattleLogEntry.EntryType.FIELD;
        }
        
        return BattleLogEntry.EntryType.OTHER;
    }
    
    /**
     * Formate un pourcentage (entier si possible, sinon une decimale)
     */
    private static String formatPercent(float percent) {
        // Whole values print without a decimal, e.g. 25.0 gives "25"; others get one decimal, e.g.
        // 12.345 gives "12.3", with the separator taken from the default locale.
        if (percent == (int) percent) {
            return String.valueOf((int) percent);
        }
        return String.format("%.1f", percent);
    }
    
    /**
     * Obtient tous les événements du journal
     */
    public static List<BattleLogEntry> getEntries() {
        // Independent snapshot; later log changes do not affect it.
        return new ArrayList<>(entries);
    }

    /**
     * Obtient une vue non copiee du journal
     */
    public static List<BattleLogEntry> getEntriesView() {
        // The live list itself: iteration sees a snapshot, but changes made through this reference
        // alter the log without bumping the revision.
        return entries;
    }

    /**
     * Retourne une revision monotone pour invalider les caches cote UI
     */
    public static int getRevision() {
        // Compare with a stored value to decide whether a cached view must be rebuilt.
        return revision;
    }
    
    /**
     * Obtient les événements d'un type donné
     */
    public static List<BattleLogEntry> getEntriesByType(BattleLogEntry.EntryType type) {
        // Built from one pass over the live list, returning a new list.
        List<BattleLogEntry> filtered = new ArrayList<>();
        for (BattleLogEntry entry : entries) {
            if (entry.getType() == type) {
                filtered.add(entry);
            }
        }
        return filtered;
    }
    
    /**
     * Marque le début d'un combat
     * Si deja en combat (auto-initialized from addMessage), ne pas effacer
     */
    public static void onBattleStart() {
        // Entries are cleared only when no battle is active, so lines added by addMessage's
        // auto-start are kept when the real start arrives.
        if (!inBattle) {
            CobblemonBattleInfoClient.debug("[BattleLogManager] Battle started - clearing entries");
            // The empty check avoids bumping the revision when nothing changes.
            if (!entries.isEmpty()) {
                entries.clear();
                bumpRevision();
            }
            currentTurn = 0;
        } else {
            CobblemonBattleInfoClient.debug("[BattleLogManager] Battle already started - preserving {} early entries", entries.size());
        }
        inBattle = true;
    }
    
    /**
     * Marque la fin d'un combat
     * Vide le journal
     */
    public static void onBattleEnd() {
        CobblemonBattleInfoClient.debug("[BattleLogManager] Battle ended, {} entries recorded", entries.size());
        // The flag is reset first so the next message or start begins a fresh log.
        inBattle = false;
        if (!entries.isEmpty()) {
            entries.clear();
            bumpRevision();
        }
        currentTurn = 0;
    }
    
    /**
     * Efface tous les événements
     */
    public static void clear() {
        // Leaves inBattle unchanged, unlike onBattleEnd.
        if (!entries.isEmpty()) {
            entries.clear();
            bumpRevision();
        }
        currentTurn = 0;
    }
    
    /**
     * Vérifie si on est en combat
     */
    public static boolean isInBattle() {
        return inBattle;
    }
    
    /**
     * Obtient le tour actuel
     */
    public static int getCurrentTurn() {
        return currentTurn;
    }
    
    /**
     * Obtient le nombre d'événements
     */
    public static int getEntryCount() {
        return entries.size();
    }

    /**
     * Called after every change to the entry list made through this class's methods.
     */
    private static void bumpRevision() {
        revision++;
    }
}
