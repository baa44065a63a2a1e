// Stand-in for the battle mod's option tile (Fight, Switch, Run...): its label, bounds and own
// click.
package com.cobblemon.mod.common.client.gui.battle.widgets;

import net.minecraft.network.chat.Component;

public class BattleOptionTile {
    protected final Component text;
    protected final int x;
    protected final int y;
    protected final int width;
    protected final int height;
    private final Runnable onClick;

    public BattleOptionTile(Component text, int x, int y, int width, int height, Runnable onClick) {
        this.text = text;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.onClick = onClick;
    }

    public boolean isHovered(double mouseX, double mouseY) {
        return mouseX >= x && mouseX < x + width && mouseY >= y && mouseY < y + height;
    }

    public boolean mousePrimaryClicked(double mouseX, double mouseY) {
        if (!isHovered(mouseX, mouseY)) return false;
        onClick.run();
        return true;
    }
}
