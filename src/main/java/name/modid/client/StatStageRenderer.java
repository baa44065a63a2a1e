package name.modid.client;

import com.cobblemon.mod.common.api.types.ElementalType;
import com.cobblemon.mod.common.client.CobblemonClient;
import com.cobblemon.mod.common.client.battle.ActiveClientBattlePokemon;
import com.cobblemon.mod.common.client.battle.ClientBattle;
import com.cobblemon.mod.common.client.battle.ClientBattleActor;
import com.cobblemon.mod.common.client.battle.ClientBattlePokemon;
import com.cobblemon.mod.common.client.battle.ClientBattleSide;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import name.modid.CobblemonBattleInfoClient;
import name.modid.platform.Services;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;

public class StatStageRenderer {

    // Unicode arrow symbols
    private static final String UP_ARROW = "\u2191";      // ↑
    private static final String DOWN_ARROW = "\u2193";    // ↓

    // Icon textures (16x16 PNG icons)
    private static final ResourceLocation LEECH_SEED_ICON = ResourceLocation.fromNamespaceAndPath("cobblemon-battle-extras",
            "textures/gui/leech_seed.png");
    private static final ResourceLocation TAILWIND_ICON = ResourceLocation.fromNamespaceAndPath("cobblemon-battle-extras",
            "textures/gui/tailwind.png");
    private static final ResourceLocation UNGROUNDED_ICON = ResourceLocation.fromNamespaceAndPath("cobblemon-battle-extras",
            "textures/gui/ungrounded.png");
    private static final ResourceLocation GROUNDED_ICON = ResourceLocation.fromNamespaceAndPath("cobblemon-battle-extras",
            "textures/gui/grounded.png");
    private static final ResourceLocation INGRAIN_ICON = ResourceLocation.fromNamespaceAndPath("cobblemon-battle-extras",
            "textures/gui/ingrain.png");
    private static final ResourceLocation AQUA_RING_ICON = ResourceLocation.fromNamespaceAndPath("cobblemon-battle-extras",
            "textures/gui/aqua_ring.png");
    private static final ResourceLocation SUBSTITUTE_ICON = ResourceLocation.fromNamespaceAndPath("cobblemon-battle-extras",
            "textures/gui/substitute.png");
    private static final ResourceLocation EMBARGO_ICON = ResourceLocation.fromNamespaceAndPath("cobblemon-battle-extras",
            "textures/gui/embargo.png");
    private static final ResourceLocation HEAL_BLOCK_ICON = ResourceLocation.fromNamespaceAndPath("cobblemon-battle-extras",
            "textures/gui/heal_block.png");
    private static final ResourceLocation CONFUSION_ICON = ResourceLocation.fromNamespaceAndPath("cobblemon-battle-extras",
            "textures/gui/confusion.png");
    private static final ResourceLocation IDENTIFIED_ICON = ResourceLocation.fromNamespaceAndPath("cobblemon-battle-extras",
            "textures/gui/identified.png");
    private static final int ICON_SIZE = 16;

    // Colors for stat changes
    private static final int COLOR_POSITIVE = 0xFF55FF55;  // Green for positive
    private static final int COLOR_NEGATIVE = 0xFFFF5555;  // Red for negative

    // Screen colors
    private static final int COLOR_SCREEN_LIGHT = 0xFFFFFF55;     // Yellow for Light Screen
    private static final int COLOR_SCREEN_REFLECT = 0xFFFF55AA;   // Pink for Reflect
    private static final int COLOR_SCREEN_VEIL = 0xFF55FFFF;      // Cyan for Aurora Veil
    private static final int COLOR_SCREEN_SAFEGUARD = 0xFF55FF55; // Green for Safeguard
    private static final int COLOR_SCREEN_MIST = 0xFFAADDFF;      // Light blue for Mist
    private static final int COLOR_SCREEN_LUCKY_CHANT = 0xFFFFD700; // Gold for Lucky Chant

    // Screen overlay dimensions
    private static final int PORTRAIT_WIDTH = 35;
    private static final int PORTRAIT_HEIGHT = 33;
    private static final int PORTRAIT_X_OFFSET = 14;  // Left side: from left edge, Right side: from right edge
    private static final int PORTRAIT_Y_OFFSET = 16;  // Top of portrait area

    // Type icon dimensions
    private static final int TYPE_ICON_SIZE = 14;
    private static final int TYPE_ICON_SPACING = 1;
    private static final int TYPE_ICON_BASE_X_PLAYER = 12;  // X position of first type icon
    private static final int TYPE_ICON_BASE_Y = 50;         // Y position of first type icon

    // Volatile status colors
    private static final int COLOR_SUBSTITUTE = 0xFF55AAFF;   // Blue for substitute
    private static final int COLOR_LEECH_SEED = 0xFF55FF55;   // Green for leech seed
    private static final int COLOR_INGRAIN = 0xFF88AA44;      // Dark green for ingrained
    private static final int COLOR_TAILWIND = 0xFF99DDFF;     // Light cyan for tailwind
    private static final int COLOR_UNGROUNDED = 0xFFFFDD55;   // Yellow for ungrounded
    private static final int COLOR_GROUNDED = 0xFF8B4513;     // Brown for grounded by Smack Down
    private static final int COLOR_EMBARGO = 0xFF444444;      // Dark gray for embargo
    private static final int COLOR_HEAL_BLOCK = 0xFFFF4444;   // Red for heal block

    // Symbol characters for volatile status (Unicode)
    private static final String SUBSTITUTE_SYMBOL = "\u2592";  // ▒ Medium shade block
    private static final String LEECH_SEED_SYMBOL = "\u2740";  // ❀ Eight-petal flower
    private static final String INGRAIN_SYMBOL = "\u2193";     // ↓ Down arrow
    private static final String TAILWIND_SYMBOL = "\u21D2";    // ⇒ Double right arrow

    public static void init() {
        Services.EVENTS.registerHudRender((gui, tickDelta) -> {
            try { render(gui); } catch (Throwable ignored) {}
        });
        CobblemonBattleInfoClient.debug("StatStageRenderer initialized");
    }

