/*
 * Runs after the battle's initialize instruction and sends each player the teams and tera types of
 * every side. First, for each actor, it records the list position of every non-null Pokémon into
 * CobblemonBattleInfo and reads tera types by reflection. Then, for each actor UUID that matches
 * an online player, it sends a TeamBallPayload for every actor, the player's own included, and a
 * TeraTypeSyncPayload for every tera type found. Form ids come from resolveFormId, which tries
 * several reflective accessors in turn.
 */
package name.modid.mixin;

import com.cobblemon.mod.common.api.battles.model.PokemonBattle;
import com.cobblemon.mod.common.battles.interpreter.instructions.InitializeInstruction;
import com.cobblemon.mod.common.battles.pokemon.BattlePokemon;
import com.cobblemon.mod.common.pokemon.Pokemon;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import name.modid.CobblemonBattleInfo;
import name.modid.CobblemonBattleInfoClient;
import name.modid.net.NetworkRegistration;
import name.modid.net.ServerHolder;
import name.modid.net.payload.PokemonTeamData;
import name.modid.net.payload.TeamBallPayload;
import name.modid.net.payload.TeraTypeSyncPayload;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(InitializeInstruction.class)
public class BattleInitializeMixin {
    // Server-side mixin for InitializeInstruction. Collects team and tera type data and sends it to every player in the battle.
    @Inject(method = "invoke*", at = @At("TAIL"), remap = false)
    void invoke(PokemonBattle battle, CallbackInfo ci) {
        // With no server held, the method returns before anything is stored, so no original
        // indices are recorded and no payloads go out.
        MinecraftServer server = ServerHolder.CURRENT_SERVER;
        if (server == null) return;

        // Both maps are filled by the actor loop and then read by the send loop below. An actor
        // UUID seen twice overwrites the earlier list.
        HashMap<UUID, List<BattlePokemon>> allActors = new HashMap<>();
        // Keyed by Pokémon UUID string and shared across all actors, so every recipient gets the
        // tera types of both sides.
        Map<String, String> teraTypes = new HashMap<>();
        
        battle.getActors().forEach(actor -> {
            allActors.put(actor.getUuid(), actor.getPokemonList());
            
            // Capture original indices and tera types from each battle pokemon
            Map<UUID, Integer> originalIndices = new HashMap<>();
            // The index advances for null slots too, so stored indices stay list positions: a list
            // [A, null, B] maps A to 0 and B to 2.
            int index = 0;
            for (BattlePokemon mon : actor.getPokemonList()) {
                if (mon != null) {
                    originalIndices.put(mon.getUuid(), index);

                    try {
                        // Access tera type through original pokemon via reflection
                        Object pokemon = mon.getOriginalPokemon();
                        // Any failure, such as a missing method, a null original Pokémon or a
                        // failed cast, is caught below. That Pokémon then simply gets no tera
                        // entry, but its index is still recorded.
                        java.lang.reflect.Method getTeraTypeMethod = pokemon.getClass().getMethod("getTeraType");
                        Object teraType = getTeraTypeMethod.invoke(pokemon);
                        if (teraType != null) {
                            java.lang.reflect.Method showdownIdMethod = teraType.getClass().getMethod("showdownId");
                            String teraTypeName = (String) showdownIdMethod.invoke(teraType);
                            if(teraTypeName != null && !teraTypeName.isEmpty()) {
                                teraTypes.put(mon.getUuid().toString(), teraTypeName);

                                CobblemonBattleInfoClient.debug("[BattleExtras SERVER] Pokemon " + mon.getUuid() + 
                                    " has tera type: " + teraTypeName);
                            }
                        }
                    } catch (Exception e) {
                        // Tera types might not be available or invokable, continue
                    }
                }

                index++;
            }

            // Stored once per actor after the loop, even when the map is empty.
            CobblemonBattleInfo.storeOriginalIndices(actor.getUuid(), originalIndices);
            CobblemonBattleInfoClient.debug("[BattleExtras SERVER] Found actor: " + actor.getUuid() +
                " type=" + actor.getClass().getSimpleName() +
                " pokemon=" + actor.getPokemonList().size());
        });

        // Outer loop chooses the recipient. Actor UUIDs with no online player are skipped.
        allActors.forEach((uuid, battlePokemons) -> {
            // The UUIDs used for actor.getUuid() is typically the player's UUID (for human actors)
            ServerPlayer player = server.getPlayerList().getPlayer(uuid);
            if (player == null) {
                CobblemonBattleInfoClient.debug("[BattleExtras SERVER] Skipping UUID " + uuid + " (NPC, no player found)");
                return;
            }

            CobblemonBattleInfoClient.debug("[BattleExtras SERVER] Sending data to player: " + player.getName().getString());
            
            // Send team data
            allActors.forEach((actorUuid, actorPokemon) -> {
                // The team list is rebuilt for every recipient and actor pair. With two players,
                // four team payloads are built and sent.
                List<PokemonTeamData> team = new ArrayList<>();
                // i is the list position, matching the indices stored above. Null slots are
                // skipped but still use up a number.
                for (int i = 0; i < actorPokemon.size(); i++) {
                    BattlePokemon battlePokemon = actorPokemon.get(i);
                    if (battlePokemon != null) {
                        Pokemon pokemon = battlePokemon.getOriginalPokemon();
                        // The ball is sent as the path of the caught ball's 2D model resource id.
                        String ball = pokemon.getCaughtBall().getModel2d().getPath();

                        // The last argument is a fainted flag, true when health is zero or below.
                        team.add(new PokemonTeamData(
                            i,
                            pokemon.getSpecies().toString(),
                            resolveFormId(pokemon.getForm()),
                            ball,
                            battlePokemon.getHealth() <= 0
                        ));
                    }
                }
                CobblemonBattleInfoClient.debug("[BattleExtras SERVER] Sending team for actor " + actorUuid + ": " + team.size() + " pokemon");
                
                // The payload carries the actor UUID as a string, so the client can tell whose
                // team it is.
                NetworkRegistration.sendToPlayer(player, new TeamBallPayload(actorUuid.toString(), team));
            });
            
            // Send tera type data
            teraTypes.forEach((pokemonUuid, teraTypeName) -> {
                CobblemonBattleInfoClient.debug("[BattleExtras SERVER] Sending tera type to player: " + pokemonUuid + " = " + teraTypeName);
                // One payload per Pokémon with a tera type; nothing is sent when the map is empty.
                NetworkRegistration.sendToPlayer(player, new TeraTypeSyncPayload(pokemonUuid, teraTypeName));
            });
        });
    }

