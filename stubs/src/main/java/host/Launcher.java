// Stand-in for the host: the game with its loader and the battle mod. It starts the mod's entry
// points from fabric.mod.json, runs a stand-in server and client player, and plays a scenario
// file. There is no mixin runtime here, so it calls each mixin handler where the host would.
package host;

import com.cobblemon.mod.common.Cobblemon;
import com.cobblemon.mod.common.api.battles.model.PokemonBattle;
import com.cobblemon.mod.common.api.battles.model.actor.ActorType;
import com.cobblemon.mod.common.api.battles.model.actor.BattleActor;
import com.cobblemon.mod.common.api.moves.Moves;
import com.cobblemon.mod.common.battles.BattleFormat;
import com.cobblemon.mod.common.battles.interpreter.instructions.InitializeInstruction;
import com.cobblemon.mod.common.battles.pokemon.BattlePokemon;
import com.cobblemon.mod.common.client.CobblemonClient;
import com.cobblemon.mod.common.client.battle.ActiveClientBattlePokemon;
import com.cobblemon.mod.common.client.battle.ClientBattle;
import com.cobblemon.mod.common.client.battle.ClientBattleActor;
import com.cobblemon.mod.common.client.battle.ClientBattlePokemon;
import com.cobblemon.mod.common.client.battle.ClientBattleSide;
import com.cobblemon.mod.common.client.gui.battle.BattleGUI;
import com.cobblemon.mod.common.client.gui.battle.BattleOverlay;
import com.cobblemon.mod.common.client.gui.battle.widgets.BattleOptionTile;
import com.cobblemon.mod.common.client.net.battle.BattleMessageHandler;
import com.cobblemon.mod.common.client.net.battle.BattleTransformPokemonHandler;
import com.cobblemon.mod.common.net.messages.client.battle.BattleMessagePacket;
import com.cobblemon.mod.common.net.messages.client.battle.BattleTransformPokemonPacket;
import com.cobblemon.mod.common.pokeball.PokeBall;
import com.cobblemon.mod.common.pokemon.Pokemon;
import com.cobblemon.mod.common.pokemon.Species;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;
import name.modid.client.BattleExtrasConfig;
import name.modid.client.battlelog.BattleLogEntry;
import name.modid.client.battlelog.BattleLogManager;
import name.modid.mixin.BattleInitializeMixin;
import name.modid.mixin.client.BattleGeneralActionSelectionMixin;
import name.modid.mixin.client.BattleMessagePacketMixin;
import name.modid.mixin.client.BattleOverlayMixin;
import name.modid.mixin.client.BattleTransformPacketMixin;
import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

public class Launcher {
    public static final String PLAYER_NAME = "Player";
    public static final UUID PLAYER_UUID = UUID.nameUUIDFromBytes(PLAYER_NAME.getBytes(StandardCharsets.UTF_8));

    private final Consumer<String> out;
    private final Minecraft mc = Minecraft.getInstance();
    private final MinecraftServer server = new MinecraftServer();
    private final Map<String, List<Pokemon>> teams = new LinkedHashMap<>();
    private final Map<String, BattleActor> actors = new LinkedHashMap<>();
    private GuiGraphics lastFrame;
    private WovenRunTile runTile;

    public Launcher(Consumer<String> out) {
        this.out = out;
    }

    public static void main(String[] args) throws Exception {
        Launcher launcher = new Launcher(System.out::println);
        launcher.start();
        launcher.run(Files.readAllLines(Path.of(args[0])));
        launcher.stop();
    }

