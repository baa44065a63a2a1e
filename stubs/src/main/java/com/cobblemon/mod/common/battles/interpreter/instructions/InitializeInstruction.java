// Stand-in for the battle mod's first battle instruction: the battle is under way from here.
package com.cobblemon.mod.common.battles.interpreter.instructions;

import com.cobblemon.mod.common.api.battles.model.PokemonBattle;

public class InitializeInstruction {
    public void invoke(PokemonBattle battle) {
        battle.setStarted();
    }
}
