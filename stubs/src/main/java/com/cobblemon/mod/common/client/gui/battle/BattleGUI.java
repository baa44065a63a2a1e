// Stand-in for the battle mod's battle screen.
package com.cobblemon.mod.common.client.gui.battle;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class BattleGUI extends Screen {
    public BattleGUI() {
        super(Component.literal("Battle"));
    }
}
