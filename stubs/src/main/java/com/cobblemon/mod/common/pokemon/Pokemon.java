// Stand-in for the battle mod's Pokemon: species and form, ball, held item, health, tera type.
package com.cobblemon.mod.common.pokemon;

import com.cobblemon.mod.common.api.types.ElementalType;
import com.cobblemon.mod.common.pokeball.PokeBall;
import java.util.UUID;
import net.minecraft.world.item.ItemStack;

public class Pokemon {
    private final UUID uuid = UUID.randomUUID();
    private final Species species;
    private final FormData form;
    private final PokeBall caughtBall;
    private final ItemStack heldItem;
    private final ElementalType teraType;
    private final int level;
    /**
     * Fixed at construction in this stub, with no setter; the battle mod's Pokemon has a current
     * health that damage and healing change.
     */
    private final int currentHealth;

    public Pokemon(Species species, FormData form, PokeBall caughtBall, ItemStack heldItem, ElementalType teraType, int level, int currentHealth) {
        this.species = species;
        this.form = form;
        this.caughtBall = caughtBall;
        this.heldItem = heldItem;
        this.teraType = teraType;
        this.level = level;
        this.currentHealth = currentHealth;
    }

    public UUID getUuid() { return uuid; }
    public Species getSpecies() { return species; }
    public FormData getForm() { return form; }
    public PokeBall getCaughtBall() { return caughtBall; }
    public ItemStack heldItem() { return heldItem; }
    public ElementalType getTeraType() { return teraType; }
    public int getLevel() { return level; }
    public int getCurrentHealth() { return currentHealth; }
}
