// Stand-in for the battle mod's client handler of battle messages: adds them to the client
// battle's queue.
package com.cobblemon.mod.common.client.net.battle;

import com.cobblemon.mod.common.client.CobblemonClient;
import com.cobblemon.mod.common.client.battle.ClientBattle;
import com.cobblemon.mod.common.net.messages.client.battle.BattleMessagePacket;
import net.minecraft.client.Minecraft;

public class BattleMessageHandler {
    public void handle(BattleMessagePacket packet, Minecraft client) {
        ClientBattle battle = CobblemonClient.INSTANCE.getBattle();
        if (battle != null) battle.getMessages().add(packet.getMessages());
    }
}
