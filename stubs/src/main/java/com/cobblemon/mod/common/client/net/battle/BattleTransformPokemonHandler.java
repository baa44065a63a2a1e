// Stand-in for the battle mod's client handler of the transform packet: the Pokemon in that slot
// shows the new species. pnx is p<side><slot letter>, e.g. "p2a" for side 2, first slot.
package com.cobblemon.mod.common.client.net.battle;

import com.cobblemon.mod.common.client.CobblemonClient;
import com.cobblemon.mod.common.client.battle.ActiveClientBattlePokemon;
import com.cobblemon.mod.common.client.battle.ClientBattle;
import com.cobblemon.mod.common.client.battle.ClientBattleActor;
import com.cobblemon.mod.common.client.battle.ClientBattleSide;
import com.cobblemon.mod.common.net.messages.client.battle.BattleTransformPokemonPacket;
import com.cobblemon.mod.common.pokemon.Species;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Minecraft;

public class BattleTransformPokemonHandler {
    public void handle(BattleTransformPokemonPacket packet, Minecraft client) {
        ClientBattle battle = CobblemonClient.INSTANCE.getBattle();
        if (battle == null) return;
        ClientBattleSide side = packet.getPnx().charAt(1) == '1' ? battle.getSide1() : battle.getSide2();
        List<ActiveClientBattlePokemon> slots = new ArrayList<>();
        for (ClientBattleActor actor : side.getActors()) slots.addAll(actor.getActivePokemon());
        ActiveClientBattlePokemon slot = slots.get(packet.getPnx().charAt(2) - 'a');
        if (slot.getBattlePokemon() != null) slot.getBattlePokemon().setSpecies(Species.getByName(packet.getSpecies()));
    }
}
