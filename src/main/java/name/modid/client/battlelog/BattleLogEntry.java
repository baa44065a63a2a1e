/*
 * Holds one battle log line as fixed data (turn, category, acting side, chat text, translation key
 * and creation time) plus a cache of wrapped text lines. The cache belongs to the width and scale
 * it was computed for. A renderer checks isCacheValid before reusing getCachedLines, and stores
 * new lines with setCachedLines when the layout changes. clearCache forces the next check to fail.
 */
package name.modid.client.battlelog;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;

/**
 * Represents a single entry in the battle log
 */
public class BattleLogEntry {
    private final int turn;
    private final EntryType type;
    private final ActionSide actionSide;
    private final Component message;
    private final String translationKey;
    private final long timestamp;

    // Cached rendering data (valid only for the width and scale it was computed with)
    private volatile List<String> cachedLines;
    /**
     * Set to -1 whenever no lines are cached, so cachedLines is null at the same time.
     */
    private volatile int cachedWidth;
    private volatile float cachedScale;

    public enum EntryType {
        TURN,          // Turn header
        MOVE,          // Move usage
        HP,            // HP changes
        HEALING,       // Healing (item/move)
        EFFECT,        // Status effects
        FIELD,         // Weather/terrain
        OTHER          // Generic message
    }

    public enum ActionSide {
        PLAYER,
        OPPONENT,
        NEUTRAL
    }

    /**
     * Entries built without a side are tagged NEUTRAL.
     */
    public BattleLogEntry(int turn, EntryType type, Component message, String translationKey) {
        this(turn, type, ActionSide.NEUTRAL, message, translationKey);
    }

    public BattleLogEntry(int turn, EntryType type, ActionSide actionSide, Component message, String translationKey) {
        this.turn = turn;
        this.type = type;
        this.actionSide = actionSide;
        this.message = message;
        this.translationKey = translationKey;
        // Creation time is taken here, not passed in.
        this.timestamp = System.currentTimeMillis();
        this.cachedLines = null;
        this.cachedWidth = -1;
        this.cachedScale = -1;
    }

    public int getTurn() {
        return turn;
    }

    public EntryType getType() {
        return type;
    }

    public ActionSide getActionSide() {
        return actionSide;
    }

    public Component getMessage() {
        return message;
    }

    public String getTranslationKey() {
        return translationKey;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public List<String> getCachedLines() {
        return cachedLines;
    }

    public void setCachedLines(List<String> lines, int width, float scale) {
        // The lines are copied, so later changes to the caller's list do not alter the cache.
        this.cachedLines = new ArrayList<>(lines);
        this.cachedWidth = width;
        this.cachedScale = scale;
    }

    public boolean isCacheValid(int width, float scale) {
        // Scale is compared with a 0.01 tolerance. With 1.0 cached, a request at 1.005 reuses the
        // lines and 1.02 does not; the width must match exactly.
        return cachedLines != null && cachedWidth == width && Math.abs(cachedScale - scale) < 0.01f;
    }

    public void clearCache() {
        this.cachedLines = null;
        this.cachedWidth = -1;
        this.cachedScale = -1;
    }
}
