// Stand-in for the game's item stack (net.minecraft): one item id, or none.
package net.minecraft.world.item;

import net.minecraft.resources.ResourceLocation;

public class ItemStack {
    public static final ItemStack EMPTY = new ItemStack(null);
    private final Item item;

    public ItemStack(Item item) {
        this.item = item;
    }

    public static ItemStack of(String id) {
        return id == null ? EMPTY : new ItemStack(new Item(ResourceLocation.parse(id)));
    }

    /**
     * Only a null item is empty; the game also counts air.
     */
    public boolean isEmpty() { return item == null; }
    public Item getItem() { return item; }

    @Override
    public String toString() {
        return isEmpty() ? "empty" : "1 " + item;
    }
}
