// Stand-in for the battle mod's client battle side.
package com.cobblemon.mod.common.client.battle;

import java.util.List;

public record ClientBattleSide(List<ClientBattleActor> getActors) {
}
