// Stand-in for the game's item (net.minecraft): its id.
package net.minecraft.world.item;

import net.minecraft.resources.ResourceLocation;

public record Item(ResourceLocation id) {
    @Override
    public String toString() {
        return id.toString();
    }
}
