// Stand-in for the battle mod's server-to-client battle message packet.
package com.cobblemon.mod.common.net.messages.client.battle;

import java.util.List;
import net.minecraft.network.chat.Component;

public record BattleMessagePacket(List<Component> getMessages) {
}
