// Stand-in for the game's translatable contents (net.minecraft): the key is looked up in the
// lang files on the classpath and its %s / %1$s slots are filled with the args.
package net.minecraft.network.chat.contents;

import java.util.regex.Matcher;
import java.util.regex.Pattern;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentContents;

public final class TranslatableContents implements ComponentContents {
    private static final Pattern SLOT = Pattern.compile("%(?:(\\d+)\\$)?s");
    private final String key;
    private final Object[] args;

    public TranslatableContents(String key, Object[] args) {
        this.key = key;
        this.args = args;
    }

    public String getKey() { return key; }
    public Object[] getArgs() { return args; }

    @Override
    public String text() {
        String pattern = Language.getInstance().getOrDefault(key);
        Matcher m = SLOT.matcher(pattern);
        StringBuilder out = new StringBuilder();
        int next = 0;
        while (m.find()) {
            int index = m.group(1) != null ? Integer.parseInt(m.group(1)) - 1 : next++;
            // Missing args go blank here; the game then shows the pattern unfilled.
            Object arg = index < args.length ? args[index] : "";
            String text = arg instanceof Component c ? c.getString() : String.valueOf(arg);
            m.appendReplacement(out, Matcher.quoteReplacement(text));
        }
        m.appendTail(out);
        return out.toString();
    }
}