    /**
     * Main render loop - handles all active Pokemon including multi-Pokemon battles.
     *
     * Layout characteristics:
     * - Single battles: stat stages start at Y=68 (player) / Y=64 (opponent) with 40px spacing
     * - Compact battles (2+ Pokemon per side): stat stages are hidden, speed ranges use Y=10 with 30px spacing
     * - Multi-Pokemon layout: Players use slot numbers, opponents use reversed slots
     * - Screens: in compact mode only for the first active Pokemon of each side
     * - Portraits/volatile icons: Y=16 + (slot × 50)
     * - Type icons: start at Y=50, increment by 50 per slot
     */
    private static void render(GuiGraphics gui) {
        // No battle means nothing to draw. This runs every HUD frame, so it returns before any
        // layout work.
        ClientBattle battle = CobblemonClient.INSTANCE.getBattle();
        if (battle == null) return;

        Minecraft mc = Minecraft.getInstance();
        int screenWidth = mc.getWindow().getGuiScaledWidth();
        // Compact layout when more than one Pokemon per side
        boolean isCompact = battle.getBattleFormat().getBattleType().getPokemonPerSide() > 1;

        // Layout constants
        final int VERTICAL_INSET = 10;
        final int VERTICAL_SPACING = 40;
        final int COMPACT_VERTICAL_SPACING = 30;

        // Get battle opacity for consistent transparency
        float opacity = BattleOpacityHelper.getBattleOpacity();

        // Get player and opponent sides
        ClientBattleSide playerSide = BattleSideHelper.getPlayerSide(battle);
        ClientBattleSide opponentSide = BattleSideHelper.getOpponentSide(battle);

        // Count total player Pokemon for vertical positioning
        int totalPlayerPokemon = 0;
        // Counts only active slots that hold a Pokemon. The compact screen label uses this count
        // to find the bottom of the last portrait.
        for (ClientBattleActor actor : playerSide.getActors()) {
            for (ActiveClientBattlePokemon active : actor.getActivePokemon()) {
                if (active.getBattlePokemon() != null) {
                    totalPlayerPokemon++;
                }
            }
        }

        // Render player Pokemon (index 0, 1, 2... from top)
        int playerSlot = 0;
        for (ClientBattleActor actor : playerSide.getActors()) {
            for (ActiveClientBattlePokemon active : actor.getActivePokemon()) {
                ClientBattlePokemon pokemon = active.getBattlePokemon();
                // Empty slots are skipped without advancing playerSlot, so the Pokemon that are
                // shown stack with no gaps.
                if (pokemon == null) continue;

                String displayName = pokemon.getDisplayName().getString();
                String speciesName = pokemon.getSpecies().getName();

                // Try multiple name formats to find stats (displayName, then species)
                Map<String, Integer> stats = findStatsForPokemon("player", displayName);
                // The species retry is skipped when it would repeat the same lookup.
                if (stats.isEmpty() && !displayName.equals(speciesName)) {
                    stats = findStatsForPokemon("player", speciesName);
                }
                // Fallback: read stat stages directly from pokemon object
                if (stats.isEmpty()) {
                    stats = getStatsFromPokemon(pokemon);
                }

                // Skip stat stages rendering in compact/multi mode
                if (BattleExtrasConfig.isStatStagesEnabled() && !isCompact) {
                    // Calculate position: 8px from left, Y=68 for first slot
                    int baseX = 8;
                    // Each slot sits 40px lower: slot 0 at Y=68, slot 1 at Y=108.
                    int baseY = 68 + (playerSlot * VERTICAL_SPACING);  // Stat stages at Y=68, 108, etc.

                    // Use higher Z level to ensure stat stages aren't hidden by portraits
                    gui.pose().pushPose();
                    // Raising Z by 100 keeps the bars in front of portrait elements drawn at lower
                    // depth. The push/pop pair keeps the shift from leaking into later draws.
                    gui.pose().translate(0, 0, 100);

                    renderStats(gui, mc, stats, baseX, baseY, false, opacity, isCompact);

                    gui.pose().popPose();
                }

                // Speed range - only when battle tiles are not hidden
                if (BattleExtrasConfig.isSpeedRangeEnabled() && !BattleExtrasConfig.isHideBattleTilesEnabled()) {
                    int speedX, speedY;
                    if (isCompact) {
                        // Compact example: slot 1 gives 10 + 30 + 22 = 62.
                        int speedRangeY = VERTICAL_INSET + (playerSlot * COMPACT_VERTICAL_SPACING) + 22;
                        speedX = 98;
                        speedY = speedRangeY;
                    } else {
                        // Single battle: fixed offset from left edge
                        speedX = 98;
                        speedY = 40 + (playerSlot * VERTICAL_SPACING);
                    }
                    renderSpeedRange(gui, mc, active, pokemon, speedX, speedY, false, opacity, "player", screenWidth);
                }

                // Screen overlays - in compact mode ONLY for Pokemon slot 0 (player's first Pokemon)
                // Screens belong to the side, but everything else shows for each Pokemon
                if (BattleExtrasConfig.isScreensDisplayEnabled() && (!isCompact || playerSlot == 0)) {
                    // Force side to "player" to ensure we get the correct screen data
                    Map<String, Integer> playerScreens = BattleMessageSubscriber.getScreensForSide("player");

                    // Position relative to portrait for this slot
                    int portraitX = PORTRAIT_X_OFFSET;  // Left side: 14px from screen edge
                    int portraitY = PORTRAIT_Y_OFFSET + (playerSlot * 50);  // Y=16, 66, 116, etc.

                    // Calculate types and type icon positioning (to avoid overlapping last type icon)
                    int numTypes = getTypeCount(pokemon);
                    int typeIconsY = TYPE_ICON_BASE_Y + (playerSlot * 50);  // Y=50, 100, 150, etc.

                    // Compact mode passes actual player count for proper positioning
                    int compactSlots = isCompact ? totalPlayerPokemon : 1;
                    renderScreenOverlays(gui, mc, playerScreens, portraitX, portraitY, PORTRAIT_WIDTH, PORTRAIT_HEIGHT, false, opacity, numTypes, typeIconsY, screenWidth, isCompact, compactSlots);
                }

                // Volatile status icons
                if (BattleExtrasConfig.isVolatileStatusIconsEnabled()) {
                    // X=165 from left edge
                    int statusX = 165;
                    int statusY = PORTRAIT_Y_OFFSET + (playerSlot * 50);  // Y=16, 66, 116, etc.
                    renderVolatileStatus(gui, mc, speciesName, statusX, statusY, false, opacity, "player");
                }
                // Advanced only for rendered Pokemon, in actor order and then active order.
                playerSlot++;
            }
        }

        // Count total opponent Pokemon for vertical positioning
        int totalOpponentPokemon = 0;
        for (ClientBattleActor actor : opponentSide.getActors()) {
            for (ActiveClientBattlePokemon active : actor.getActivePokemon()) {
                if (active.getBattlePokemon() != null) {
                    totalOpponentPokemon++;
                }
            }
        }

        // Render opponent Pokemon (index 0, 1, 2... from bottom when 2v2)
        int oppSlot = 0;
        for (ClientBattleActor actor : opponentSide.getActors()) {
            for (ActiveClientBattlePokemon active : actor.getActivePokemon()) {
                ClientBattlePokemon pokemon = active.getBattlePokemon();
                if (pokemon == null) continue;

                String displayName = pokemon.getDisplayName().getString();
                String speciesName = pokemon.getSpecies().getName();

                // Try multiple name formats to find stats (displayName, then species)
                Map<String, Integer> stats = findStatsForPokemon("opponent", displayName);
                if (stats.isEmpty() && !displayName.equals(speciesName)) {
                    stats = findStatsForPokemon("opponent", speciesName);
                }
                // Fallback: read stat stages directly from pokemon object
                if (stats.isEmpty()) {
                    stats = getStatsFromPokemon(pokemon);
                }

                // Reverse slot for opponents (process in reverse order from portrait mapping)
                int reversedSlot = totalOpponentPokemon - oppSlot - 1;

                // Skip stat stages rendering in compact/multi mode
                if (BattleExtrasConfig.isStatStagesEnabled() && !isCompact) {
                    // Calculate position: 18px from right, Y=64 for first slot
                    int baseX = screenWidth - 18;
                    int baseY = 64 + (reversedSlot * VERTICAL_SPACING);  // Stat stages at Y=64, 104, etc.

                    // Use higher Z level to ensure stat stages aren't hidden by portraits
                    gui.pose().pushPose();
                    gui.pose().translate(0, 0, 100);

                    renderStats(gui, mc, stats, baseX, baseY, true, opacity, isCompact);

                    gui.pose().popPose();
                }

                // Speed range - only when battle tiles are not hidden
                if (BattleExtrasConfig.isSpeedRangeEnabled() && !BattleExtrasConfig.isHideBattleTilesEnabled()) {
                    int speedX, speedY;
                    if (isCompact) {
                        // Total inset from right edge: 10 + 90 + 10 + 30 = 140px
                        int OPPONENT_COMPONENT_WIDTH = 90;
                        int rightMargin = 10;
                        int speedRangeOffset = 10;
                        int speedRangeY = VERTICAL_INSET + (reversedSlot * COMPACT_VERTICAL_SPACING) + 22;
                        // Worked inset: 10 + 90 + 10 + 30 = 140, so speedX = screenWidth - 140.
                        speedX = screenWidth - rightMargin - OPPONENT_COMPONENT_WIDTH - speedRangeOffset - 30;
                        speedY = speedRangeY;
                    } else {
                        // Single battle: offset from right edge (screenWidth - 145)
                        speedX = screenWidth - 145;
                        speedY = 40 + (reversedSlot * VERTICAL_SPACING);
                    }
                    renderSpeedRange(gui, mc, active, pokemon, speedX, speedY, true, opacity, "opponent", screenWidth);
                }

                // Screen overlays - in compact mode ONLY for Pokemon slot 0 (opponent's first Pokemon)
                // Screens belong to the side, but everything else shows for each Pokemon
                if (BattleExtrasConfig.isScreensDisplayEnabled() && (!isCompact || oppSlot == 0)) {
                    // Force side to "opponent" to ensure we get the correct screen data
                    Map<String, Integer> oppScreens = BattleMessageSubscriber.getScreensForSide("opponent");

                    // Position relative to portrait for this slot (reversed slot)
                    int portraitX = screenWidth - PORTRAIT_WIDTH - PORTRAIT_X_OFFSET;  // Opposite side: from right edge
                    int portraitY = PORTRAIT_Y_OFFSET + (reversedSlot * 50);  // Y=16, 66, 116, etc.

                    // Calculate types and type icon positioning
                    int numTypes = getTypeCount(pokemon);
                    int typeIconsY = TYPE_ICON_BASE_Y + (reversedSlot * 50);  // Y=50, 100, 150, etc.

                    // Compact mode passes actual opponent count for proper positioning
                    int compactSlots = isCompact ? totalOpponentPokemon : 1;
                    renderScreenOverlays(gui, mc, oppScreens, portraitX, portraitY, PORTRAIT_WIDTH, PORTRAIT_HEIGHT, true, opacity, numTypes, typeIconsY, screenWidth, isCompact, compactSlots);
                }

                // Volatile status icons for opponent side - positioned at TOP RIGHT
                if (BattleExtrasConfig.isVolatileStatusIconsEnabled()) {
                    // X=165 pixels from right edge
                    int statusX = screenWidth - 165;
                    int statusY = PORTRAIT_Y_OFFSET + (reversedSlot * 50);  // Y=16, 66, 116, etc.
                    renderVolatileStatus(gui, mc, speciesName, statusX, statusY, true, opacity, "opponent");
                }
                oppSlot++;
            }
        }
    }

