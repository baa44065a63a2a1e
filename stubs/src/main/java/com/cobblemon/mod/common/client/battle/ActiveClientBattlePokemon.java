// Stand-in for the battle mod's client active battle slot.
package com.cobblemon.mod.common.client.battle;

public class ActiveClientBattlePokemon {
    private final ClientBattleActor actor;
    private ClientBattlePokemon battlePokemon;

    public ActiveClientBattlePokemon(ClientBattleActor actor) {
        this.actor = actor;
    }

    public ClientBattleActor getActor() { return actor; }
    public ClientBattlePokemon getBattlePokemon() { return battlePokemon; }
    public void setBattlePokemon(ClientBattlePokemon pokemon) { battlePokemon = pokemon; }
}
