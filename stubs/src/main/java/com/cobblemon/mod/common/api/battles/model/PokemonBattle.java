// Stand-in for the battle mod's server-side battle: two sides of actors and its format.
package com.cobblemon.mod.common.api.battles.model;

import com.cobblemon.mod.common.api.battles.model.actor.BattleActor;
import com.cobblemon.mod.common.battles.BattleFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class PokemonBattle {
    private final UUID battleId = UUID.randomUUID();
    private final BattleFormat format;
    private final List<BattleActor> side1;
    private final List<BattleActor> side2;
    private boolean started;

    public PokemonBattle(BattleFormat format, List<BattleActor> side1, List<BattleActor> side2) {
        this.format = format;
        this.side1 = side1;
        this.side2 = side2;
    }

    public UUID getBattleId() { return battleId; }
    public BattleFormat getFormat() { return format; }
    public List<BattleActor> getSide1() { return side1; }
    public List<BattleActor> getSide2() { return side2; }
    public boolean isStarted() { return started; }
    public void setStarted() { started = true; }

    public Iterable<BattleActor> getActors() {
        List<BattleActor> all = new ArrayList<>(side1);
        all.addAll(side2);
        return all;
    }
}
