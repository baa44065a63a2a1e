// Stand-in for the battle mod's ball: its id and the path of its 2D model.
package com.cobblemon.mod.common.pokeball;

import net.minecraft.resources.ResourceLocation;

public record PokeBall(ResourceLocation getName) {
    public static PokeBall byName(String name) {
        return new PokeBall(ResourceLocation.fromNamespaceAndPath("cobblemon", name));
    }

    public ResourceLocation getModel2d() {
        return ResourceLocation.fromNamespaceAndPath(getName.getNamespace(), "item/" + getName.getPath());
    }
}
