// Stand-in for the battle mod's server-side battle actor: a player, an NPC or a wild Pokemon,
// with its team.
package com.cobblemon.mod.common.api.battles.model.actor;

import com.cobblemon.mod.common.battles.pokemon.BattlePokemon;
import java.util.List;
import java.util.UUID;

public class BattleActor {
    private final UUID uuid;
    private final String name;
    private final ActorType type;
    private final List<BattlePokemon> pokemonList;

    public BattleActor(UUID uuid, String name, ActorType type, List<BattlePokemon> pokemonList) {
        this.uuid = uuid;
        this.name = name;
        this.type = type;
        this.pokemonList = pokemonList;
    }

    public UUID getUuid() { return uuid; }
    public String getName() { return name; }
    public ActorType getType() { return type; }
    public List<BattlePokemon> getPokemonList() { return pokemonList; }
}
