// Stand-in for the battle mod's party of one player.
package com.cobblemon.mod.common.api.storage;

import com.cobblemon.mod.common.pokemon.Pokemon;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class PlayerPartyStore implements Iterable<Pokemon> {
    /**
     * Grows without limit in this stub; the battle mod's party has six slots.
     */
    private final List<Pokemon> slots = new ArrayList<>();

    public void add(Pokemon pokemon) {
        slots.add(pokemon);
    }

    public List<Pokemon> toList() { return slots; }

    @Override
    public Iterator<Pokemon> iterator() {
        return slots.iterator();
    }
}
