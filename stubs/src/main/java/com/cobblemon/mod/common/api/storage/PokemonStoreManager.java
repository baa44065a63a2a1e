// Stand-in for the battle mod's storage: one party per player UUID.
package com.cobblemon.mod.common.api.storage;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import net.minecraft.core.RegistryAccess;
import net.minecraft.world.entity.player.Player;

public class PokemonStoreManager {
    private final Map<UUID, PlayerPartyStore> parties = new HashMap<>();

    public PlayerPartyStore getParty(UUID playerId, RegistryAccess registryAccess) {
        return parties.computeIfAbsent(playerId, id -> new PlayerPartyStore());
    }

    public PlayerPartyStore getParty(Player player) {
        return getParty(player.getUUID(), null);
    }
}
