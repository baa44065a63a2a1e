/*
 * Draws a row of six ball icons near each battle tile: the actor's occupied, fainted and empty
 * party slots, with a species tooltip on hover for revealed opponent slots. drawPokemonCount takes
 * slot state from TeamBallClientData when it holds data for the actor. Otherwise it reads the
 * actor's pokemon list by reflection and gets ball names from a local cache of the player's party,
 * refreshed at most every 2 seconds. For the opponent it also marks the active pokemon's slot as
 * revealed, matching first by UUID and then by a species and form score. Reflection helpers
 * memoize found and missing classes and methods in plain static HashMaps and sets, with no
 * locking.
 */
package name.modid.client;

import com.cobblemon.mod.common.client.CobblemonClient;
import com.cobblemon.mod.common.client.battle.ActiveClientBattlePokemon;
import com.cobblemon.mod.common.client.battle.ClientBattle;
import com.cobblemon.mod.common.client.battle.ClientBattleActor;
import com.cobblemon.mod.common.client.battle.ClientBattlePokemon;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import name.modid.client.net.TeamBallClientData;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;

@SuppressWarnings("null")
public class PokemonCountRenderer {
    private static final int BALL_SIZE = 8;
    private static final int BALL_MARGIN = 2;
    private static final int COMPACT_BALL_SIZE = 6;
    private static final int COMPACT_BALL_MARGIN = 1;
    
    // Texturas de bolas
    private static final Map<String, ResourceLocation> BALL_TEXTURES = new HashMap<>();

    // Cache local de bolas por UUID (atualizado periodicamente)
    private static final Map<UUID, String> LOCAL_BALL_CACHE = new HashMap<>();
    /**
     * Starts at 0, so the first refresh always passes the interval check, because now minus 0 far
     * exceeds 2000.
     */
    private static long lastLocalCacheUpdate = 0;
    private static final long LOCAL_CACHE_UPDATE_INTERVAL_MS = 2000; // Atualiza a cada 2 segundos

    // Caches de reflexão para evitar lookups repetidos.
    private static final Map<String, Method> METHOD_CACHE = new HashMap<>();
    /**
     * Negative cache keyed by buildMethodKey. Once a lookup fails it is never retried for the rest
     * of the session.
     */
    private static final Set<String> METHOD_CACHE_MISS = new HashSet<>();
    private static final Map<String, Class<?>> CLASS_CACHE = new HashMap<>();
    /**
     * Class names that failed Class.forName, kept so the lookup is not repeated.
     */
    private static final Set<String> CLASS_CACHE_MISS = new HashSet<>();

    /**
     * Layout constants that mirror the battle tile geometry, so the ball row can be placed
     * relative to the nameplate area beside the portrait.
     */
    private static final float HORIZONTAL_INSET = 20.0f;
    private static final float PORTRAIT_DIAMETER = 68.0f;
    private static final float COMPACT_PORTRAIT_DIAMETER = 55.0f;
    private static final float INFO_OFFSET_X = 10.0f;
    private static final float COMPACT_INFO_OFFSET_X = 8.0f;
    private static final float TILE_WIDTH = 246.0f;
    private static final float COMPACT_TILE_WIDTH = 200.0f;
    /**
     * Extra horizontal shifts used only in compact mode, chosen by how many pokemon each side
     * fields.
     */
    private static final float COMPACT_PLAYER_BALL_X_SHIFT = 28.0f;
    private static final float DOUBLE_PLAYER_BALL_X_SHIFT = 22.0f;
    private static final float TRIPLE_PLAYER_BALL_X_SHIFT = 26.0f;
    private static final float COMPACT_OPPONENT_BALL_X_SHIFT = 8.0f;
    private static final float TRIPLE_OPPONENT_BALL_X_SHIFT = 12.0f;

