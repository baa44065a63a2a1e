/*
 * Keeps team data received for each battle actor in parallel maps keyed by actor UUID and then by
 * slot index. setTeamData replaces all of an actor's maps together, builds a display name for each
 * slot and empties that actor's revealed set. The getters fall back to defaults or null when the
 * actor or slot is absent. Display names pass through sanitizeId, then regional prefix detection,
 * then a translation lookup with a word-casing fallback, and finally an optional form suffix.
 * clear wipes every map.
 */
package name.modid.client.net;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import name.modid.net.payload.PokemonTeamData;

import net.minecraft.network.chat.Component;

/**
 * Client-side storage for received team data (balls, fainted status, species and forms).
 */
public class TeamBallClientData {
    // Store ball data by [teamActorUuid][slotIndex]
    private static final Map<UUID, Map<Integer, String>> TEAM_BALLS = new HashMap<>();

    // Store fainted status by [teamActorUuid][slotIndex]
    private static final Map<UUID, Map<Integer, Boolean>> TEAM_FAINTED = new HashMap<>();

    // Store species names by [teamActorUuid][slotIndex]
    private static final Map<UUID, Map<Integer, String>> TEAM_SPECIES = new HashMap<>();
    /**
     * Raw form ids per slot, and the display names formatted once in setTeamData.
     */
    private static final Map<UUID, Map<Integer, String>> TEAM_FORMS = new HashMap<>();
    private static final Map<UUID, Map<Integer, String>> TEAM_DISPLAY_NAMES = new HashMap<>();

    // Track which positions were revealed (by slot index); reset whenever new team data arrives
    private static final Map<UUID, Set<Integer>> TEAM_REVEALED = new HashMap<>();

    /**
     * Both the noun and adjective spelling of each region map to the one-letter code shown as a
     * prefix, such as "A-".
     */
    private static final Map<String, String> REGIONAL_PREFIX_CODES = Map.ofEntries(
            Map.entry("alola", "A"),
            Map.entry("alolan", "A"),
            Map.entry("galar", "G"),
            Map.entry("galarian", "G"),
            Map.entry("hisui", "H"),
            Map.entry("hisuian", "H"),
            Map.entry("paldea", "P"),
            Map.entry("paldean", "P")
    );

    /**
     * No token followed by "_" is a prefix of another token ("alola_" is not a prefix of
     * "alolan_x"), so the set's iteration order never changes a match.
     */
    private static final Set<String> REGIONAL_PREFIX_TOKENS = Set.of(
            "alola",
            "alolan",
            "galar",
            "galarian",
            "hisui",
            "hisuian",
            "paldea",
            "paldean"
    );

    /**
     * Form ids that mean the base form, so no suffix is shown for them.
     */
    private static final Set<String> DEFAULT_FORM_TOKENS = Set.of(
            "default",
            "normal",
            "base",
            "standard",
            "plain",
            "ordinary"
    );

    /**
     * Store team ball data for display
     */
    public static void setTeamData(UUID actorUuid, List<PokemonTeamData> team) {
        // Fresh maps are built so an update replaces the actor's slots outright; a slot missing
        // from the new team disappears instead of keeping old data.
        Map<Integer, String> balls = new HashMap<>();
        Map<Integer, Boolean> fainted = new HashMap<>();
        Map<Integer, String> species = new HashMap<>();
        Map<Integer, String> forms = new HashMap<>();
        Map<Integer, String> display = new HashMap<>();
        for (PokemonTeamData data : team) {
            balls.put(data.id(), data.ball());
            fainted.put(data.id(), data.isKO());
            species.put(data.id(), data.species());
            forms.put(data.id(), data.form());
            display.put(data.id(), formatSpeciesDisplayName(data.species(), data.form()));
        }
        TEAM_BALLS.put(actorUuid, balls);
        TEAM_FAINTED.put(actorUuid, fainted);
        TEAM_SPECIES.put(actorUuid, species);
        TEAM_FORMS.put(actorUuid, forms);
        TEAM_DISPLAY_NAMES.put(actorUuid, display);
        // Revealed slots start empty for every new team payload.
        TEAM_REVEALED.put(actorUuid, new HashSet<>());
    }