    /**
     * Finds stat stages for a Pokemon on the given side by exact name.
     */
    private static Map<String, Integer> findStatsForPokemon(String side, String searchName) {
        // A null or empty name returns an empty map. Callers treat that as "not found" and fall
        // through to the next source.
        if (searchName == null || searchName.isEmpty()) {
            return Collections.emptyMap();
        }

        // Try exact name lookup
        Map<String, Integer> stats = BattleMessageSubscriber.getStatStagesForPokemon(side, searchName);
        // A null or empty subscriber result counts as a miss. The returned map is whatever the
        // subscriber holds, not a copy.
        if (stats != null && !stats.isEmpty()) {
            return stats;
        }

        // No exact match found
        return Collections.emptyMap();
    }

    /**
     * Fallback method: reads stat stages directly from ClientBattlePokemon.getStatChanges().
     * This is used when the battle message subscriber doesn't have the data.
     */
    private static Map<String, Integer> getStatsFromPokemon(ClientBattlePokemon pokemon) {
        // Any failure here, including an exception from the Pokemon object, yields an empty map so
        // the renderer just shows no stages.
        if (pokemon == null) return Collections.emptyMap();

        try {
            // Keys are typed loosely and are matched by their toString. Both spellings of
            // defence/defense are accepted.
            Map<?, Integer> statChanges = pokemon.getStatChanges();
            if (statChanges == null || statChanges.isEmpty()) {
                return Collections.emptyMap();
            }

            Map<String, Integer> result = new HashMap<>();
            for (Map.Entry<?, Integer> entry : statChanges.entrySet()) {
                // Zero and null stages are dropped, so the result only holds stats that actually
                // changed.
                if (entry.getValue() != null && entry.getValue() != 0) {
                    // Convert Stat enum to string like "atk", "def", etc.
                    String statName = entry.getKey().toString().toLowerCase(Locale.ROOT);

                    // Map Cobblemon stat names to our short versions
                    switch (statName) {
                        case "attack": result.put("atk", entry.getValue()); break;
                        case "defence":
                        case "defense": result.put("def", entry.getValue()); break;
                        case "special_attack": result.put("spa", entry.getValue()); break;
                        case "special_defence":
                        case "special_defense": result.put("spd", entry.getValue()); break;
                        case "speed": result.put("spe", entry.getValue()); break;
                        case "accuracy": result.put("accuracy", entry.getValue()); break;
                        case "evasion": result.put("evasion", entry.getValue()); break;
                        // Unrecognised stats keep their lowercased name. abbreviateStatKey later
                        // handles them or shows them unchanged.
                        default: result.put(statName, entry.getValue()); break;
                    }
                }
            }
            return result;
        } catch (Exception e) {
            // Silently return empty map if we can't read stats
            return Collections.emptyMap();
        }
    }

