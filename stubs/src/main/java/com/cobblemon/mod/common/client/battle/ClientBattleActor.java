// Stand-in for the battle mod's client battle actor: its UUID, team as the client knows it, and
// active slots. Its kind is its class: PlayerClientBattleActor, NPCClientBattleActor or
// WildClientBattleActor.
package com.cobblemon.mod.common.client.battle;

import com.cobblemon.mod.common.api.battles.model.actor.ActorType;
import com.cobblemon.mod.common.pokemon.Pokemon;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class ClientBattleActor {
    private final UUID uuid;
    private final List<Pokemon> pokemon;
    private final List<ActiveClientBattlePokemon> activePokemon = new ArrayList<>();

    protected ClientBattleActor(UUID uuid, List<Pokemon> pokemon, int activeSlots) {
        this.uuid = uuid;
        this.pokemon = pokemon;
        for (int i = 0; i < activeSlots; i++) activePokemon.add(new ActiveClientBattlePokemon(this));
    }

    public static ClientBattleActor of(UUID uuid, ActorType type, List<Pokemon> pokemon, int activeSlots) {
        return switch (type) {
            case PLAYER -> new PlayerClientBattleActor(uuid, pokemon, activeSlots);
            case NPC -> new NPCClientBattleActor(uuid, pokemon, activeSlots);
            case WILD -> new WildClientBattleActor(uuid, pokemon, activeSlots);
        };
    }

    public UUID getUuid() { return uuid; }
    public List<Pokemon> getPokemon() { return pokemon; }
    public List<ActiveClientBattlePokemon> getActivePokemon() { return activePokemon; }

    public static class PlayerClientBattleActor extends ClientBattleActor {
        PlayerClientBattleActor(UUID uuid, List<Pokemon> pokemon, int activeSlots) {
            super(uuid, pokemon, activeSlots);
        }
    }

    public static class NPCClientBattleActor extends ClientBattleActor {
        NPCClientBattleActor(UUID uuid, List<Pokemon> pokemon, int activeSlots) {
            super(uuid, pokemon, activeSlots);
        }
    }

    public static class WildClientBattleActor extends ClientBattleActor {
        WildClientBattleActor(UUID uuid, List<Pokemon> pokemon, int activeSlots) {
            super(uuid, pokemon, activeSlots);
        }
    }
}