    /**
     * Get ball name for a specific Pokemon by actor UUID and slot
     */
    public static String getBallName(UUID actorUuid, int slot) {
        Map<Integer, String> balls = TEAM_BALLS.get(actorUuid);
        if (balls != null) {
            // "poke_ball" is returned both for an unknown actor and for an unknown slot.
            return balls.getOrDefault(slot, "poke_ball");
        }
        return "poke_ball";
    }

    /**
     * Get all team balls for an actor
     */
    public static Map<Integer, String> getTeamBalls(UUID actorUuid) {
        // When the actor is known, the stored map itself is returned; otherwise a new empty map is
        // returned that is not stored.
        return TEAM_BALLS.getOrDefault(actorUuid, new HashMap<>());
    }

    /**
     * Check if we have ball data for an actor
     */
    public static boolean hasData(UUID actorUuid) {
        // Only ball data is checked, so an actor known only through updateFaintStatus reports
        // false.
        return TEAM_BALLS.containsKey(actorUuid);
    }

    /**
     * Check if a Pokemon is fainted
     */
    public static boolean isFainted(UUID actorUuid, int slot) {
        Map<Integer, Boolean> fainted = TEAM_FAINTED.get(actorUuid);
        if (fainted != null) {
            return fainted.getOrDefault(slot, false);
        }
        return false;
    }

    /**
     * Get species name for a slot (e.g., "pikachu")
     */
    public static String getSpeciesName(UUID actorUuid, int slot) {
        Map<Integer, String> species = TEAM_SPECIES.get(actorUuid);
        if (species != null) {
            return species.get(slot);
        }
        return null;
    }

    public static String getFormName(UUID actorUuid, int slot) {
        Map<Integer, String> forms = TEAM_FORMS.get(actorUuid);
        if (forms != null) {
            return forms.get(slot);
        }
        return null;
    }

    public static String getSpeciesDisplayName(UUID actorUuid, int slot) {
        Map<Integer, String> display = TEAM_DISPLAY_NAMES.get(actorUuid);
        // containsKey means a stored null name is returned as null and is not recomputed.
        if (display != null && display.containsKey(slot)) {
            return display.get(slot);
        }
        // Builds the name from the raw species and form when no precomputed name exists for the
        // slot.
        String rawSpecies = getSpeciesName(actorUuid, slot);
        if (rawSpecies == null || rawSpecies.isBlank()) {
            return null;
        }
        String rawForm = getFormName(actorUuid, slot);
        return formatSpeciesDisplayName(rawSpecies, rawForm);
    }

    public static void markRevealed(UUID actorUuid, int slot) {
        // Negative slots are ignored.
        if (slot < 0) {
            return;
        }
        // Creates the set if team data has not arrived yet; the next setTeamData replaces it.
        Set<Integer> revealed = TEAM_REVEALED.computeIfAbsent(actorUuid, k -> new HashSet<>());
        revealed.add(slot);
    }

    public static boolean isRevealed(UUID actorUuid, int slot) {
        Set<Integer> revealed = TEAM_REVEALED.get(actorUuid);
        return revealed != null && revealed.contains(slot);
    }