    /**
     * Finds stat stages for a Pokemon using fuzzy name matching.
     */
    private static Map<String, Integer> findStatsForPokemon(String searchName) {
        // The side-less variant. It searches every stored entry and returns the first map whose
        // key matches.
        if (searchName == null || searchName.isEmpty()) {
            return Collections.emptyMap();
        }

        // Try exact lookup first
        Map<String, Integer> stats = BattleMessageSubscriber.getStatStagesForPokemon(searchName);
        if (stats != null && !stats.isEmpty()) {
            return stats;
        }

        // Fall back to a search through all stats
        Map<String, Map<String, Integer>> allStats = BattleMessageSubscriber.getAllStatStages();
        String searchLower = searchName.toLowerCase();

        // Try exact match first (case-insensitive)
        for (Map.Entry<String, Map<String, Integer>> entry : allStats.entrySet()) {
            String keyLower = entry.getKey().toLowerCase();
            // Side-prefixed keys are skipped so this search never returns an entry stored for a
            // specific side.
            if (keyLower.startsWith("player_") || keyLower.startsWith("opponent_")) continue;

            if (keyLower.equals(searchLower)) {
                return entry.getValue();
            }
        }

        // Try contains match (both directions)
        if (searchName.length() >= 3) {
            for (Map.Entry<String, Map<String, Integer>> entry : allStats.entrySet()) {
                String keyLower = entry.getKey().toLowerCase();
                if (keyLower.startsWith("player_") || keyLower.startsWith("opponent_")) continue;

                // Both must be at least 3 chars for substring matching
                if (entry.getKey().length() >= 3) {
                    // Matches in either direction, e.g. "pikachu" matches "pikachu-alola" and the
                    // reverse. The first hit in map iteration order wins, so overlapping names can
                    // resolve to different entries.
                    if (keyLower.contains(searchLower) || searchLower.contains(keyLower)) {
                        return entry.getValue();
                    }
                }
            }
        }

        return Collections.emptyMap();
    }

    /**
     * Renders stat stages at the specified position.
     */
    private static int renderStats(GuiGraphics gui, Minecraft mc, Map<String, Integer> stats, int x, int y, boolean alignRight, float opacity, boolean isCompact) {
        // Returns the height used, in unscaled pixels. 0 means nothing was drawn.
        if (stats == null || stats.isEmpty()) return 0;

        // Check if any stats have non-zero values
        boolean hasChanges = stats.values().stream().anyMatch(v -> v != null && v != 0);
        if (!hasChanges) return 0;

        // Dynamic scale based on mode
        float scale = isCompact ? 0.6f : 0.75f;
        int lineSpacing = isCompact ? 7 : 9;

        gui.pose().pushPose();
        // Everything below is drawn in scaled space. Screen coordinates must be divided by scale
        // before use.
        gui.pose().scale(scale, scale, 1.0f);

        int lineY = y;
        for (Map.Entry<String, Integer> entry : stats.entrySet()) {
            Integer val = entry.getValue();
            if (val == null || val == 0) continue;

            String label = abbreviateStatKey(entry.getKey());

            int absVal = Math.abs(val);
            boolean isPositive = val > 0;

            // Determine color based on positive/negative
            int statColor = isPositive ? COLOR_POSITIVE : COLOR_NEGATIVE;
            int pipFilledColor = BattleOpacityHelper.applyOpacity(statColor, opacity);
            // Empty pips use half the opacity, so filled pips stand out.
            int pipEmptyColor = BattleOpacityHelper.applyOpacity(0xFF333333, opacity * 0.5f);  // Dark gray for empty pips
            // Slightly dimmed label color for cleaner look
            int labelColor = BattleOpacityHelper.applyOpacity(0xFFCCCCCC, opacity);

            // Convert position into the scaled coordinate space
            int scaledX = (int)(x / scale);
            int scaledY = (int)(lineY / scale);

            int labelWidth = mc.font.width(label);
            int pipWidth = 4;  // Width of each bar segment
            int pipGap = 1;    // Gap between segments
            // The bar shows six pips, one per stage. Any magnitude of 6 or more fills every pip.
            int maxPips = 6;
            // 6 * (4 + 1) = 30 scaled px. With the 3px gap, each line is label width + 33.
            int pipsWidth = maxPips * (pipWidth + pipGap);
            // Spacing between label and pips: "ATK  ||||||"
            int totalWidth = labelWidth + 3 + pipsWidth;

            // Draw label with shadow for depth
            int drawX = alignRight ? (scaledX - totalWidth) : scaledX;
            // A manual shadow at 1px offset with 25% black. The built-in shadow flag is off on
            // both calls.
            gui.drawString(mc.font, label, drawX + 1, scaledY + 1, 0x40000000, false);  // Shadow
            gui.drawString(mc.font, label, drawX, scaledY, labelColor, false);

            // Draw pips (4px wide segments)
            int pipStartX = drawX + labelWidth + 3;
            int pipY = scaledY + 2;  // Slight vertical offset for alignment
            int pipHeight = 5;

            for (int i = 0; i < maxPips; i++) {
                int pipX = pipStartX + i * (pipWidth + pipGap);
                boolean filled = i < absVal;

                if (filled) {
                    // Draw filled segment
                    gui.fill(pipX, pipY, pipX + pipWidth, pipY + pipHeight, pipFilledColor);
                    // Add highlight on top
                    int highlightColor = isPositive ? 0x4000FF00 : 0x40FF0000;
                    gui.fill(pipX, pipY, pipX + pipWidth, pipY + 1, BattleOpacityHelper.applyOpacity(highlightColor, opacity));
                } else {
                    // Draw empty segment
                    gui.fill(pipX, pipY, pipX + pipWidth, pipY + pipHeight, pipEmptyColor);
                }
            }

            // lineSpacing is in scaled units, so each line advances 9 * 0.75 ≈ 7 screen px.
            lineY += lineSpacing;
        }

        gui.pose().popPose();
        // The return value is in scaled units, not screen pixels.
        return lineY - y;
    }

    /**
     * Maps a stat key in any of several spellings to a fixed uppercase label. Null gives "". Blank
     * input gives the trimmed empty string. Unknown keys come back trimmed but otherwise
     * unchanged.
     */
    private static String abbreviateStatKey(String raw) {
        if (raw == null) return "";
        String s = raw.trim();
        if (s.isEmpty()) return s;

        String upper = s.toUpperCase(Locale.ROOT);
        // Exact short forms are checked first, so they never reach the substring rules below.
        switch (upper) {
            case "ATK":
            case "DEF":
            case "SPE":
            case "ACC":
            case "EVA":
            case "CRIT":
            case "SP.ATK":
            case "SP.AT":
            case "SPATK":
            case "SPA":
            case "SP. DEF":
            case "SP.DEF":
            case "SPDEF":
            case "SPD":
                // Normalize variants to a single uppercase abbreviation
                String abbreviation;
                switch (upper) {
                    case "SP.AT":
                    case "SPATK":
                    case "SPA":
                        abbreviation = "SP.ATK";
                        break;
                    case "SP. DEF":
                    case "SPDEF":
                    case "SPD":
                        abbreviation = "SP.DEF";
                        break;
                    default:
                        abbreviation = upper;
                        break;
                }
                return abbreviation;
        }

        String lower = s.toLowerCase(Locale.ROOT);
        // Order matters. "special_attack" also contains "attack", so the special checks must come
        // before the plain ATK and DEF rules.
        if (lower.contains("special") && lower.contains("attack")) return "SP.ATK";
        if (lower.contains("special") && lower.contains("def")) return "SP.DEF";
        // "speed" also contains "sp", but it holds neither atk nor def, so it falls through to the
        // SPE rule.
        if (lower.contains("sp") && (lower.contains("atk") || lower.contains("attack"))) return "SP.ATK";
        if (lower.contains("sp") && (lower.contains("def") || lower.contains("defense") || lower.contains("defence"))) return "SP.DEF";
        if (lower.contains("attack")) return "ATK";
        if (lower.contains("defense") || lower.contains("defence")) return "DEF";
        if (lower.contains("speed")) return "SPE";
        // The bare "acc" and "eva" checks catch short forms that appear inside longer keys.
        if (lower.contains("accuracy") || lower.contains("acc")) return "ACC";
        if (lower.contains("evasion") || lower.contains("evasiveness") || lower.contains("eva")) return "EVA";
        if (lower.contains("crit")) return "CRIT";

        // Spanish basic mappings as a light fallback
        if (lower.contains("ataque") && !lower.contains("especial")) return "ATK";
        if (lower.contains("defensa") && !lower.contains("especial")) return "DEF";
        if (lower.contains("especial") && lower.contains("ataque")) return "SP.ATK";
        if (lower.contains("especial") && lower.contains("defensa")) return "SP.DEF";
        if (lower.contains("velocidad")) return "SPE";
        if (lower.contains("precisi")) return "ACC";
        if (lower.contains("evasi")) return "EVA";
        if (lower.contains("cr\u00edt") || lower.contains("crit")) return "CRIT";

        // The trimmed original is returned so unknown stats still render with a readable label.
        return s; // unknown stat keys fallback to original
    }

