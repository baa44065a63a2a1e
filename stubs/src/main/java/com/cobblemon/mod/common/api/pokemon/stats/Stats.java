// Stand-in for the battle mod's stat list.
package com.cobblemon.mod.common.api.pokemon.stats;

public enum Stats {
    HP, ATTACK, DEFENCE, SPECIAL_ATTACK, SPECIAL_DEFENCE, SPEED, ACCURACY, EVASION
}
