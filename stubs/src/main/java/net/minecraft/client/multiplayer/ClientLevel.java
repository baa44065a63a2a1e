// Stand-in for the game's client world (net.minecraft): only its registries are reached.
package net.minecraft.client.multiplayer;

import net.minecraft.core.RegistryAccess;

public class ClientLevel {
    private final RegistryAccess registryAccess = new RegistryAccess();

    public RegistryAccess registryAccess() { return registryAccess; }
}