    /**
     * Renders active screen effects as colored text labels next to the type icons.
     * Displays screens with remaining turns in format "AV:3 Ref:2" colored by type.
     * Account for type icons to avoid overlapping the last type icon.
     */
    private static void renderScreenOverlays(GuiGraphics gui, Minecraft mc, Map<String, Integer> screens, int x, int y, int width, int height, boolean alignRight, float opacity, int numTypes, int typeIconsY, int screenWidth, boolean isCompact, int totalSlots) {
        // Draws every screen with turns above zero. Non-compact mode tints the portrait and writes
        // per-screen colored labels beside the type icons. Compact mode writes one combined label
        // under the last portrait.
        if (screens == null || screens.isEmpty()) return;

        // Collect labels and colors for active screens
        List<String> labels = new ArrayList<>();
        List<Integer> colors = new ArrayList<>();

        for (Map.Entry<String, Integer> entry : screens.entrySet()) {
            Integer turns = entry.getValue();
            // Zero, negative or null turn counts mean the screen has ended. Such entries are
            // skipped entirely.
            if (turns == null || turns <= 0) continue;

            String screenName = entry.getKey();
            int baseColor = getScreenColor(screenName);

            // In compact mode, skip the background fill over the portrait
            if (!isCompact) {
                // Extract RGB from base color and apply transparency
                int r = (baseColor >> 16) & 0xFF;
                int g = (baseColor >> 8) & 0xFF;
                int b = baseColor & 0xFF;

                // Apply semi-transparent background overlay (~38% opacity = 96/255)
                int baseAlpha = 96;
                int alpha = (int)(baseAlpha * opacity);
                int overlayColor = (alpha << 24) | (r << 16) | (g << 8) | b;
                // The fill runs once per active screen, so two active screens layer two tints on
                // the portrait.
                gui.fill(x, y, x + width, y + height, overlayColor);
            }

            // Build label
            String abbrev = getScreenAbbrev(screenName);
            labels.add(abbrev + ":" + turns);
            colors.add(baseColor);
        }

        // Returns if every entry was filtered out, so no pose is pushed for nothing.
        if (labels.isEmpty()) return;

        // Draw text labels
        gui.pose().pushPose();
        gui.pose().translate(0, 0, 100);  // Higher Z level to ensure text is on top

        // Compact mode uses different positioning (below portrait)
        if (isCompact) {
            // In compact mode, draw labels below the portrait
            // Use smaller scale for compact mode
            float scale = 0.7f;
            gui.pose().scale(scale, scale, 1.0f);

            // Build combined label
            StringBuilder combined = new StringBuilder();
            for (int i = 0; i < labels.size(); i++) {
                if (i > 0) combined.append(" ");
                combined.append(labels.get(i));
            }
            String labelText = combined.toString();

            int textWidth = mc.font.width(labelText);
            // Position text at the bottom of the last portrait slot
            // (compact uses 30px spacing starting at Y=10)
            int COMPACT_VERTICAL_SPACING = 30;
            int VERTICAL_INSET = 10;
            int portraitHeight = 35;
            // totalSlots is provided as parameter (actual player/opponent count)
            int bottomPortraitY = VERTICAL_INSET + ((totalSlots - 1) * COMPACT_VERTICAL_SPACING) + portraitHeight;
            int textX, textY;

            if (alignRight) {
                // Right-aligned with 10px margin
                textX = (int)((screenWidth - 10) / scale) - textWidth;
                textY = (int)(bottomPortraitY / scale);  // Right at bottom of portrait
            } else {
                // Left portrait (10px margin from left)
                textX = (int)(10.0f / scale);
                textY = (int)(bottomPortraitY / scale);  // Right at bottom of portrait
            }

            // Apply dynamic opacity to text
            int textColor = BattleOpacityHelper.applyOpacity(colors.get(0), opacity);

            gui.drawString(mc.font, labelText, textX, textY, textColor, true);
        } else {
            // Normal mode - text next to the type icons
            int textY = typeIconsY + (TYPE_ICON_SIZE - mc.font.lineHeight) / 2;

            // Calculate starting X position (after type icons)
            int typeIconsWidth = numTypes * TYPE_ICON_SIZE + (numTypes - 1) * TYPE_ICON_SPACING;
            int gap = 3;  // Gap between type icons and text
            int currentX;

            // Calculate total text width to properly right-align the entire string
            int totalWidth = 0;
            for (int i = 0; i < labels.size(); i++) {
                if (i > 0) {
                    // The width is measured the same way the drawing loop below advances, so right
                    // alignment ends exactly at the gap.
                    totalWidth += mc.font.width(" ");  // Space between labels
                }
                totalWidth += mc.font.width(labels.get(i));
            }

            if (alignRight) {
                // Right-aligned: calculate to avoid overlapping last type icon
                int typeIconsRightEdge = screenWidth - 15;
                int typeIconsLeftEdge = typeIconsRightEdge - typeIconsWidth;
                currentX = typeIconsLeftEdge - totalWidth - gap;
            } else {
                // Left portrait: draw AFTER all type icons with gap
                currentX = TYPE_ICON_BASE_X_PLAYER + typeIconsWidth + gap;
            }

            // Now draw each label with its color
            for (int i = 0; i < labels.size(); i++) {
                if (i > 0) {
                    currentX += mc.font.width(" ");  // Space between labels
                }
                String label = labels.get(i);

                // Apply dynamic opacity to text
                int textColor = BattleOpacityHelper.applyOpacity(colors.get(i), opacity);

                // Draw with shadow for visibility
                gui.drawString(mc.font, label, currentX, textY, textColor, true);
                currentX += mc.font.width(label);
            }
        }

        gui.pose().popPose();
    }

    // Overload without compact-mode parameters
    private static void renderScreenOverlays(GuiGraphics gui, Minecraft mc, Map<String, Integer> screens, int x, int y, int width, int height, boolean alignRight, float opacity, int numTypes, int typeIconsY, int screenWidth) {
        // Uses the non-compact layout with a single slot.
        renderScreenOverlays(gui, mc, screens, x, y, width, height, alignRight, opacity, numTypes, typeIconsY, screenWidth, false, 1);
    }