    /** Both entry points, then the server and the client player. */
    public void start() throws Exception {
        // Entry points are read only as plain class-name strings and built with a no-argument
        // constructor; Fabric also accepts objects with an adapter and a value, and field or
        // method references after "::", which getAsString or Class.forName here would reject.
        JsonObject mod;
        try (var in = new InputStreamReader(Launcher.class.getResourceAsStream("/fabric.mod.json"), StandardCharsets.UTF_8)) {
            mod = JsonParser.parseReader(in).getAsJsonObject();
        }
        JsonObject entry = mod.getAsJsonObject("entrypoints");
        for (var main : entry.getAsJsonArray("main")) {
            out.accept("start: " + main.getAsString() + ".onInitialize");
            ((ModInitializer) Class.forName(main.getAsString()).getDeclaredConstructor().newInstance()).onInitialize();
        }
        for (var client : entry.getAsJsonArray("client")) {
            out.accept("start: " + client.getAsString() + ".onInitializeClient");
            ((ClientModInitializer) Class.forName(client.getAsString()).getDeclaredConstructor().newInstance()).onInitializeClient();
        }
        server.getPlayerList().add(new ServerPlayer(PLAYER_NAME, PLAYER_UUID, true));
        // Only SERVER_STARTED fires here; Fabric's server also fires SERVER_STARTING before it.
        ServerLifecycleEvents.SERVER_STARTED.listeners().forEach(l -> l.onServerStarted(server));
        mc.setSingleplayerServer(server);
        mc.player = new LocalPlayer(PLAYER_NAME, PLAYER_UUID);
        mc.level = new ClientLevel();
        out.accept("start: server running, client player " + PLAYER_NAME + "; HUD callbacks "
                + HudRenderCallback.EVENT.listeners().size() + ", client tick callbacks " + ClientTickEvents.END_CLIENT_TICK.listeners().size());
    }

    public void stop() throws Exception {
        out.accept("battle log:");
        printLog();
        Path config = Path.of("config", "cobblemon-battle-extras.json");
        out.accept("config file " + config + ":");
        out.accept(Files.exists(config) ? Files.readString(config) : "(none)");
        // SERVER_STOPPING never fires here, though the game fires it before SERVER_STOPPED.
        ServerLifecycleEvents.SERVER_STOPPED.listeners().forEach(l -> l.onServerStopped(server));
        out.accept("stop: server stopped");
    }

    public MinecraftServer server() { return server; }
    public GuiGraphics lastFrame() { return lastFrame; }

    public void run(List<String> lines) throws Exception {
        for (String raw : lines) {
            String line = raw.replaceAll("#.*", "").trim();
            if (!line.isEmpty()) step(line.split("\\s+"));
        }
    }

    public void step(String... w) throws Exception {
        out.accept("> " + String.join(" ", w));
        switch (w[0]) {
            case "team" -> team(w);
            case "battle" -> battle(w[1], w[2]);
            case "msg" -> message(w);
            case "transform" -> transform(w[1], w[2]);
            case "switch" -> switchIn(w[1], w[2]);
            case "tick" -> { for (int i = 0; i < Integer.parseInt(w[1]); i++) tick(); }
            case "render" -> render();
            case "hover" -> { moveMouse(w[1], w[2]); render(); }
            case "click" -> click(Double.parseDouble(w[1]), Double.parseDouble(w[2]));
            case "click-run" -> click(runTile.x + runTile.width / 2.0, runTile.y + runTile.height / 2.0);
            case "confirm" -> confirm("yes".equals(w[1]));
            case "config" -> config(w[1], w[2]);
            case "log" -> printLog();
            case "end" -> end();
            default -> throw new IllegalArgumentException("unknown step: " + w[0]);
        }
    }

    /** team OWNER (SPECIES BALL HP)...: OWNER is player, rival (another player), npc or wild. */
    private void team(String[] w) {
        List<Pokemon> team = new ArrayList<>();
        for (int i = 2; i + 2 < w.length; i += 3) {
            Species species = Species.getByName(w[i]);
            if (species == null) throw new IllegalArgumentException("no species " + w[i]);
            team.add(new Pokemon(species, species.getStandardForm(), PokeBall.byName(w[i + 1]), ItemStack.EMPTY,
                    species.getTypes().iterator().next(), 50, Integer.parseInt(w[i + 2])));
        }
        teams.put(w[1], team);
    }

