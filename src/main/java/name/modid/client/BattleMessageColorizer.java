/*
 * Collects colours from the battle-message handlers into two concurrent maps. Phrase colours apply
 * wherever the phrase stands in a line, and line colours apply when the whole trimmed line
 * matches. Opponent names and a pending player switch are kept beside them. Keys are stored
 * trimmed and lowercase, so matching ignores case. colorizeLineByParts merges these per call and
 * picks non-overlapping whole-word spans, longest phrase first. It builds a Component where each
 * span has its own colour and the text between spans has the line colour. Only
 * clearOpponentPokemon empties anything: phrase and line colours stay for the whole session.
 */
package name.modid.client;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

/**
 * Keeps what the battle messages told about their parts (moves with their types, abilities,
 * weather, status, effectiveness, miss, critical-hit and mega lines, opponent names) and colours a
 * battle-log line by those parts.
 */
public class BattleMessageColorizer {
    private static final int COLOR_OPPONENT = 0xFF5555;
    private static final int COLOR_PLAYER = 0x55FFFF;
    private static final int COLOR_ABILITY = 0xFFAA00;
    private static final int COLOR_SUPER = 0x55FF55;
    private static final int COLOR_RESISTED = 0xAAAAAA;
    private static final int COLOR_IMMUNE = 0x777777;
    private static final int COLOR_MISS = 0xAAAAAA;
    private static final int COLOR_CRIT = 0xFFAA00;
    private static final int COLOR_MEGA = 0xFF55FF;

    /**
     * Looked up with the type name lowercased; a type not listed here leaves the move uncoloured.
     */
    private static final Map<String, Integer> TYPE_COLORS = Map.ofEntries(
            Map.entry("normal", 0xA8A878), Map.entry("fire", 0xF08030), Map.entry("water", 0x6890F0),
            Map.entry("electric", 0xF8D030), Map.entry("grass", 0x78C850), Map.entry("ice", 0x98D8D8),
            Map.entry("fighting", 0xC03028), Map.entry("poison", 0xA040A0), Map.entry("ground", 0xE0C068),
            Map.entry("flying", 0xA890F0), Map.entry("psychic", 0xF85888), Map.entry("bug", 0xA8B820),
            Map.entry("rock", 0xB8A038), Map.entry("ghost", 0x705898), Map.entry("dragon", 0x7038F8),
            Map.entry("dark", 0x705848), Map.entry("steel", 0xB8B8D0), Map.entry("fairy", 0xEE99AC),
            Map.entry("stellar", 0x40B5A5));

    private static final Map<String, Integer> STATUS_COLORS = Map.of(
            "burn", 0xF08030, "poison", 0xA040A0, "badly poisoned", 0xA040A0, "paralysis", 0xF8D030,
            "sleep", 0xA8A878, "freeze", 0x98D8D8, "confusion", 0xF85888);

    // Weather id -> the words that name it in a line, and its colour (as BattleLogManager's keys)
    private static final Map<String, String[]> WEATHER_WORDS = Map.of(
            "raindance", new String[] {"rain", "downpour"}, "sunnyday", new String[] {"sunlight", "sun"},
            "sandstorm", new String[] {"sandstorm"}, "hail", new String[] {"hail"}, "snow", new String[] {"snow"});
    /**
     * Each weather word gets its weather's colour. Matching longest first lets "sunlight" claim
     * its span before "sun" is tried.
     */
    private static final Map<String, Integer> WEATHER_COLORS = Map.of(
            "raindance", 0x6890F0, "sunnyday", 0xF8D030, "sandstorm", 0xC2A64D, "hail", 0x98D8D8, "snow", 0xB8E0E0);

    // Lowercase phrase -> colour of that phrase wherever it stands in a line
    private static final Map<String, Integer> phraseColors = new ConcurrentHashMap<>();
    // Lowercase whole line -> colour of the whole line
    private static final Map<String, Integer> lineColors = new ConcurrentHashMap<>();
    /**
     * Laid over the phrase colours on each call, so an opponent name wins over the same text
     * registered as a move or ability.
     */
    private static final Set<String> opponentNames = ConcurrentHashMap.newKeySet();
    /**
     * Set by registerPlayerSwitchAction. The first matching send-out line in colorizeLineByParts
     * consumes it, and clearOpponentPokemon clears it.
     */
    private static volatile boolean playerSwitchPending = false;

    /** The player chose to switch: the next send-out line is the player's. */
    public static void registerPlayerSwitchAction() {
        playerSwitchPending = true;
    }

    public static void registerAbilityMetadata(String abilityName, String abilityId) {
        putPhrase(abilityName, COLOR_ABILITY);
    }

    public static void registerWeatherMetadata(String weatherId) {
        // A null id becomes "", which matches no weather, so nothing is registered.
        String id = weatherId == null ? "" : weatherId.toLowerCase(Locale.ROOT);
        String[] words = WEATHER_WORDS.get(id);
        if (words == null) return;
        for (String word : words) putPhrase(word, WEATHER_COLORS.get(id));
    }

    public static void registerMoveMetadata(String moveName, String typeName) {
        // A null or unknown type registers nothing, so the move name stays plain.
        Integer color = typeName == null ? null : TYPE_COLORS.get(typeName.toLowerCase(Locale.ROOT));
        if (color != null) putPhrase(moveName, color);
    }

