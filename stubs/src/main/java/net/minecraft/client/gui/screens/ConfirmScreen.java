// Stand-in for the game's yes/no screen (net.minecraft): the launcher answers it.
package net.minecraft.client.gui.screens;

import java.util.function.Consumer;
import net.minecraft.network.chat.Component;

public class ConfirmScreen extends Screen {
    private final Consumer<Boolean> callback;
    private final Component message;

    public ConfirmScreen(Consumer<Boolean> callback, Component title, Component message) {
        super(title);
        this.callback = callback;
        this.message = message;
    }

    public Component getMessage() { return message; }

    /** The player's answer: the yes or the no button. */
    public void answer(boolean yes) {
        callback.accept(yes);
    }
}