    /**
     * Gets abbreviated name for screen label.
     */
    private static String getScreenAbbrev(String screen) {
        // Unknown screen names are shown in full.
        return switch (screen) {
            case "Light Screen" -> "LS";
            case "Reflect" -> "Ref";
            case "Aurora Veil" -> "AV";
            case "Safeguard" -> "SG";
            case "Mist" -> "Mst";
            case "Lucky Chant" -> "LC";
            default -> screen;
        };
    }

    /**
     * Gets the number of types a Pokemon has (for positioning screen overlays).
     * Accounts for added types and single-type effects (Tera, Soak, Transform).
     */
    private static int getTypeCount(ClientBattlePokemon pokemon) {
        // Returns the number of type icons to leave room for, always at least 1. The checks follow
        // fixed precedence: Tera, then Soak, then Transform, then species types.
        if (pokemon == null) return 1;

        // Get species name to check for battle volatiles
        String pokemonName = pokemon.getSpecies().getName();

        // Check if Pokemon has an added type
        String addedType = BattleMessageSubscriber.getAddedType(pokemonName);
        boolean hasAddedType = addedType != null && !addedType.isEmpty();

        // Terastallization = single type (overrides everything)
        if (BattleMessageSubscriber.isTerastallized(pokemonName)) {
            // Tera ignores any added type.
            return 1;
        }

        // Soak = single type + optional added type (if has added type = 2, otherwise = 1)
        if (BattleMessageSubscriber.isSoaked(pokemonName)) {
            return hasAddedType ? 2 : 1;
        }

        // Transform = single type + optional added type (if has added type = 2, otherwise = 1)
        String transformedType = BattleMessageSubscriber.getTransformedType(pokemonName);
        if (transformedType != null && !transformedType.isEmpty()) {
            return hasAddedType ? 2 : 1;
        }

        // Normal type count + optional added type, counted via the iterator
        int baseCount;
        try {
            Iterable<ElementalType> types = pokemon.getSpecies().getTypes();
            if (types == null) {
                baseCount = 1;
            } else {
                // Count elements in the Iterable
                int count = 0;
                for (ElementalType ignored : types) {
                    count++;
                }
                // An empty type list still counts as one so the layout math never sees zero icons.
                baseCount = count > 0 ? count : 1;
            }
        } catch (Exception e) {
            // Fallback if reading the types fails
            baseCount = 1;
        }

        // Add 1 for the added type if present
        return hasAddedType ? (baseCount + 1) : baseCount;
    }

    /**
     * Gets the color associated with a screen effect.
     */
    private static int getScreenColor(String screen) {
        return switch (screen) {
            case "Light Screen" -> COLOR_SCREEN_LIGHT;
            case "Reflect" -> COLOR_SCREEN_REFLECT;
            case "Aurora Veil" -> COLOR_SCREEN_VEIL;
            case "Safeguard" -> COLOR_SCREEN_SAFEGUARD;
            case "Mist" -> COLOR_SCREEN_MIST;
            case "Lucky Chant" -> COLOR_SCREEN_LUCKY_CHANT;
            // Unknown screens are drawn in opaque white.
            default -> 0xFFFFFFFF;  // White for unknown
        };
    }

    /**
     * Renders volatile statuses as floating PNG icons with turn counters.
     * Uses custom 16x16 icon textures.
     * Format: [icon] or [icon]turns for statuses with counters
     */
    private static void renderVolatileStatus(GuiGraphics gui, Minecraft mc, String speciesName, int x, int y, boolean alignRight, float opacity, String side) {
        // Icons are drawn in a fixed order. Each icon moves the cursor 18px (16 + 2), or 26px when
        // it has a turn counter. Right alignment places icons leftward from x.
        float scale = 1.5f;
        int iconGap = 2;  // Gap between icons
        int iconWithTurnsWidth = ICON_SIZE + iconGap + 8;  // Icon + turn counter
        int iconOnlyWidth = ICON_SIZE + iconGap;

        int offset = 0;

        // Aqua Ring
        if (BattleMessageSubscriber.hasAquaRing(side, speciesName)) {
            int drawX = alignRight ? (x - offset - ICON_SIZE) : (x + offset);
            renderIcon(gui, AQUA_RING_ICON, drawX, y, ICON_SIZE, opacity);
            offset += iconOnlyWidth;
        }

        // Ingrain
        if (BattleMessageSubscriber.isIngrained(side, speciesName)) {
            int drawX = alignRight ? (x - offset - ICON_SIZE) : (x + offset);
            renderIcon(gui, INGRAIN_ICON, drawX, y, ICON_SIZE, opacity);
            offset += iconOnlyWidth;
        }

        // Substitute
        if (BattleMessageSubscriber.hasSubstitute(side, speciesName)) {
            int drawX = alignRight ? (x - offset - ICON_SIZE) : (x + offset);
            renderIcon(gui, SUBSTITUTE_ICON, drawX, y, ICON_SIZE, opacity);
            offset += iconOnlyWidth;
        }

        // Leech Seed
        if (BattleMessageSubscriber.isLeechSeeded(side, speciesName)) {
            int drawX = alignRight ? (x - offset - ICON_SIZE) : (x + offset);
            renderIcon(gui, LEECH_SEED_ICON, drawX, y, ICON_SIZE, opacity);
            offset += iconOnlyWidth;
        }

        // Tailwind - shows turns remaining
        int tailwindTurns = BattleMessageSubscriber.getTailwindTurns(side);
        if (tailwindTurns > 0) {
            int drawX = alignRight ? (x - offset - ICON_SIZE) : (x + offset);
            renderIcon(gui, TAILWIND_ICON, drawX, y, ICON_SIZE, opacity);

            // Turn counter
            int textColor = BattleOpacityHelper.applyOpacity(COLOR_TAILWIND, opacity);
            // Right-aligned counters sit 8px left of the icon, inside the 8px that the wider step
            // reserves.
            int textX = alignRight ? (drawX - 8) : (drawX + ICON_SIZE + 1);
            gui.drawString(mc.font, String.valueOf(tailwindTurns), textX, y + 4, textColor, true);
            offset += iconWithTurnsWidth;
        }

        // Grounded/Ungrounded tracking (Gravity/Smack Down states)
        boolean isSmackDownGrounded = BattleMessageSubscriber.isSmackDownGrounded(side, speciesName);
        int ungroundedTurns = BattleMessageSubscriber.getUngroundedTurns(side, speciesName);
        // A grounded icon is not shown for an ingrained Pokemon, since the ingrain icon is already
        // there.
        boolean showGroundedIcon = isSmackDownGrounded && !BattleMessageSubscriber.isIngrained(side, speciesName);
        // Grounded takes precedence over the ungrounded counter, so at most one of the two
        // appears.
        if (showGroundedIcon) {
            int drawX = alignRight ? (x - offset - ICON_SIZE) : (x + offset);
            renderIcon(gui, GROUNDED_ICON, drawX, y, ICON_SIZE, opacity);
            offset += iconOnlyWidth;
        } else if (ungroundedTurns > 0) {
            int drawX = alignRight ? (x - offset - ICON_SIZE) : (x + offset);
            renderIcon(gui, UNGROUNDED_ICON, drawX, y, ICON_SIZE, opacity);

            // Turn counter
            int textColor = BattleOpacityHelper.applyOpacity(COLOR_UNGROUNDED, opacity);
            int textX = alignRight ? (drawX - 8) : (drawX + ICON_SIZE + 1);
            gui.drawString(mc.font, String.valueOf(ungroundedTurns), textX, y + 4, textColor, true);
            offset += iconWithTurnsWidth;
        }

        // Embargo - shows turns remaining
        int embargoTurns = BattleMessageSubscriber.getEmbargoTurns(side, speciesName);
        if (embargoTurns > 0) {
            int drawX = alignRight ? (x - offset - ICON_SIZE) : (x + offset);
            renderIcon(gui, EMBARGO_ICON, drawX, y, ICON_SIZE, opacity);

            // Turn counter
            int textColor = BattleOpacityHelper.applyOpacity(COLOR_EMBARGO, opacity);
            int textX = alignRight ? (drawX - 8) : (drawX + ICON_SIZE + 1);
            gui.drawString(mc.font, String.valueOf(embargoTurns), textX, y + 4, textColor, true);
            offset += iconWithTurnsWidth;
        }

        // Heal Block - shows turns remaining
        int healBlockTurns = BattleMessageSubscriber.getHealBlockTurns(side, speciesName);
        if (healBlockTurns > 0) {
            int drawX = alignRight ? (x - offset - ICON_SIZE) : (x + offset);
            renderIcon(gui, HEAL_BLOCK_ICON, drawX, y, ICON_SIZE, opacity);

            // Turn counter
            int textColor = BattleOpacityHelper.applyOpacity(COLOR_HEAL_BLOCK, opacity);
            int textX = alignRight ? (drawX - 8) : (drawX + ICON_SIZE + 1);
            gui.drawString(mc.font, String.valueOf(healBlockTurns), textX, y + 4, textColor, true);
            offset += iconWithTurnsWidth;
        }

        // Confusion
        if (BattleMessageSubscriber.isConfused(side, speciesName)) {
            int drawX = alignRight ? (x - offset - ICON_SIZE) : (x + offset);
            renderIcon(gui, CONFUSION_ICON, drawX, y, ICON_SIZE, opacity);
            offset += iconOnlyWidth;
        }

        // Identified (Foresight)
        if (BattleMessageSubscriber.isIdentified(side, speciesName)) {
            int drawX = alignRight ? (x - offset - ICON_SIZE) : (x + offset);
            renderIcon(gui, IDENTIFIED_ICON, drawX, y, ICON_SIZE, opacity);
            offset += iconOnlyWidth;
        }
    }

