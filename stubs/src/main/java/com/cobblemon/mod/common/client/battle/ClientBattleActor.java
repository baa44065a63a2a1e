// Stand-in for the battle mod's client battle actor: its UUID, kind, team as the client knows
// it, and active slots. Wild actors are of the subclass WildClientBattleActor.
package com.cobblemon.mod.common.client.battle;

import com.cobblemon.mod.common.api.battles.model.actor.ActorType;
import com.cobblemon.mod.common.pokemon.Pokemon;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class ClientBattleActor {
    private final UUID uuid;
    private final ActorType type;
    private final List<Pokemon> pokemon;
    private final List<ActiveClientBattlePokemon> activePokemon = new ArrayList<>();

    public ClientBattleActor(UUID uuid, ActorType type, List<Pokemon> pokemon, int activeSlots) {
        this.uuid = uuid;
        this.type = type;
        this.pokemon = pokemon;
        for (int i = 0; i < activeSlots; i++) activePokemon.add(new ActiveClientBattlePokemon(this));
    }

    public static ClientBattleActor of(UUID uuid, ActorType type, List<Pokemon> pokemon, int activeSlots) {
        return type == ActorType.WILD ? new WildClientBattleActor(uuid, pokemon, activeSlots)
                : new ClientBattleActor(uuid, type, pokemon, activeSlots);
    }

    public UUID getUuid() { return uuid; }
    public ActorType getType() { return type; }
    public List<Pokemon> getPokemon() { return pokemon; }
    public List<ActiveClientBattlePokemon> getActivePokemon() { return activePokemon; }

    public static class WildClientBattleActor extends ClientBattleActor {
        public WildClientBattleActor(UUID uuid, List<Pokemon> pokemon, int activeSlots) {
            super(uuid, ActorType.WILD, pokemon, activeSlots);
        }
    }
}