    /** battle KINDS FORMAT: KINDS is pvp, npc, wild or e.g. pvp+npc for several opponents. */
    private void battle(String kinds, String formatName) throws Exception {
        BattleFormat format = switch (formatName) {
            case "doubles" -> BattleFormat.DOUBLES;
            case "triples" -> BattleFormat.TRIPLES;
            default -> BattleFormat.SINGLES;
        };
        actors.clear();
        List<BattleActor> side1 = List.of(actor("player", PLAYER_NAME, PLAYER_UUID, ActorType.PLAYER));
        List<BattleActor> side2 = new ArrayList<>();
        for (String kind : kinds.split("\\+")) {
            switch (kind) {
                case "pvp" -> {
                    UUID rival = UUID.nameUUIDFromBytes("Rival".getBytes(StandardCharsets.UTF_8));
                    if (server.getPlayerList().getPlayer(rival) == null) server.getPlayerList().add(new ServerPlayer("Rival", rival, false));
                    side2.add(actor("rival", "Rival", rival, ActorType.PLAYER));
                }
                case "npc" -> side2.add(actor("npc", "Trainer Bob", UUID.randomUUID(), ActorType.NPC));
                default -> side2.add(actor("wild", "wild", UUID.randomUUID(), ActorType.WILD));
            }
        }
        var party = Cobblemon.INSTANCE.getStorage().getParty(PLAYER_UUID, null);
        party.toList().clear();
        teams.getOrDefault("player", List.of()).forEach(party::add);

        server.getPlayerList().getPlayers().forEach(p -> p.received().clear());
        PokemonBattle battle = new PokemonBattle(side1, side2);
        new InitializeInstruction().invoke(battle);
        // The CallbackInfo is not checked afterwards, so a handler that cancels changes nothing
        // here; under Mixin a cancelled cancellable injection returns from the target early.
        callHandler(new BattleInitializeMixin(), "invoke", battle, new CallbackInfo("invoke", false));
        out.accept("server: battle " + battle.getBattleId() + (battle.isStarted() ? " started" : " not started") + "; sent to Rival and not delivered: "
                + server.getPlayerList().getPlayers().stream().filter(p -> !p.localClient).mapToInt(p -> p.received().size()).sum() + " payloads");

        int perActor = Math.max(1, format.getBattleType().getPokemonPerSide() / side2.size());
        ClientBattleSide clientSide1 = clientSide(side1, format.getBattleType().getPokemonPerSide());
        ClientBattleSide clientSide2 = clientSide(side2, perActor);
        CobblemonClient.INSTANCE.setBattle(new ClientBattle(battle.getBattleId(), format, clientSide1, clientSide2));
        mc.setScreen(new BattleGUI());
        int h = mc.getWindow().getGuiScaledHeight();
        runTile = new WovenRunTile(new BattleOptionTile(Component.translatable("cobblemon.ui.run"), 107, h - 42, 71, 23,
                () -> out.accept("Run tile: the battle mod's own click ran")));
        tick();
    }

    private BattleActor actor(String owner, String name, UUID uuid, ActorType type) {
        List<BattlePokemon> list = new ArrayList<>();
        for (Pokemon p : teams.getOrDefault(owner, List.of())) list.add(new BattlePokemon(p));
        BattleActor actor = new BattleActor(uuid, name, type, list);
        actors.put(owner, actor);
        return actor;
    }

