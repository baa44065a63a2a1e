// Stand-in for the game's client player (net.minecraft).
package net.minecraft.client.player;

import java.util.UUID;
import net.minecraft.world.entity.player.Player;

public class LocalPlayer extends Player {
    public LocalPlayer(String name, UUID uuid) {
        super(name, uuid);
    }
}