    /**
     * Atualiza o cache local de bolas dos pokémon do jogador
     */
private static void updateLocalBallCache() {
    // Throttle: returns early unless 2000 ms have passed since the last attempt.
    long now = System.currentTimeMillis();
    if ((now - lastLocalCacheUpdate) < LOCAL_CACHE_UPDATE_INTERVAL_MS) {
        return; // Ainda não é hora de atualizar
    }
    // The timestamp is stored before the fetch, so a fetch that fails or returns early still waits
    // the full interval before the next try.
    lastLocalCacheUpdate = now;
    
    try {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) return;
        
        // Cobblemon is reached by class name, so a missing class is recorded as a miss and every
        // later refresh returns here.
        Class<?> cobblemonClass = findClassCached("com.cobblemon.mod.common.Cobblemon");
        if (cobblemonClass == null) return;
        
        Object cobblemon = invokeStaticNoArg(cobblemonClass, "getINSTANCE");
        if (cobblemon == null) return;

        Object storage = invokeNoArg(cobblemon, "getStorage");
        if (storage == null) return;

        // getMethod needs the exact declared parameter type, so the lookup uses Player.class
        // rather than the runtime class of mc.player.
        Object party = invokeOneArg(storage, "getParty", Player.class, mc.player);
        if (party == null) return;

        Object iter = invokeNoArg(party, "iterator");

        // A result that is not an Iterator, including null, leaves the cache unchanged.
        if (iter instanceof Iterator) {
            Iterator<?> it = (Iterator<?>) iter;
            while (it.hasNext()) {
                Object pokemon = it.next();
                if (pokemon == null) continue;
                
                Object uuidObj = invokeNoArg(pokemon, "getUuid");
                if (!(uuidObj instanceof UUID)) continue;

                UUID uuid = (UUID) uuidObj;
                
                // Pega a bola do pokémon
                Object caughtBall = invokeNoArg(pokemon, "getCaughtBall");
                if (caughtBall == null) continue;

                // Used when getName or getPath returns null.
                String ballName = "poke_ball";
                
                // Tenta pegar o nome através do getName() primeiro
                try {
                    // If getName or getPath does not exist, invokeNoArg throws
                    // NoSuchMethodException, and the catch below falls back to toString. For
                    // example "Great Ball" becomes "great_ball".
                    Object nameObj = invokeNoArg(caughtBall, "getName");
                    if (nameObj != null) {
                        // Tenta pegar o path do ResourceLocation
                        Object pathObj = invokeNoArg(nameObj, "getPath");
                        if (pathObj != null) {
                            ballName = pathObj.toString();
                        }
                    }
                } catch (Exception e) {
                    // Método getName() pode ter mudado, tenta fallback com toString()
                    ballName = caughtBall.toString().toLowerCase().replace(" ", "_");
                }
                
                // Entries are only added or overwritten, never removed, so UUIDs no longer in the
                // party keep their last ball name.
                LOCAL_BALL_CACHE.put(uuid, ballName);
            }
        }
    } catch (Exception e) {
        // Silenciosamente ignora erros
    }
}
    /**
     * Mapeia UUID de um Pokémon para sua textura de bola usando cache local do time do jogador
     */
    private static ResourceLocation getBallTextureByUuid(Object pokemon) {
        if (pokemon == null) {
            return getDefaultBallTexture();
        }
        
        try {
            Object uuidObj = invokeNoArg(pokemon, "getUuid");
            // A cache miss triggers a refresh. Because the refresh is throttled, a miss within 2 s
            // of the last refresh returns the default texture.
            if (uuidObj instanceof UUID uuid) {
                // Tenta pegar do cache local primeiro
                String ballName = LOCAL_BALL_CACHE.get(uuid);
                if (ballName != null) {
                    return getBallTextureByName(ballName);
                }
                
                // Se não está no cache local, atualiza o cache e tenta novamente
                updateLocalBallCache();
                ballName = LOCAL_BALL_CACHE.get(uuid);
                if (ballName != null) {
                    return getBallTextureByName(ballName);
                }
            }
        } catch (Exception e) {
            // Ignora erros
        }
        
        return getDefaultBallTexture();
    }
    
    /**
     * Cria/retorna textura pelo nome da bola
     */
    private static ResourceLocation getBallTextureByName(String ballName) {
        // Remove prefixos comuns se houver
        String simpleName = ballName;
        // Keeps only the text after the last slash, e.g. "balls/ultra_ball" becomes "ultra_ball",
        // so the cache key and file name are bare.
        if (ballName.contains("/")) {
            simpleName = ballName.substring(ballName.lastIndexOf('/') + 1);
        }
        
        // Textures are memoized by simple name. fromNamespaceAndPath rejects invalid path
        // characters, so the name must already be lowercase and identifier-like.
        if (!BALL_TEXTURES.containsKey(simpleName)) {
            ResourceLocation texture = ResourceLocation.fromNamespaceAndPath(
                "cobblemon-battle-extras", 
                "textures/icons/balls/" + simpleName + ".png"
            );
            BALL_TEXTURES.put(simpleName, texture);
        }
        return BALL_TEXTURES.get(simpleName);
    }
    
    /**
     * Retorna textura padrão (poke_ball)
     */
    private static ResourceLocation getDefaultBallTexture() {
        String defaultBall = "poke_ball";
        if (!BALL_TEXTURES.containsKey(defaultBall)) {
            BALL_TEXTURES.put(defaultBall, ResourceLocation.fromNamespaceAndPath(
                "cobblemon-battle-extras", 
                "textures/icons/balls/poke_ball.png"
            ));
        }
        return BALL_TEXTURES.get(defaultBall);
    }

    /**
     * Draws the six-slot row at GUI-scaled y=4 for one active battle pokemon; left is the player's
     * side. It returns without drawing when the feature is off, there is no battle or battle
     * pokemon, or the actor's class simple name contains "Wild".
     */
    public static void drawPokemonCount(GuiGraphics context, ActiveClientBattlePokemon activeBattlePokemon, boolean left, boolean isCompact) {
        if (!BattleExtrasConfig.isPokemonCountEnabled()) return;

        ClientBattlePokemon battlePokemon = activeBattlePokemon.getBattlePokemon();
        if (battlePokemon == null) return;

        ClientBattle battle = CobblemonClient.INSTANCE.getBattle();
        if (battle == null) return;

        ClientBattleActor actor = activeBattlePokemon.getActor();
        try {
            // Wild actors are recognised only by class simple name. Any exception here is
            // swallowed and drawing continues.
            String actorClassName = actor.getClass().getSimpleName();
            if (actorClassName.contains("Wild")) return;
        } catch (Exception e) {
        }

        Minecraft mc = Minecraft.getInstance();
        float portraitDiameter = isCompact ? COMPACT_PORTRAIT_DIAMETER : PORTRAIT_DIAMETER;
        float infoOffsetX = isCompact ? COMPACT_INFO_OFFSET_X : INFO_OFFSET_X;
        float tileWidth = isCompact ? COMPACT_TILE_WIDTH : TILE_WIDTH;
        // Global battle opacity; every slot alpha below is scaled by it.
        float opacity = BattleOpacityHelper.getBattleOpacity(); // opacidade global

        UUID actorUuid = actor.getUuid();

        // Se for o lado do oponente e houver dados de transferência, marque apenas o slot ativo como revelado.
        // Tentamos resolver a posição via a lista de Pokémon do ator, caso contrário usamos a espécie ativa.
        if (!left && TeamBallClientData.hasData(actorUuid)) {
            // The revealed slot is marked on every frame the opponent's active pokemon is drawn.
            // The UUID position in the actor's list is tried first, and the species and form score
            // only when that yields nothing.
            Integer revealedSlot = findTeamSlotIndex(actor, battlePokemon);
            if (revealedSlot == null) {
                revealedSlot = findTeamSlotByActiveSpecies(actorUuid, battlePokemon);
            }
            if (revealedSlot != null) {
                TeamBallClientData.markRevealed(actorUuid, revealedSlot);
            }
        }

        int screenWidth = mc.getWindow().getGuiScaledWidth();
        // Example: screen width 480, non-compact: the opponent tile starts at 480 - 20 - 246 =
        // 214, and the player tile at 20.
        float tileX = left ? HORIZONTAL_INSET : (screenWidth - HORIZONTAL_INSET - tileWidth);
        float nameplateStartX = tileX + portraitDiameter + infoOffsetX;
        // Continuing the example: the nameplate starts at 214 + 68 + 10 = 292 and is 246 - 68 - 10
        // = 168 wide.
        float nameplateWidth = tileWidth - portraitDiameter - infoOffsetX;
        
        // Largura total das 6 bolas (18px cada c/ 0.45 escala = ~8.1px, passo de 19px = ~8.55px * 5 + ~8.1px = ~50.85px)
        float totalBallWidth = 50.85f; 
        
        // Centres the row in the nameplate, e.g. 292 + (168 - 50.85) / 2 = 350.575, then 330.575
        // after the opponent's 20 px shift.
        float x = nameplateStartX + ((nameplateWidth - totalBallWidth) / 2f);
        // Hack visual: Move para a esquerda (57px no jogador, 20px no oponente) para ficar mais centrado/agradável no front
        x -= left ? 57f : 20f; 

        // ajustes de compacta (deslocamento depende do número de pokémon por lado)
        if (isCompact) {
            // Example: 2 per side moves the player row right by 22 and the opponent row left by 8.
            // With 3 per side it is 26 and 12, and any other count uses 28 and 8.
            int pokemonPerSide = battle.getBattleFormat().getBattleType().getPokemonPerSide();
            float playerShift = switch (pokemonPerSide) {
                case 2 -> DOUBLE_PLAYER_BALL_X_SHIFT;
                case 3 -> TRIPLE_PLAYER_BALL_X_SHIFT;
                default -> COMPACT_PLAYER_BALL_X_SHIFT;
            };
            float opponentShift = (pokemonPerSide == 3)
                    ? TRIPLE_OPPONENT_BALL_X_SHIFT
                    : COMPACT_OPPONENT_BALL_X_SHIFT;
            x += left ? playerShift : -opponentShift;
        }

        int y = 4;

        PoseStack matrix = context.pose();
        // Translate comes before scale, so blit coordinates below are in unscaled 18 px units.
        // Each ball draws 18 × 0.45 = 8.1 px wide on a 19 × 0.45 = 8.55 px step.
        matrix.pushPose();
        matrix.translate(x, (float) y, 0);

        float ballScale = 0.45f;
        matrix.scale(ballScale, ballScale, ballScale);

        int pos = 0;
        float scaledBallSize = 18f * ballScale;
        // Converts raw window pixels to GUI-scaled coordinates so they match x and y. For example,
        // window width 1920 and scaled width 480 divide the mouse x by 4.
        int mouseX = (int) (mc.mouseHandler.xpos() * (double) mc.getWindow().getGuiScaledWidth() / (double) mc.getWindow().getScreenWidth());
        int mouseY = (int) (mc.mouseHandler.ypos() * (double) mc.getWindow().getGuiScaledHeight() / (double) mc.getWindow().getScreenHeight());
        String hoveredSpecies = null;
// Always six slots; slots with no data draw as dark empty balls.
for (int i = 0; i < 6; i++) {

    // state final (sem isAlive o slot é tratado como vazio)
    boolean isFainted = false, isAlive = false;
    
    // nome da bola
    String ballName = "poke_ball";

    // PRIMEIRO: Tenta obter bolas do mod de transferência
    if (TeamBallClientData.hasData(actorUuid)) {
        Map<Integer, String> teamBalls = TeamBallClientData.getTeamBalls(actorUuid);
        // A key present for index i marks the slot occupied; an absent key leaves it empty.
        if (teamBalls.containsKey(i)) {
            isAlive = true;
            ballName = TeamBallClientData.getBallName(actorUuid, i);
                        // When the server config hides opponent ball types, the opponent's real
                        // ball name is replaced by "poke_ball" for display only.
                        if (!left && ServerConfigHolder.hideOpponentPokeballTypes()) {
                            // Mantém o dado interno, mas evita vazar o tipo exato da pokeball do oponente.
                            ballName = "poke_ball";
                        }
            if (TeamBallClientData.isFainted(actorUuid, i)) {
                isFainted = true;
            }
        }
    } else {
        // FALLBACK: Usa o estado interno da batalha
        // Pega o pokemon do slot i
        try {
            // Fallback: the actor's list is fetched and walked again for every slot, stopping at
            // index i. A null entry at i leaves the slot empty.
            Object pokemonList = invokeNoArg(actor, "getPokemon");
            if (pokemonList instanceof Iterable) {
                int idx = 0;
                for (Object pokemon : (Iterable<?>) pokemonList) {
                    if (idx == i && pokemon != null) {
                        isAlive = true; // assume vivo até prova em contrário
                        // Verifica se está desmaiado
                        try {
                            Object health = invokeNoArg(pokemon, "getCurrentHealth");
                            // Only a numeric health of 0 or less marks fainted; a non-number or a
                            // failed call keeps the slot alive.
                            if (health instanceof Number && ((Number) health).intValue() <= 0) {
                                isFainted = true;
                            }
                        } catch (Exception e) {
                            // Ignora - assume vivo
                        }
                        // Usa a bola do cache local (pelo UUID) para obter o nome da bola
                        ResourceLocation localTexture = getBallTextureByUuid(pokemon);
                        if (localTexture != null) {
                            String path = localTexture.getPath();
                            if (path.contains("/")) {
                                ballName = path.substring(path.lastIndexOf('/') + 1).replace(".png", "");
                            }
                        }
                        break;
                    }
                    idx++;
                }
            }
        } catch (Exception e) {
            // Ignora erros, assume slot vazio
        }
    }

    // define cores e alpha calculado (opacidade global aplicada)
    float finalAlpha = opacity;
    float red = 1f, green = 1f, blue = 1f;

    // Example with opacity 0.8: empty slots draw black at 0.48, fainted white at 0.4, alive white
    // at 0.8.
    if (!isAlive) {
        // vazio: escuro / semi-transparente
        red = green = blue = 0f; finalAlpha = 0.6f * opacity;
    } else if (isFainted) {
        // desmaiado: manter cor "alive" mas reduzir opacidade
        red = green = blue = 1f; finalAlpha = 0.5f * opacity;
    } else {
        // vivo: cor normal
        red = green = blue = 1f; finalAlpha = opacity;
    }

    // aplicar cor * alpha e desenhar com a textura de bola disponível
    ResourceLocation ballTexture = getBallTextureByName(ballName);

    // usar enableBlend / setShaderColor e blit overload correto
    RenderSystem.enableBlend();
    // The shader colour stays set between slots and is reset only after the loop.
    RenderSystem.setShaderColor(red, green, blue, finalAlpha);

    // blit overload: blit(ResourceLocation, x, y, u, v, width, height, texWidth, texHeight)
    context.blit(ballTexture, pos, 0, 0.0f, 0.0f, 18, 18, 18, 18);

    if (!left) {
        // Only revealed opponent slots with a non-blank species name can set the tooltip text.
        if (TeamBallClientData.hasData(actorUuid) && TeamBallClientData.isRevealed(actorUuid, i)) {
            String speciesName = TeamBallClientData.getSpeciesDisplayName(actorUuid, i);
            if (speciesName != null && !speciesName.isBlank()) {
                // The hit box is computed in unscaled screen space. Slot 2 at pos 38 spans x +
                // 17.1 to x + 25.2 and y 4 to 12.1.
                float ballLeft = x + (pos * ballScale);
                float ballTop = y;
                float ballRight = ballLeft + scaledBallSize;
                float ballBottom = ballTop + scaledBallSize;
                if (mouseX >= ballLeft && mouseX <= ballRight && mouseY >= ballTop && mouseY <= ballBottom) {
                    hoveredSpecies = speciesName;
                }
            }
        }
    }

    // Step of 19 unscaled units: the 18 px icon plus a 1 px gap.
    pos += 19;
}

// restaurar cor padrão para não afetar outros renders
RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
RenderSystem.disableBlend();

        // Popped before the tooltip so it is drawn at unscaled size in screen coordinates.
        matrix.popPose();

        if (hoveredSpecies != null) {
            renderCompactBallTooltip(context, mc, hoveredSpecies, mouseX, mouseY);
        }
    }

    /**
     * ARGB colours for the tooltip background gradient, borders and text.
     */
    private static final int TOOLTIP_BG_TOP = 0xF0222F4A;
    private static final int TOOLTIP_BG_BOTTOM = 0xF018243A;
    private static final int TOOLTIP_BORDER_LIGHT = 0xC0638CD2;
    private static final int TOOLTIP_BORDER_DARK = 0xAA3A537A;
    private static final int TOOLTIP_TEXT = 0xFFE8F0FF;

    /**
     * Draws a one-line box with text near the cursor, kept inside a 4 px screen margin.
     */
    private static void renderCompactBallTooltip(GuiGraphics context, Minecraft mc, String text, int mouseX, int mouseY) {
        int textWidth = mc.font.width(text);
        int paddingX = 6;
        int paddingY = 4;
        // Example: text width 40 gives a box 52 wide; lineHeight 9 gives 17 high.
        int boxWidth = textWidth + (paddingX * 2);
        int boxHeight = mc.font.lineHeight + (paddingY * 2);

        int screenWidth = mc.getWindow().getGuiScaledWidth();
        int screenHeight = mc.getWindow().getGuiScaledHeight();

        int x = mouseX + 8;
        int y = mouseY + 12;

        // Right and bottom are clamped before left and top, so a box larger than the screen is
        // pinned at 4 on that axis.
        if (x + boxWidth > screenWidth - 4) {
            x = screenWidth - boxWidth - 4;
        }
        if (x < 4) {
            x = 4;
        }
        if (y + boxHeight > screenHeight - 4) {
            y = screenHeight - boxHeight - 4;
        }
        if (y < 4) {
            y = 4;
        }

        context.pose().pushPose();
        // The large z offset puts the tooltip in front of other elements drawn at the same screen
        // position.
        context.pose().translate(0, 0, 5000.0f);

        context.fillGradient(x, y, x + boxWidth, y + boxHeight, TOOLTIP_BG_TOP, TOOLTIP_BG_BOTTOM);

        // Light top edge; the remaining three edges are dark.
        context.fill(x, y, x + boxWidth, y + 1, TOOLTIP_BORDER_LIGHT);
        context.fill(x, y + boxHeight - 1, x + boxWidth, y + boxHeight, TOOLTIP_BORDER_DARK);
        context.fill(x, y, x + 1, y + boxHeight, TOOLTIP_BORDER_DARK);
        context.fill(x + boxWidth - 1, y, x + boxWidth, y + boxHeight, TOOLTIP_BORDER_DARK);

        // Drawn without shadow, padded inside the box.
        context.drawString(mc.font, Component.literal(text), x + paddingX, y + paddingY, TOOLTIP_TEXT, false);
        context.pose().popPose();
    }

    /**
     * Returns the position, in the actor's getPokemon iteration order, of the pokemon whose UUID
     * equals the battle pokemon's. The caller uses it directly as a TeamBallClientData slot. Null
     * entries still advance the index. It returns null on no match, a missing UUID or a reflection
     * failure.
     */
    private static Integer findTeamSlotIndex(Object actor, Object battlePokemon) {
        if (actor == null || battlePokemon == null) return null;
        UUID targetUuid = getPokemonUuid(battlePokemon);
        if (targetUuid == null) return null;
        try {
            Object pokemonList = invokeNoArg(actor, "getPokemon");
            if (!(pokemonList instanceof Iterable<?>)) return null;
            int idx = 0;
            for (Object pokemon : (Iterable<?>) pokemonList) {
                if (pokemon != null) {
                    UUID pokemonUuid = getPokemonUuid(pokemon);
                    if (targetUuid.equals(pokemonUuid)) {
                        return idx;
                    }
                }
                idx++;
            }
        } catch (Exception ignored) {
        }
        return null;
    }

    /**
     * Picks a slot whose normalized species equals the active one. A form mismatch, when both
     * forms are known, disqualifies the slot; a form match adds 2 to the base score of 1. The
     * highest-scoring unrevealed slot wins, else the highest-scoring slot of any state. Strict
     * greater-than keeps the lowest index on ties.
     */
    private static Integer findTeamSlotByActiveSpecies(UUID actorUuid, Object battlePokemon) {
        String activeSpecies = extractNormalizedSpeciesId(battlePokemon);
        if (activeSpecies == null || activeSpecies.isBlank()) {
            return null;
        }
        String activeForm = extractNormalizedFormId(battlePokemon);

        Integer bestUnrevealed = null;
        int bestUnrevealedScore = Integer.MIN_VALUE;
        Integer bestAny = null;
        int bestAnyScore = Integer.MIN_VALUE;

        for (int i = 0; i < 6; i++) {
            String slotSpecies = TeamBallClientData.getSpeciesName(actorUuid, i);
            if (slotSpecies == null || slotSpecies.isBlank()) {
                continue;
            }
            // slotSpecies is a String, so this resolves to the String overload, which only
            // normalizes.
            if (!activeSpecies.equals(extractNormalizedSpeciesId(slotSpecies))) {
                continue;
            }

            int score = 1; // match base por espécie
            if (activeForm != null && !activeForm.isBlank()) {
                String slotForm = extractNormalizedSpeciesId(TeamBallClientData.getFormName(actorUuid, i));
                if (slotForm != null && !slotForm.isBlank()) {
                    if (!activeForm.equals(slotForm)) {
                        continue;
                    }
                    score += 2;
                }
            }

            // Example: slots 0 and 3 are both the active species with no form data, and slot 0 is
            // already revealed, so slot 3 is returned.
            if (!TeamBallClientData.isRevealed(actorUuid, i) && score > bestUnrevealedScore) {
                bestUnrevealed = i;
                bestUnrevealedScore = score;
            }
            if (score > bestAnyScore) {
                bestAny = i;
                bestAnyScore = score;
            }
        }
        return bestUnrevealed != null ? bestUnrevealed : bestAny;
    }

    /**
     * Object overload: reads getSpecies and normalizes, in order, its showdownId, its getName, or
     * its toString. A missing method or a null result moves on to the next source.
     */
    private static String extractNormalizedSpeciesId(Object battlePokemon) {
        if (battlePokemon == null) return null;
        try {
            Object speciesObj = invokeNoArg(battlePokemon, "getSpecies");
            if (speciesObj == null) return null;

            try {
                Object idObj = invokeNoArg(speciesObj, "showdownId");
                if (idObj != null) {
                    return extractNormalizedSpeciesId(idObj.toString());
                }
            } catch (Exception ignored) {
            }

            try {
                Object nameObj = invokeNoArg(speciesObj, "getName");
                if (nameObj != null) {
                    return extractNormalizedSpeciesId(nameObj.toString());
                }
            } catch (Exception ignored) {
            }

            return extractNormalizedSpeciesId(speciesObj.toString());
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Same fallback chain as the species extraction, applied to getForm, and normalized by the
     * same species normalizer.
     */
    private static String extractNormalizedFormId(Object battlePokemon) {
        if (battlePokemon == null) return null;
        try {
            Object formObj = invokeNoArg(battlePokemon, "getForm");
            if (formObj == null) return null;

            try {
                Object idObj = invokeNoArg(formObj, "showdownId");
                if (idObj != null) {
                    return extractNormalizedSpeciesId(idObj.toString());
                }
            } catch (Exception ignored) {
            }

            try {
                Object nameObj = invokeNoArg(formObj, "getName");
                if (nameObj != null) {
                    return extractNormalizedSpeciesId(nameObj.toString());
                }
            } catch (Exception ignored) {
            }

            return extractNormalizedSpeciesId(formObj.toString());
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Trims and lowercases, drops text up to the first colon, keeps text after the last slash,
     * then strips everything except a to z and 0 to 9. Example: " Cobblemon:Mr-Mime " becomes
     * "mrmime". A blank result returns null.
     */
    private static String extractNormalizedSpeciesId(String rawSpecies) {
        if (rawSpecies == null) return null;
        String cleaned = rawSpecies.trim().toLowerCase();
        if (cleaned.isBlank()) return null;

        int colon = cleaned.indexOf(':');
        // The colon prefix is only dropped when text follows it, so "abc:" keeps its text and the
        // colon is removed later, giving "abc".
        if (colon >= 0 && colon + 1 < cleaned.length()) {
            cleaned = cleaned.substring(colon + 1);
        }
        int slash = cleaned.lastIndexOf('/');
        if (slash >= 0 && slash + 1 < cleaned.length()) {
            cleaned = cleaned.substring(slash + 1);
        }
        cleaned = cleaned.replaceAll("[^a-z0-9]", "");
        return cleaned.isBlank() ? null : cleaned;
    }

    /**
     * Returns null for a null input, a non-UUID result or any reflection failure.
     */
    private static UUID getPokemonUuid(Object pokemon) {
        if (pokemon == null) return null;
        try {
            Object uuidObj = invokeNoArg(pokemon, "getUuid");
            return (uuidObj instanceof UUID) ? (UUID) uuidObj : null;
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Found classes and misses are both cached permanently, so each name is passed to
     * Class.forName at most once.
     */
    private static Class<?> findClassCached(String className) {
        Class<?> cached = CLASS_CACHE.get(className);
        if (cached != null) return cached;
        if (CLASS_CACHE_MISS.contains(className)) return null;

        try {
            Class<?> clazz = Class.forName(className);
            CLASS_CACHE.put(className, clazz);
            return clazz;
        } catch (ClassNotFoundException e) {
            CLASS_CACHE_MISS.add(className);
            return null;
        }
    }

    /**
     * getMethod finds only public methods, inherited ones included, with exactly these parameter
     * types. The key uses the runtime class, so each concrete class gets its own entries.
     */
    private static Method findMethodCached(Class<?> owner, String methodName, Class<?>... parameterTypes) {
        if (owner == null) return null;
        String key = buildMethodKey(owner, methodName, parameterTypes);
        Method cached = METHOD_CACHE.get(key);
        if (cached != null) return cached;
        if (METHOD_CACHE_MISS.contains(key)) return null;

        try {
            Method method = owner.getMethod(methodName, parameterTypes);
            METHOD_CACHE.put(key, method);
            return method;
        } catch (NoSuchMethodException e) {
            METHOD_CACHE_MISS.add(key);
            return null;
        }
    }

    /**
     * Builds a key such as "pkg.Owner#name(pkg.Param)" that separates overloads and owning
     * classes.
     */
    private static String buildMethodKey(Class<?> owner, String methodName, Class<?>... parameterTypes) {
        StringBuilder key = new StringBuilder(owner.getName()).append('#').append(methodName).append('(');
        for (int i = 0; i < parameterTypes.length; i++) {
            if (i > 0) key.append(',');
            key.append(parameterTypes[i].getName());
        }
        return key.append(')').toString();
    }

    /**
     * A null target yields null instead of an exception. A missing method throws
     * NoSuchMethodException, which the callers' catch blocks turn into fallbacks.
     */
    private static Object invokeNoArg(Object target, String methodName) throws ReflectiveOperationException {
        if (target == null) return null;
        Method method = findMethodCached(target.getClass(), methodName);
        if (method == null) throw new NoSuchMethodException(target.getClass().getName() + "#" + methodName + "()");
        return method.invoke(target);
    }

    /**
     * Static variant: invokes with a null receiver on the given class.
     */
    private static Object invokeStaticNoArg(Class<?> owner, String methodName) throws ReflectiveOperationException {
        if (owner == null) return null;
        Method method = findMethodCached(owner, methodName);
        if (method == null) throw new NoSuchMethodException(owner.getName() + "#" + methodName + "()");
        return method.invoke(null);
    }

    /**
     * Like invokeNoArg, but the lookup uses the declared parameterType, not the argument's runtime
     * class.
     */
    private static Object invokeOneArg(Object target, String methodName, Class<?> parameterType, Object argument) throws ReflectiveOperationException {
        if (target == null) return null;
        Method method = findMethodCached(target.getClass(), methodName, parameterType);
        if (method == null) throw new NoSuchMethodException(target.getClass().getName() + "#" + methodName + "(" + parameterType.getName() + ")");
        return method.invoke(target, argument);
    }
}