    public static void registerStatusEffectMetadata(String line, String status) {
        Integer color = status == null ? null : STATUS_COLORS.get(status.toLowerCase(Locale.ROOT));
        if (color != null) putLine(line, color);
    }

    public static void registerEffectivenessMetadata(String line, String effectiveness) {
        // Only "super", "resisted" and "immune" colour the line; any other value is ignored.
        switch (effectiveness) {
            case "super" -> putLine(line, COLOR_SUPER);
            case "resisted" -> putLine(line, COLOR_RESISTED);
            case "immune" -> putLine(line, COLOR_IMMUNE);
            default -> { }
        }
    }

    public static void registerMissMetadata(String line) {
        putLine(line, COLOR_MISS);
    }

    public static void registerCriticalHitMetadata(String line) {
        putLine(line, COLOR_CRIT);
    }

    public static void registerEffectMetadata(String phrase, String effect) {
        // Only the "mega_evolved" effect registers a colour.
        if ("mega_evolved".equals(effect)) putPhrase(phrase, COLOR_MEGA);
    }

    public static void registerOpponentPokemon(String name) {
        if (name != null && !name.isBlank()) opponentNames.add(name.trim().toLowerCase(Locale.ROOT));
    }

    public static void clearOpponentPokemon() {
        opponentNames.clear();
        playerSwitchPending = false;
    }

    /**
     * The whole line, its known parts coloured: a registered whole line takes its colour, and
     * moves, abilities, weather words, mega phrases and opponent names take theirs inside it.
     * Null when nothing in the line is known, so that the caller keeps the plain line.
     */
    public static Component colorizeLineByParts(String line) {
        if (line == null || line.isBlank()) return null;
        String lower = line.toLowerCase(Locale.ROOT);
        // The lookup uses the same trimmed lowercase form that putLine stores, so case and
        // surrounding spaces don't matter.
        Integer lineColor = lineColors.get(lower.trim());

        // A per-call copy, so opponent names added here never enter phraseColors, and
        // registrations made meanwhile don't change the map being searched.
        Map<String, Integer> phrases = new HashMap<>(phraseColors);
        for (String name : opponentNames) phrases.put(name, COLOR_OPPONENT);
        // A send-out after the player's own switch is the player's line
        if (playerSwitchPending && (lower.startsWith("go!") || lower.contains(" go! "))) {
            playerSwitchPending = false;
            if (lineColor == null) lineColor = COLOR_PLAYER;
        }

        // Spans: longest phrases first, whole words only, no overlaps
        List<int[]> spans = new ArrayList<>();
        // Longer phrases claim their spans first. If "ice beam" and "ice" are both known, "ice
        // beam" takes its span and "ice" at the same spot fails the overlap test.
        phrases.keySet().stream().sorted((a, b) -> b.length() - a.length()).forEach(phrase -> {
            // The search resumes at at+1, so every occurrence is tried, including ones that
            // overlap an earlier match.
            for (int at = lower.indexOf(phrase); at >= 0; at = lower.indexOf(phrase, at + 1)) {
                int end = at + phrase.length();
                // Both ends must be at a word edge: "rain" inside "drain" is skipped because the
                // 'd' before it is a letter.
                if (!isWordEdge(lower, at - 1) || !isWordEdge(lower, end) || overlaps(spans, at, end)) continue;
                spans.add(new int[] {at, end, phrases.get(phrase)});
            }
        });
        // Null when there is no line colour and no span, so the caller shows the plain line.
        if (lineColor == null && spans.isEmpty()) return null;

        // Sorted by start so the line is rebuilt from left to right.
        spans.sort((a, b) -> a[0] - b[0]);
        MutableComponent out = Component.empty();
        int pos = 0;
        for (int[] span : spans) {
            // Text between spans takes the line colour, or no style if there is none.
            if (span[0] > pos) out.append(part(line.substring(pos, span[0]), lineColor));
            out.append(part(line.substring(span[0], span[1]), span[2]));
            pos = span[1];
        }
        if (pos < line.length()) out.append(part(line.substring(pos), lineColor));
        return out;
    }

    private static Component part(String text, Integer color) {
        MutableComponent part = Component.literal(text);
        // With a null colour the part stays unstyled and keeps whatever style its parent gives it.
        return color == null ? part : part.withStyle(style -> style.withColor(color));
    }

    private static boolean isWordEdge(String text, int index) {
        // Positions before the start or past the end of the text count as edges.
        return index < 0 || index >= text.length() || !Character.isLetterOrDigit(text.charAt(index));
    }

    private static boolean overlaps(List<int[]> spans, int start, int end) {
        for (int[] span : spans) {
            // End indexes are exclusive, so touching spans such as [0,4) and [4,8) do not overlap.
            if (start < span[1] && span[0] < end) return true;
        }
        return false;
    }

    private static void putPhrase(String phrase, int color) {
        // Null or blank phrases are ignored; registering the same phrase again replaces its
        // colour.
        if (phrase != null && !phrase.isBlank()) phraseColors.put(phrase.trim().toLowerCase(Locale.ROOT), color);
    }

    private static void putLine(String line, int color) {
        if (line != null && !line.isBlank()) lineColors.put(line.trim().toLowerCase(Locale.ROOT), color);
    }
}