    /** The client's view: the first healthy Pokemon of each actor are out; only the player's team is known. */
    private ClientBattleSide clientSide(List<BattleActor> side, int slots) {
        List<ClientBattleActor> clientActors = new ArrayList<>();
        for (BattleActor actor : side) {
            List<Pokemon> known = actor.getUuid().equals(PLAYER_UUID) ? teams.get("player") : List.of();
            ClientBattleActor clientActor = ClientBattleActor.of(actor.getUuid(), actor.getType(), known, slots);
            int slot = 0;
            for (BattlePokemon bp : actor.getPokemonList()) {
                if (slot >= slots) break;
                if (bp.getHealth() <= 0) continue;
                Pokemon p = bp.getOriginalPokemon();
                clientActor.getActivePokemon().get(slot++).setBattlePokemon(clientPokemon(p));
            }
            clientActors.add(clientActor);
        }
        return new ClientBattleSide(clientActors);
    }

    /** msg KEY ARG...: the server's battle message; the mixin's packet hook runs, then the handler. */
    private void message(String[] w) throws Exception {
        Object[] args = new Object[w.length - 2];
        for (int i = 2; i < w.length; i++) args[i - 2] = argument(w[i]);
        BattleMessagePacket packet = new BattleMessagePacket(List.of(Component.translatable(w[1], args)));
        // As at the battle start, a cancel by this hook is ignored and the handler below still
        // runs.
        callHandler(new BattleMessagePacketMixin(), "onHandle", packet, mc, new CallbackInfo("handle", false));
        new BattleMessageHandler().handle(packet, mc);
        out.accept("  message: " + packet.getMessages().get(0).getString());
        // Messages of separate server instructions arrive apart in time
        Thread.sleep(120);
    }

    /** A Pokemon of a team, a move, a typed key (ability:, stat:, type:, item:), a number or plain text. */
    private Object argument(String word) {
        for (Map.Entry<String, BattleActor> e : actors.entrySet()) {
            for (BattlePokemon bp : e.getValue().getPokemonList()) {
                Species species = bp.getOriginalPokemon().getSpecies();
                if (!species.getName().equalsIgnoreCase(word)) continue;
                return e.getValue().getType() == ActorType.WILD
                        ? Component.translatable("cobblemon.battle.wild_pokemon", speciesName(species))
                        : Component.translatable("cobblemon.battle.owned_pokemon", Component.literal(e.getValue().getName()), speciesName(species));
            }
        }
        if (word.matches("-?\\d+")) return Integer.parseInt(word);
        int colon = word.indexOf(':');
        if (colon > 0) {
            String id = word.substring(colon + 1).toLowerCase(Locale.ROOT);
            return switch (word.substring(0, colon)) {
                case "stat" -> Component.translatable("cobblemon.stat." + id + ".name");
                case "trainer" -> Component.literal(word.substring(colon + 1).replace('_', ' '));
                default -> Component.translatable("cobblemon." + word.substring(0, colon) + "." + id);
            };
        }
        if (Moves.INSTANCE.getByName(word) != null) return Component.translatable("cobblemon.move." + Moves.INSTANCE.getByName(word).getName());
        return Component.literal(word.replace('_', ' '));
    }

    private static ClientBattlePokemon clientPokemon(Pokemon p) {
        return new ClientBattlePokemon(p.getUuid(), speciesName(p.getSpecies()), p.getSpecies(), p.getLevel(), new HashSet<>(p.getForm().getAspects()));
    }

    private static MutableComponent speciesName(Species species) {
        return Component.translatable("cobblemon.species." + species.showdownId() + ".name");
    }

    /** switch OWNER SPECIES: the battle mod's switch reaches the client; that Pokemon takes the owner's first slot. */
    private void switchIn(String owner, String speciesName) {
        BattleActor actor = actors.get(owner);
        for (BattlePokemon bp : actor.getPokemonList()) {
            Pokemon p = bp.getOriginalPokemon();
            if (!p.getSpecies().getName().equalsIgnoreCase(speciesName)) continue;
            ClientBattle battle = CobblemonClient.INSTANCE.getBattle();
            for (ClientBattleSide side : new ClientBattleSide[] {battle.getSide1(), battle.getSide2()}) {
                for (ClientBattleActor a : side.getActors()) {
                    if (a.getUuid().equals(actor.getUuid())) a.getActivePokemon().get(0).setBattlePokemon(clientPokemon(p));
                }
            }
        }
    }

