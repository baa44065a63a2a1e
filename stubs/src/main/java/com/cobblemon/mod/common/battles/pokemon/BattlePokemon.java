// Stand-in for the battle mod's server-side battle Pokemon: the party Pokemon it was made from
// and its health in battle.
package com.cobblemon.mod.common.battles.pokemon;

import com.cobblemon.mod.common.pokemon.Pokemon;
import java.util.UUID;

public class BattlePokemon {
    private final Pokemon originalPokemon;

    public BattlePokemon(Pokemon originalPokemon) {
        this.originalPokemon = originalPokemon;
    }

    public UUID getUuid() { return originalPokemon.getUuid(); }
    public Pokemon getOriginalPokemon() { return originalPokemon; }
    public int getHealth() { return originalPokemon.getCurrentHealth(); }
}