    /**
     * Example: species "cobblemon:alolan_raichu" sanitizes to "alolan_raichu". The token "alolan"
     * gives code "A" and base "raichu", which is looked up as "cobblemon.species.raichu.name" and
     * falls back to "Raichu". The result is "A-Raichu". A form suffix is added only when no region
     * code was found.
     */
    private static String formatSpeciesDisplayName(String rawSpecies, String rawForm) {
        String speciesId = sanitizeId(rawSpecies);
        if (speciesId == null || speciesId.isBlank()) {
            // Species input that cannot be sanitized is returned unchanged, which may be null.
            return rawSpecies;
        }

        String formId = sanitizeId(rawForm);
        String regionCode = resolveRegionPrefix(speciesId, formId);
        String baseSpeciesId = removeRegionalPrefix(speciesId);
        if (baseSpeciesId == null || baseSpeciesId.isBlank()) {
            baseSpeciesId = speciesId;
        }

        String baseName = localizeSpeciesName(baseSpeciesId);
        if (baseName == null || baseName.isBlank()) {
            baseName = toDisplayWords(baseSpeciesId);
        }
        if (baseName == null || baseName.isBlank()) {
            baseName = rawSpecies;
        }

        if (regionCode != null) {
            return regionCode + "-" + baseName;
        }

        // Example: species "pikachu" with form "Rock Star" gives formId "rock_star", suffix "Rock
        // Star" and the result "Pikachu (Rock Star)".
        String formSuffix = toFormSuffix(formId, baseSpeciesId);
        if (formSuffix != null) {
            return baseName + " (" + formSuffix + ")";
        }
        return baseName;
    }

    /**
     * The default and regional checks run both before and after the species prefix is stripped. So
     * "normal" and "pikachu_normal" both give no suffix, and "pikachu_alola" gives none either.
     */
    private static String toFormSuffix(String formId, String baseSpeciesId) {
        if (formId == null || formId.isBlank()) {
            return null;
        }
        String lower = formId.toLowerCase(Locale.ROOT);
        if (DEFAULT_FORM_TOKENS.contains(lower)) {
            return null;
        }
        if (REGIONAL_PREFIX_TOKENS.contains(lower)) {
            return null;
        }
        if (lower.equals(baseSpeciesId)) {
            return null;
        }
        // Drops a leading "<species>_" so the suffix names only the form.
        if (lower.startsWith(baseSpeciesId + "_")) {
            lower = lower.substring(baseSpeciesId.length() + 1);
            if (lower.isBlank()) {
                return null;
            }
        }
        if (DEFAULT_FORM_TOKENS.contains(lower)) {
            return null;
        }
        if (REGIONAL_PREFIX_TOKENS.contains(lower)) {
            return null;
        }
        return toDisplayWords(lower);
    }

    private static String resolveRegionPrefix(String speciesId, String formId) {
        // A region in the species id takes precedence over one in the form id.
        String speciesRegion = detectRegionToken(speciesId);
        if (speciesRegion != null) {
            return REGIONAL_PREFIX_CODES.get(speciesRegion);
        }
        String formRegion = detectRegionToken(formId);
        if (formRegion != null) {
            return REGIONAL_PREFIX_CODES.get(formRegion);
        }
        return null;
    }

    private static String detectRegionToken(String value) {
        if (value == null || value.isBlank()) {
            return null;
        }
        for (String token : REGIONAL_PREFIX_TOKENS) {
            // Matches the whole token or the token followed by "_". "alolan_raichu" matches
            // "alolan", while "alolanx" matches nothing.
            if (value.equals(token) || value.startsWith(token + "_")) {
                return token;
            }
        }
        return null;
    }

    private static String removeRegionalPrefix(String speciesId) {
        if (speciesId == null || speciesId.isBlank()) {
            return speciesId;
        }
        for (String token : REGIONAL_PREFIX_TOKENS) {
            String prefix = token + "_";
            // The length check keeps a bare "alola_" from becoming an empty id.
            if (speciesId.startsWith(prefix) && speciesId.length() > prefix.length()) {
                return speciesId.substring(prefix.length());
            }
        }
        return speciesId;
    }

