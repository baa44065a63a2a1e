// Stand-in for the battle mod's client message queue: each added message becomes a line of text
// only (no keys, as in the game) and goes to every subscriber.
package com.cobblemon.mod.common.client.battle;

import java.util.ArrayList;
import java.util.List;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

public class ClientBattleMessageQueue {
    private final List<Function1<? super FormattedCharSequence, Unit>> subscribers = new ArrayList<>();

    public void subscribe(Function1<? super FormattedCharSequence, Unit> subscriber) {
        subscribers.add(subscriber);
    }

    public void add(List<Component> messages) {
        for (Component message : messages) {
            FormattedCharSequence line = FormattedCharSequence.forward(message.getString());
            for (var subscriber : subscribers) subscriber.invoke(line);
        }
    }
}
