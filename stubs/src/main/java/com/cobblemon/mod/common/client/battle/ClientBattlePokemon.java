// Stand-in for the battle mod's client view of a Pokemon in battle.
package com.cobblemon.mod.common.client.battle;

import com.cobblemon.mod.common.api.pokemon.stats.Stats;
import com.cobblemon.mod.common.pokemon.FormData;
import com.cobblemon.mod.common.pokemon.Species;
import java.util.EnumMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import net.minecraft.network.chat.Component;

public class ClientBattlePokemon {
    private final UUID uuid;
    private final Component displayName;
    private Species species;
    private final int level;
    private final Set<String> aspects;
    private final Map<Stats, Integer> statChanges = new EnumMap<>(Stats.class);

    public ClientBattlePokemon(UUID uuid, Component displayName, Species species, int level, Set<String> aspects) {
        this.uuid = uuid;
        this.displayName = displayName;
        this.species = species;
        this.level = level;
        this.aspects = aspects;
    }

    public UUID getUuid() { return uuid; }
    public Component getDisplayName() { return displayName; }
    public Species getSpecies() { return species; }
    public void setSpecies(Species species) { this.species = species; }
    public FormData getForm() { return species.getForm(aspects); }
    public int getLevel() { return level; }
    public Map<Stats, Integer> getStatChanges() { return statChanges; }
}