    private static String sanitizeId(String raw) {
        if (raw == null) {
            return null;
        }
        // Input that looks like a Java object's toString output gives null, so it is never shown
        // as a name.
        if (looksLikeJvmObjectString(raw)) {
            return null;
        }
        String cleaned = raw.trim().toLowerCase(Locale.ROOT);
        if (cleaned.isBlank()) {
            return null;
        }
        // Keeps only the text after the first colon and then after the last slash, e.g.
        // "cobblemon:raichu" becomes "raichu". A separator at the very end is left in place.
        int colon = cleaned.indexOf(':');
        if (colon >= 0 && colon + 1 < cleaned.length()) {
            cleaned = cleaned.substring(colon + 1);
        }
        int slash = cleaned.lastIndexOf('/');
        if (slash >= 0 && slash + 1 < cleaned.length()) {
            cleaned = cleaned.substring(slash + 1);
        }
        // Hyphens and whitespace become underscores and every other non-alphanumeric character is
        // removed, e.g. "Tapu-Koko" becomes "tapu_koko".
        cleaned = cleaned.replace('-', '_');
        cleaned = cleaned.replaceAll("\\s+", "_");
        cleaned = cleaned.replaceAll("[^a-z0-9_]", "");
        return cleaned.isBlank() ? null : cleaned;
    }

    private static boolean looksLikeJvmObjectString(String raw) {
        String trimmed = raw.trim();
        if (trimmed.isEmpty()) {
            return false;
        }
        // An "@" as in default object toString output, a "class " prefix or a package-style name
        // all count as object strings.
        if (trimmed.contains("@")) {
            return true;
        }
        String lower = trimmed.toLowerCase(Locale.ROOT);
        if (lower.startsWith("class ")) {
            return true;
        }
        if (lower.contains("com.cobblemon.") || lower.contains(".formdata")) {
            return true;
        }
        // Any dot without a colon is treated as a qualified class name; namespaced ids containing
        // a colon pass through.
        return lower.contains(".") && !lower.contains(":");
    }

    private static String toDisplayWords(String rawId) {
        if (rawId == null || rawId.isBlank()) {
            return null;
        }
        String cleaned = rawId.trim().replace('-', ' ').replace('_', ' ');
        if (cleaned.isBlank()) {
            return null;
        }
        // Each whitespace-separated word gets a capital first letter and a lowercase rest, so
        // "rock_star" becomes "Rock Star".
        String[] words = cleaned.split("\\s+");
        StringBuilder out = new StringBuilder(cleaned.length());
        for (int i = 0; i < words.length; i++) {
            String word = words[i];
            if (word.isEmpty()) {
                continue;
            }
            if (i > 0) {
                out.append(' ');
            }
            if (word.length() == 1) {
                out.append(word.toUpperCase(Locale.ROOT));
                continue;
            }
            out.append(Character.toUpperCase(word.charAt(0)))
                    .append(word.substring(1).toLowerCase(Locale.ROOT));
        }
        return out.toString();
    }

    private static String localizeSpeciesName(String baseSpeciesId) {
        if (baseSpeciesId == null || baseSpeciesId.isBlank()) {
            return null;
        }
        // Underscores are dropped for the key, e.g. "tapu_koko" is looked up as
        // "cobblemon.species.tapukoko.name".
        String translationId = baseSpeciesId.replace("_", "");
        if (translationId.isBlank()) {
            return null;
        }
        String translationKey = "cobblemon.species." + translationId + ".name";
        String localized = Component.translatable(translationKey).getString();
        // A missing translation resolves to the key itself, so equality with the key counts as no
        // translation.
        if (localized == null || localized.isBlank() || localized.equals(translationKey)) {
            return null;
        }
        return localized;
    }

    /**
     * Update fainted status for a specific Pokemon
     */
    public static void updateFaintStatus(UUID actorUuid, int slot, boolean isFainted) {
        // A fainted map is created when team data has not arrived, so faint updates are never
        // dropped.
        Map<Integer, Boolean> fainted = TEAM_FAINTED.get(actorUuid);
        if (fainted == null) {
            fainted = new HashMap<>();
            TEAM_FAINTED.put(actorUuid, fainted);
        }
        fainted.put(slot, isFainted);
    }

    /**
     * Clear all data.
     */
    public static void clear() {
        // All six per-actor maps are emptied together so no actor keeps partial data.
        TEAM_BALLS.clear();
        TEAM_FAINTED.clear();
        TEAM_SPECIES.clear();
        TEAM_FORMS.clear();
        TEAM_DISPLAY_NAMES.clear();
        TEAM_REVEALED.clear();
    }
}
