// Stand-in for the game's player (net.minecraft): a name and a UUID.
package net.minecraft.world.entity.player;

import java.util.UUID;
import net.minecraft.network.chat.Component;

public class Player {
    private final String name;
    private final UUID uuid;

    public Player(String name, UUID uuid) {
        this.name = name;
        this.uuid = uuid;
    }

    public Component getName() { return Component.literal(name); }
    public UUID getUUID() { return uuid; }
}
