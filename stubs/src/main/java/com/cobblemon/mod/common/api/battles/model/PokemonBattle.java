// Stand-in for the battle mod's server-side battle: two sides of actors.
package com.cobblemon.mod.common.api.battles.model;

import com.cobblemon.mod.common.api.battles.model.actor.BattleActor;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class PokemonBattle {
    private final UUID battleId = UUID.randomUUID();
    private final List<BattleActor> side1;
    private final List<BattleActor> side2;
    private boolean started;

    public PokemonBattle(List<BattleActor> side1, List<BattleActor> side2) {
        this.side1 = side1;
        this.side2 = side2;
    }

    public UUID getBattleId() { return battleId; }
    public boolean isStarted() { return started; }
    public void setStarted() { started = true; }

    public Iterable<BattleActor> getActors() {
        List<BattleActor> all = new ArrayList<>(side1);
        all.addAll(side2);
        return all;
    }
}