    /**
     * Wrapper for renderVolatileStatus without side parameter.
     * Determines side from alignRight (true = opponent, false = player).
     */
    private static void renderVolatileStatus(GuiGraphics gui, Minecraft mc, String speciesName, int x, int y, boolean alignRight, float opacity) {
        // Derives the side from the alignment.
        renderVolatileStatus(gui, mc, speciesName, x, y, alignRight, opacity, alignRight ? "opponent" : "player");
    }

    /**
     * Renders a single volatile status symbol with the given color and scale.
     */
    private static void renderSingleSymbol(GuiGraphics gui, Minecraft mc, String symbol, int color, int x, int y, float scale, float opacity) {
        // Draws a text glyph scaled about its own top-left corner. Translating before scaling
        // keeps x and y in screen pixels.
        gui.pose().pushPose();
        gui.pose().translate(x, y, 0);
        gui.pose().scale(scale, scale, 1.0f);

        int finalColor = BattleOpacityHelper.applyOpacity(color, opacity);
        gui.drawString(mc.font, symbol, 0, 0, finalColor, true);

        gui.pose().popPose();
    }

    /**
     * Renders a 16x16 icon texture at the specified position with opacity.
     * @param gui GuiGraphics instance
     * @param texture Resource location of the texture
     * @param x X position to render at
     * @param y Y position to render at
     * @param size Size to render at (always 16 for these icons)
     * @param opacity Opacity multiplier (0.0 to 1.0)
     */
    private static void renderIcon(GuiGraphics gui, ResourceLocation texture, int x, int y, int size, float opacity) {
        gui.pose().pushPose();
        // The Z shift puts icons over the portraits. The push/pop pair keeps it local.
        gui.pose().translate(0, 0, 100);  // High Z level above portraits

        // Apply opacity tint
        int alpha = (int)(255 * opacity);
        int color = (alpha << 24) | 0xFFFFFF;

        // Render the PNG texture
        gui.setColor(1.0f, 1.0f, 1.0f, opacity);
        gui.blit(texture, x, y, 0.0f, 0.0f, size, size, size, size);
        gui.setColor(1.0f, 1.0f, 1.0f, 1.0f);  // Reset color

        gui.pose().popPose();
    }

    /**
     * Counts the number of lines that will be rendered for stat stages.
     */
    private static int getStatLinesCount(Map<String, Integer> stats) {
        // Counts only non-zero stages, the same rows that renderStats draws.
        if (stats == null) return 0;
        return (int) stats.values().stream().filter(v -> v != null && v != 0).count();
    }

    /**
     * Calculates the minimum speed stat for a Pokemon.
     * Uses 0 IVs and 0 EVs, hindering nature (0.9 multiplier).
     */
    private static int calculateMinSpeed(int baseSpeed, int level) {
        // Formula: floor((2 * base + IV + EV/4) * level / 100 + 5) * nature
        // Min: IV=0, EV=0, Nature=0.9
        int rawStat = ((2 * baseSpeed + 0 + 0) * level / 100) + 5;
        return (int) Math.floor(rawStat * 0.9);
    }

    /**
     * Calculates the maximum speed stat for a Pokemon.
     * Uses 31 IVs and 63 EVs, beneficial nature (1.1 multiplier).
     */
    private static int calculateMaxSpeed(int baseSpeed, int level) {
        // Formula: floor((2 * base + IV + EV/4) * level / 100 + 5) * nature
        // Max: IV=31, EV=63 (252/4), Nature=1.1
        int rawStat = ((2 * baseSpeed + 31 + 63) * level / 100) + 5;
        return (int) Math.floor(rawStat * 1.1);
    }

    /**
     * Applies a stat stage to a speed value.
     * Stage modifies: +stage = higher speed, -stage = lower speed
     */
    private static int applyStatStage(int speed, int stage) {
        if (stage == 0) return speed;

        if (stage > 0) {
            // Positive stages: multiply by (2 + stage) / 2
            return speed * (2 + stage) / 2;
        } else {
            // Negative stages: multiply by 2 / (2 - stage)
            return speed * 2 / (2 - stage);
        }
    }

