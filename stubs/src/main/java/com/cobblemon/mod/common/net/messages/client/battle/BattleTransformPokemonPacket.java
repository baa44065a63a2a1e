// Stand-in for the battle mod's transform packet: the slot (pnx, e.g. "p1a") and the species it
// now shows.
package com.cobblemon.mod.common.net.messages.client.battle;

public record BattleTransformPokemonPacket(String getPnx, String getSpecies) {
}