    private void transform(String pnx, String species) throws Exception {
        BattleTransformPokemonPacket packet = new BattleTransformPokemonPacket(pnx, species);
        // A cancel by this hook is ignored here too; the transform handler always runs.
        callHandler(new BattleTransformPacketMixin(), "onHandle", packet, mc, new CallbackInfo("handle", false));
        new BattleTransformPokemonHandler().handle(packet, mc);
    }

    private void tick() {
        mc.runTasks();
        // Only END_CLIENT_TICK fires; the game also fires START_CLIENT_TICK at the start of each
        // tick.
        ClientTickEvents.END_CLIENT_TICK.listeners().forEach(l -> l.onEndTick(mc));
    }

    public void render() throws Exception {
        render(true);
    }

    /** One frame: the battle tiles (with the ball-row mixin at each tile's tail), then the HUD callbacks. */
    private void render(boolean print) throws Exception {
        mc.runTasks();
        GuiGraphics gui = new GuiGraphics();
        ClientBattle battle = CobblemonClient.INSTANCE.getBattle();
        if (battle != null) {
            BattleOverlay overlay = new BattleOverlay();
            boolean compact = battle.getBattleFormat().getBattleType().getPokemonPerSide() > 1;
            ClientBattleSide own = battle.getSide1().getActors().stream().anyMatch(a -> a.getUuid().equals(PLAYER_UUID)) ? battle.getSide1() : battle.getSide2();
            BattleOverlayMixin mixin = new BattleOverlayMixin();
            for (ClientBattleSide side : new ClientBattleSide[] {battle.getSide1(), battle.getSide2()}) {
                List<ActiveClientBattlePokemon> actives = new ArrayList<>();
                side.getActors().forEach(actor -> actives.addAll(actor.getActivePokemon()));
                for (int i = 0; i < actives.size(); i++) {
                    // the opponent's first slot is drawn lowest
                    int row = side == own ? i : actives.size() - 1 - i;
                    overlay.drawBattleTile(gui, actives.get(i), side == own, compact, row);
                    // The hook runs after every drawBattleTile call, also one that returned early
                    // for an empty slot; at a TAIL injection point Mixin weaves before the
                    // method's last return only, so in the game such an early return skips a tail
                    // hook.
                    callHandler(mixin, "onDrawBattleTile", gui, actives.get(i), side == own, compact, row, new CallbackInfo("drawBattleTile", false));
                }
            }
        }
        // tickDelta is always 0 here; the game passes the frame's partial tick.
        for (HudRenderCallback callback : HudRenderCallback.EVENT.listeners()) callback.onHudRender(gui, 0f);
        if (!print) return;
        lastFrame = gui;
        out.accept("frame: " + gui.draws().size() + " draws");
        gui.draws().forEach(d -> out.accept("  " + d));
    }

    private void moveMouse(String x, String y) {
        int scale = mc.getWindow().getGuiScale();
        mc.mouseHandler.moveTo(Double.parseDouble(x) * scale, Double.parseDouble(y) * scale);
    }

    /** The left button goes down at (x, y): one frame, then the screen's tiles get the click. */
    private void click(double x, double y) throws Exception {
        moveMouse(String.valueOf(x), String.valueOf(y));
        mc.mouseHandler.setLeftDown(true);
        render();
        // Only the Run tile gets the click here; in the game a click goes through the screen's
        // mouseClicked to its listeners.
        if (runTile != null && mc.screen instanceof BattleGUI) {
            out.accept("Run tile click handled: " + runTile.mousePrimaryClicked(x, y));
        }
        mc.mouseHandler.setLeftDown(false);
        // The game keeps drawing frames: the next one sees the button up again
        render(false);
        out.accept("screen: " + (mc.screen == null ? "none" : mc.screen.getTitle().getString()));
        mc.getSoundManager().played().forEach(s -> out.accept("sound: " + s.sound().location()));
        mc.getSoundManager().played().clear();
    }

