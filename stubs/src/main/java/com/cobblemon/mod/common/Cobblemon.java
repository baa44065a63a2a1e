// Stand-in for the battle mod's main object: its storage.
package com.cobblemon.mod.common;

import com.cobblemon.mod.common.api.storage.PokemonStoreManager;

public final class Cobblemon {
    public static final Cobblemon INSTANCE = new Cobblemon();
    private final PokemonStoreManager storage = new PokemonStoreManager();

    public static Cobblemon getINSTANCE() {
        return INSTANCE;
    }

    public PokemonStoreManager getStorage() { return storage; }
}