    /**
     * Renders the speed range (min-max) at the specified position.
     * Calculates actual speed stat ranges with IVs, EVs, Nature, and stat stages.
     */
    private static void renderSpeedRange(GuiGraphics gui, Minecraft mc, ActiveClientBattlePokemon active, ClientBattlePokemon pokemon, int x, int y, boolean alignRight, float opacity, String side, int screenWidth) {
        try {
            // Get base speed from the pokemon's species stats
            int baseSpeed = 0;
            int level = pokemon.getLevel();
            String pokemonName = pokemon.getSpecies().getName().toLowerCase();

            // Try to get Pokemon form using reflection
            String formName = "unknown";
            try {
                var species = pokemon.getSpecies();

                // The aspects field on ClientBattlePokemon contains the form aspects
                Set<?> aspects = null;
                try {
                    // Aspects are read through reflection from a declared field. If the field is
                    // missing, this falls back to the species stats.
                    Field aspectsField = pokemon.getClass().getDeclaredField("aspects");
                    aspectsField.setAccessible(true);
                    aspects = (Set<?>) aspectsField.get(pokemon);
                } catch (Exception ignored) {
                    // If we can't get aspects, fall back to the species base stats
                }

                if (species != null && aspects != null && !aspects.isEmpty()) {
                    // Use getForm(Set<String> aspects) method
                    try {
                        // The form's stats are tried first so that regional or alternate forms use
                        // their own base speed.
                        Method getForm = species.getClass().getMethod("getForm", Set.class);
                        Object form = getForm.invoke(species, aspects);

                        if (form != null) {
                            formName = form.getClass().getSimpleName();

                            // Try to get form name
                            try {
                                Method getName = form.getClass().getMethod("getName");
                                formName = (String) getName.invoke(form);
                            } catch (Exception ignored) {
                                // Use class name as fallback
                            }

                            // Get base stats from the form
                            Method getBaseStats = form.getClass().getMethod("getBaseStats");
                            Object baseStats = getBaseStats.invoke(form);

                            if (baseStats instanceof Map<?, ?>) {
                                @SuppressWarnings("unchecked")
                                Map<Object, Integer> statsMap = (Map<Object, Integer>) baseStats;
                                for (Map.Entry<Object, Integer> entry : statsMap.entrySet()) {
                                    // The key is a Stat enum, convert to string for comparison
                                    String statName = entry.getKey().toString().toLowerCase();

                                    // Match "speed" or "spe"
                                    if (statName.contains("speed") || statName.equals("spe")) {
                                        baseSpeed = entry.getValue();
                                        break;
                                    }
                                }
                            }
                        }
                    } catch (Exception formException) {
                        // Fall through to base stats
                    }
                }
            } catch (Throwable t) {
                // Form not found or error - will fall back to base stats
            }

            // If we didn't get speed from form, try base stats
            if (baseSpeed == 0) {
                try {
                    var species = pokemon.getSpecies();
                    if (species != null) {
                        Method getBaseStats = species.getClass().getMethod("getBaseStats");
                        Object baseStats = getBaseStats.invoke(species);

                        if (baseStats instanceof Map<?, ?>) {
                            @SuppressWarnings("unchecked")
                            Map<Object, Integer> statsMap = (Map<Object, Integer>) baseStats;
                            for (Map.Entry<Object, Integer> entry : statsMap.entrySet()) {
                                String statName = entry.getKey().toString().toLowerCase();
                                if (statName.contains("speed") || statName.equals("spe")) {
                                    baseSpeed = entry.getValue();
                                    break;
                                }
                            }
                        }
                    }
                } catch (Throwable t) {
                    CobblemonBattleInfoClient.debug("[StatStageRenderer 2D Tile] Failed to get base speed: {}", t.getMessage());
                }
            }

            if (baseSpeed <= 0) {
                // Speed range just won't display
                return;
            }

            // Calculate min and max speed with IV/EV variations
            int minSpeed = calculateMinSpeed(baseSpeed, level);
            int maxSpeed = calculateMaxSpeed(baseSpeed, level);

            // Apply speed stage to both ranges
            int speedStage = BattleMessageSubscriber.getStatStage(side, pokemonName, "speed");
            if (speedStage != 0) {
                minSpeed = applyStatStage(minSpeed, speedStage);
                maxSpeed = applyStatStage(maxSpeed, speedStage);
            }

            // Apply Tailwind 2x speed bonus
            if (BattleMessageSubscriber.getTailwindTurns(side) > 0) {
                minSpeed *= 2;
                maxSpeed *= 2;
            }

            // Format: "SPD 385-532"
            String label = "SPD ";
            String range = minSpeed + "-" + maxSpeed;
            String fullText = label + range;

            // Draw text at 0.75 scale
            float scale = 0.75f;
            // Measured at scale 0.75, so the unscaled background panel matches the scaled text
            // drawn later.
            int textWidth = (int)(mc.font.width(fullText) * scale);
            int textHeight = (int)(mc.font.lineHeight * scale);

            // Calculate background padding
            int paddingH = 2;
            int paddingV = 1;
            int panelWidth = textWidth + (paddingH * 2);
            int panelHeight = textHeight + (paddingV * 2);

            // Colors for different parts
            int labelColor = BattleOpacityHelper.applyOpacity(0xFF88CCFF, opacity);   // Light blue for "SPD"
            int numberColor;
            if (speedStage > 0) {
                numberColor = BattleOpacityHelper.applyOpacity(0xFF55FF55, opacity);   // Green for positive
            } else if (speedStage < 0) {
                numberColor = BattleOpacityHelper.applyOpacity(0xFFFF5555, opacity);   // Red for negative
            } else {
                numberColor = BattleOpacityHelper.applyOpacity(0xFF66FFFF, opacity);   // Cyan for neutral
            }
            int bgColor = BattleOpacityHelper.applyOpacity(0xCC1A2A3A, opacity);       // Semi-transparent dark blue
            int borderTop = BattleOpacityHelper.applyOpacity(0x6688CCFF, opacity);     // Light highlight
            int borderBottom = BattleOpacityHelper.applyOpacity(0x33446688, opacity);  // Dark shadow

            // Calculate panel position (text plus padding)
            int panelX = x - paddingH;
            int panelY = y - paddingV;

            // Draw background panel
            gui.fill(panelX, panelY, panelX + panelWidth, panelY + panelHeight, bgColor);

            // Draw border (highlight top and left, shadow bottom and right)
            gui.fill(panelX, panelY, panelX + panelWidth, panelY + 1, borderTop);
            gui.fill(panelX, panelY + panelHeight - 1, panelX + panelWidth, panelY + panelHeight, borderBottom);
            gui.fill(panelX, panelY, panelX + 1, panelY + panelHeight, borderTop);
            gui.fill(panelX + panelWidth - 1, panelY, panelX + panelWidth, panelY + panelHeight, borderBottom);

            // Render text with scale and colored segments
            gui.pose().pushPose();
            // Use high Z level to render above portraits and labels
            gui.pose().translate(x, y, 200);  // Very high Z for maximum visibility
            gui.pose().scale(scale, scale, 1.0f);

            // Draw "SPD " in label color
            gui.drawString(mc.font, label, 0, 0, labelColor, true);
            // Unscaled font width, correct here because the pose is already scaled.
            int labelWidth = mc.font.width(label);

            // Draw the number range in the appropriate color (based on speed stage)
            gui.drawString(mc.font, range, labelWidth, 0, numberColor, true);

            gui.pose().popPose();
        } catch (Throwable t) {
            // Errors are only logged - speed range display is non-critical
            CobblemonBattleInfoClient.debug("[StatStageRenderer] Error rendering speed range: {}", t.getMessage());
        }
    }

}