    private void confirm(boolean yes) {
        mc.runTasks();
        if (!(mc.screen instanceof ConfirmScreen screen)) throw new IllegalStateException("no confirmation is open");
        out.accept("confirmation: " + screen.getTitle().getString() + " / " + screen.getMessage().getString() + " -> " + (yes ? "yes" : "no"));
        screen.answer(yes);
        mc.runTasks();
        out.accept("server: forfeits received " + server.forfeits());
    }

    private void config(String name, String value) throws Exception {
        Field field = BattleExtrasConfig.class.getField(name);
        Object target = BattleExtrasConfig.get();
        if (field.getType() == boolean.class) field.setBoolean(target, Boolean.parseBoolean(value));
        else field.setFloat(target, Float.parseFloat(value));
        BattleExtrasConfig.save();
    }

    private void end() throws Exception {
        printLog();
        CobblemonClient.INSTANCE.setBattle(null);
        mc.setScreen(null);
        runTile = null;
        tick();
        out.accept("battle ended");
    }

    public void printLog() {
        for (BattleLogEntry e : BattleLogManager.getEntries()) {
            StringBuilder parts = new StringBuilder();
            Component message = e.getMessage();
            List<Component> pieces = message.getSiblings().isEmpty() ? List.of(message) : message.getSiblings();
            for (Component piece : pieces) {
                var color = piece.getStyle().getColor();
                parts.append(" [").append(piece.getString()).append(color == null ? "" : " " + color).append(']');
            }
            out.accept(String.format("  turn %d %s %s:%s", e.getTurn(), e.getType(), e.getActionSide(), parts));
        }
    }

    /** Calls a mixin's handler as the woven target method would. */
    static Object callHandler(Object mixin, String name, Object... args) throws Exception {
        // Binds the first declared method with this name and argument count, searching up the
        // superclasses; Mixin binds each handler by its exact descriptor when weaving, so here
        // overloads of equal arity would be ambiguous, since getDeclaredMethods gives no fixed
        // order.
        for (Class<?> c = mixin.getClass(); c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                    m.setAccessible(true);
                    return m.invoke(mixin, args);
                }
            }
        }
        throw new NoSuchMethodException(mixin.getClass().getName() + "#" + name);
    }

    /** The battle mod's option tile as Mixin weaves it: the tile's fields and methods, the handler at the head of its click. */
    public static class WovenRunTile extends BattleGeneralActionSelectionMixin {
        private final BattleOptionTile target;
        private final Component text;
        private final int x;
        private final int y;
        private final int width;
        private final int height;

        WovenRunTile(BattleOptionTile target) throws Exception {
            this.target = target;
            // Fields are copied once from the tile; in woven code the mixin's shadow fields are
            // the target's own fields, so a later change to the tile would not show here.
            this.text = (Component) read(target, "text");
            this.x = (int) read(target, "x");
            this.y = (int) read(target, "y");
            this.width = (int) read(target, "width");
            this.height = (int) read(target, "height");
        }

        private static Object read(BattleOptionTile tile, String field) throws Exception {
            Field f = BattleOptionTile.class.getDeclaredField(field);
            f.setAccessible(true);
            return f.get(tile);
        }

        public boolean isHovered(double mouseX, double mouseY) {
            return target.isHovered(mouseX, mouseY);
        }

        public boolean mousePrimaryClicked(double mouseX, double mouseY) throws Exception {
            CallbackInfoReturnable<Boolean> cir = new CallbackInfoReturnable<>("mousePrimaryClicked", true);
            callHandler(this, "onRunButtonClick", mouseX, mouseY, cir);
            if (cir.isCancelled()) return cir.getReturnValue();
            return target.mousePrimaryClicked(mouseX, mouseY);
        }
    }
}
