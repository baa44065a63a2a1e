// Stand-in for the battle mod's species form: its name, the aspects that select it and its base
// stats.
package com.cobblemon.mod.common.pokemon;

import com.cobblemon.mod.common.api.pokemon.stats.Stats;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class FormData {
    private final String name;
    private final Set<String> aspects;
    private final Map<Stats, Integer> baseStats;

    public FormData(String name, Set<String> aspects, Map<Stats, Integer> baseStats) {
        this.name = name;
        this.aspects = aspects;
        this.baseStats = baseStats;
    }

    public String getName() { return name; }
    public Set<String> getAspects() { return aspects; }
    public Map<Stats, Integer> getBaseStats() { return baseStats; }

    public String formOnlyShowdownId() {
        return name.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", "");
    }

    @Override
    public String toString() {
        return name;
    }
}
