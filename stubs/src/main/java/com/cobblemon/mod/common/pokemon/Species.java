// Stand-in for the battle mod's species, read from stubs' data/species.json: types, base stats
// and forms.
package com.cobblemon.mod.common.pokemon;

import com.cobblemon.mod.common.api.pokemon.stats.Stats;
import com.cobblemon.mod.common.api.types.ElementalType;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class Species {
    private static final Map<String, Species> BY_ID = new HashMap<>();
    private final String name;
    private final List<ElementalType> types;
    private final Map<Stats, Integer> baseStats;
    private final List<FormData> forms = new ArrayList<>();
    private final FormData standardForm;

    static {
        try (var reader = new InputStreamReader(Species.class.getResourceAsStream("/data/species.json"), StandardCharsets.UTF_8)) {
            for (Map.Entry<String, JsonElement> e : JsonParser.parseReader(reader).getAsJsonObject().entrySet()) {
                BY_ID.put(e.getKey(), new Species(e.getValue().getAsJsonObject()));
            }
        } catch (Exception e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    private Species(JsonObject json) {
        name = json.get("name").getAsString();
        types = new ArrayList<>();
        json.getAsJsonArray("types").forEach(t -> types.add(new ElementalType(t.getAsString())));
        baseStats = stats(json.getAsJsonArray("stats"));
        standardForm = new FormData("Normal", Set.of(), baseStats);
        if (json.has("forms")) {
            for (Map.Entry<String, JsonElement> f : json.getAsJsonObject("forms").entrySet()) {
                JsonObject form = f.getValue().getAsJsonObject();
                Set<String> aspects = new HashSet<>();
                form.getAsJsonArray("aspects").forEach(a -> aspects.add(a.getAsString()));
                forms.add(new FormData(f.getKey(), aspects, stats(form.getAsJsonArray("stats"))));
            }
        }
    }

    private static Map<Stats, Integer> stats(com.google.gson.JsonArray six) {
        Map<Stats, Integer> stats = new EnumMap<>(Stats.class);
        for (int i = 0; i < 6; i++) stats.put(Stats.values()[i], six.get(i).getAsInt());
        return stats;
    }

    /** The species with this name or id, or null. */
    public static Species getByName(String name) {
        return BY_ID.get(name.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", ""));
    }

    public String getName() { return name; }
    public Iterable<ElementalType> getTypes() { return types; }
    public Map<Stats, Integer> getBaseStats() { return baseStats; }
    public FormData getStandardForm() { return standardForm; }

    public String showdownId() {
        return name.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", "");
    }

    /** The form whose aspects are all among these, else the standard form. */
    public FormData getForm(Set<String> aspects) {
        for (FormData form : forms) {
            if (aspects.containsAll(form.getAspects())) return form;
        }
        return standardForm;
    }

    @Override
    public String toString() {
        return "cobblemon:" + showdownId();
    }
}