    /**
     * Tries formOnlyShowdownId, then showdownId, then getName. A result is accepted only if it is
     * a non-blank String; a blank or non-String result, or any exception, moves on to the next
     * step. For example, "" from formOnlyShowdownId falls through to showdownId.
     */
    private static String resolveFormId(Object formObj) {
        if (formObj == null) {
            return "default";
        }

        try {
            java.lang.reflect.Method formOnlyShowdownId = formObj.getClass().getMethod("formOnlyShowdownId");
            Object idObj = formOnlyShowdownId.invoke(formObj);
            if (idObj instanceof String id && !id.isBlank()) {
                return id;
            }
        } catch (Exception ignored) {
            // Try fallback accessors.
        }

        try {
            java.lang.reflect.Method showdownId = formObj.getClass().getMethod("showdownId");
            Object idObj = showdownId.invoke(formObj);
            if (idObj instanceof String id && !id.isBlank()) {
                return id;
            }
        } catch (Exception ignored) {
            // Try fallback accessors.
        }

        try {
            java.lang.reflect.Method getName = formObj.getClass().getMethod("getName");
            Object nameObj = getName.invoke(formObj);
            if (nameObj instanceof String name && !name.isBlank()) {
                return name;
            }
        } catch (Exception ignored) {
            // Final fallback to runtime string.
        }

        // Last resort after all three accessors fail. A null form already returned "default"
        // above.
        String fallback = formObj.toString();
        // A blank string from toString also becomes "default", so the result is never blank.
        return (fallback == null || fallback.isBlank()) ? "default" : fallback;
    }
}
