package name.modid.mixin.client;

import com.cobblemon.mod.common.client.CobblemonClient;
import com.cobblemon.mod.common.client.battle.ClientBattle;
import com.cobblemon.mod.common.client.gui.battle.widgets.BattleOptionTile;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import name.modid.CobblemonBattleInfoClient;
import name.modid.client.BattleExtrasConfig;
import name.modid.client.BattleLogger;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.ConfirmScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = BattleOptionTile.class, remap = false)
public abstract class BattleGeneralActionSelectionMixin {
    // Hooks the existing "Run" tile of the battle GUI; what a click does depends on the battle type.
    // The tile's text is read via reflection to recognise the Run button.
    @Unique
    private static boolean pendingForfeitConfirmation = false;

    @Inject(method = "mousePrimaryClicked(DD)Z", at = @At("HEAD"), cancellable = true)
    private void onRunButtonClick(double mouseX, double mouseY, CallbackInfoReturnable<Boolean> cir) {
        try {
            // Combined checks: localized key or plain-text fallback.
            String textString = null;
            String textKey = null; // holds translation key when Component contents are TranslatableContents
            // Only the first field named "text" on the runtime class is read; if none exists both
            // values stay null and the click is left alone.
            for (var field : this.getClass().getDeclaredFields()) {
                if (!field.getName().equals("text")) continue;
                field.setAccessible(true);
                Object textObj = field.get(this);
                if (textObj != null) {
                    // Handle net.minecraft.network.chat.Component
                    if (textObj instanceof Component) {
                        var comp = (Component) textObj;
                        var contents = comp.getContents();
                        if (contents instanceof TranslatableContents) {
                            var tc = (TranslatableContents) contents;
                            textKey = tc.getKey();
                        }
                        textString = comp.getString();
                    } else {
                        // Attempt generic getString() method (for Component-like objects)
                        var m = textObj.getClass().getMethod("getString");
                        textString = (String) m.invoke(textObj);
                    }
                }
                break;
            }
            // When no label can be read the click is never intercepted.
            if (textString == null && textKey == null) return; // couldn't read text, bail out

            boolean isRunButton = false;
            // The translation key is checked before the visible label; any key containing ".run"
            // counts as Run.
            if (textKey != null) {
                String lowerKey = textKey.toLowerCase();
                isRunButton = lowerKey.contains(".run");
            }
            // The label fallback matches only these exact lowercase words after trimming; a Run
            // label in another language is recognised only through its key.
            if (!isRunButton && textString != null) {
                String label = textString.trim().toLowerCase();
                isRunButton = label.equals("run") || label.equals("flee") || label.equals("escape")
                    || label.equals("forfeit")
                    || label.equals("побег") || label.equals("fuite") || label.equals("flucht")
                    || label.equals("huida") || label.equals("fuga") || label.equals("逃げる")
                    || label.equals("도망") || label.equals("逃跑");
            }
            if (!isRunButton) return; // not our target button

            // Now compute hovered robustly: prefer a direct isHovered method if present, otherwise compute from x/y/width/height.
            boolean hovered = false;
            // Hover is checked by isHovered, then isMouseOver, then the x/y/width/height fields.
            // Any reflection failure counts as not hovered, so the original handler keeps the
            // click.
            try {
                // Try common hover methods
                var m = this.getClass().getMethod("isHovered", double.class, double.class);
                hovered = (boolean) m.invoke(this, mouseX, mouseY);
            } catch (NoSuchMethodException e) {
                try {
                    var m2 = this.getClass().getMethod("isMouseOver", double.class, double.class);
                    hovered = (boolean) m2.invoke(this, mouseX, mouseY);
                } catch (NoSuchMethodException e2) {
                    // Fallback: read x,y,width,height fields and compute containment
                    try {
                        var fx = this.getClass().getDeclaredField("x"); fx.setAccessible(true);
                        var fy = this.getClass().getDeclaredField("y"); fy.setAccessible(true);
                        var fw = this.getClass().getDeclaredField("width"); fw.setAccessible(true);
                        var fh = this.getClass().getDeclaredField("height"); fh.setAccessible(true);
                        double x = ((Number) fx.get(this)).doubleValue();
                        double y = ((Number) fy.get(this)).doubleValue();
                        double w = ((Number) fw.get(this)).doubleValue();
                        double h = ((Number) fh.get(this)).doubleValue();
                        // The right and bottom edges are exclusive: x=10 and w=20 cover 10 up to
                        // but not including 30.
                        hovered = mouseX >= x && mouseY >= y && mouseX < x + w && mouseY < y + h;
                    } catch (Throwable ignored) {
                        // If reflection fails, conservatively treat as not hovered
                        hovered = false;
                    }
                } catch (Throwable ignored) {
                    hovered = false;
                }
            } catch (Throwable ignored) {
                hovered = false;
            }

            // A click that is not over this tile is never consumed here.
            if (!hovered) {
                CobblemonBattleInfoClient.debug("Run mixin: click not on tile (mouseX=" + mouseX + ", mouseY=" + mouseY + ", text='" + textString + "')");
                return; // not the hovered tile, don't intercept
            }

            CobblemonBattleInfoClient.debug("Run mixin: hovered=true (mouseX=" + mouseX + ", mouseY=" + mouseY + ", text='" + textString + "')");

            // Only the run button should reach here; no additional label check required.

            ClientBattle battle = CobblemonClient.INSTANCE.getBattle();
            // With no client battle, nothing is intercepted and the original handler runs.
            if (battle != null) {
                // The battle type is told from the opposing side's actors
                BattleLogger.BattleType battleType = BattleLogger.resolveBattleTypeForCurrentBattle();
                boolean isPvP = (battleType == BattleLogger.BattleType.PVP);
                boolean isNPC = (battleType == BattleLogger.BattleType.NPC);
                boolean isWild = (battleType == BattleLogger.BattleType.WILD);
                boolean isUnknown = (battleType == BattleLogger.BattleType.UNKNOWN);
                CobblemonBattleInfoClient.debug("Run button clicked - battleType: {}, isPvP: {}, isNPC: {}, isWild: {}",
                    battleType, isPvP, isNPC, isWild);

                // If battle type cannot be resolved, fall back to vanilla behavior — do not set pendingForfeitConfirmation
                if (isUnknown) {
                    CobblemonBattleInfoClient.debug("Battle type unknown - using vanilla run/forfeit behavior");
                    // fall through and let the default handler act (vanilla)
                } else if (isPvP && !pendingForfeitConfirmation) {
                    // PvP: show custom confirmation screen only if not already pending
                    pendingForfeitConfirmation = true;
                    
                    // The flag is static, so it is shared by all tiles. While a confirmation is
                    // pending a further PvP click matches no branch and reaches the original
                    // handler.
                    UUID battleId = battle.getBattleId();
                    // The screen is opened through execute on the client thread after this handler
                    // returns; battleId is captured now so the answer applies to the battle active
                    // at click time.
                    Minecraft.getInstance().execute(() -> {
                        Screen battleScreen = Minecraft.getInstance().screen;
                        ConfirmScreen confirmScreen = new ConfirmScreen(
                            (confirmed) -> {
                                // Cleared on both answers so the next PvP click can ask again.
                                pendingForfeitConfirmation = false;
                                if (confirmed) {
                                    sendForfeitPacket(battleId);
                                    CobblemonBattleInfoClient.debug("PvP forfeit confirmed by user");
                                    Minecraft.getInstance().setScreen(null);
                                } else {
                                    Minecraft.getInstance().setScreen(battleScreen);
                                }
                            },
                            Component.translatable("confirm.cobblemon-battle-extras.forfeit.title"),
                            Component.translatable("confirm.cobblemon-battle-extras.forfeit.message")
                        );
                        Minecraft.getInstance().setScreen(confirmScreen);
                    });
                    // Returning true cancels the original handler, so the click counts as handled
                    // without forfeiting until the player confirms.
                    cir.setReturnValue(true); // intercept: don't call vanilla handler yet
                    return;
                }
                else if (isNPC) {
                    // NPC battle: check config option
                    if (BattleExtrasConfig.isInstantNPCForfeitEnabled()) {
                        // Ensure we clear any pending confirmation to avoid stale state, then send instant forfeit
                        pendingForfeitConfirmation = false;
                        // NPC battle: send packet immediately without confirmation
                        sendForfeitPacket(battle.getBattleId());
                        CobblemonBattleInfoClient.debug("Instant NPC forfeit sent (config enabled)");
                        // Closing the screen is deferred to the client thread, after the packet
                        // send is attempted.
                        Minecraft.getInstance().execute(() -> Minecraft.getInstance().setScreen(null));
                        cir.setReturnValue(true);
                        return;
                    } else {
                        // Config disabled: leave the click to the vanilla handler,
                        // which shows its own forfeit confirmation
                        CobblemonBattleInfoClient.debug("NPC battle - using vanilla forfeit confirmation (config disabled)");
                        return; // don't intercept
                    }
                }
                else if (isWild) {
                    // Wild battle: check config option
                    if (BattleExtrasConfig.isInstantWildRunEnabled()) {
                        // As in the NPC branch, any pending PvP flag is cleared before leaving at
                        // once.
                        pendingForfeitConfirmation = false;
                        // Wild battle: send forfeit packet immediately
                        sendForfeitPacket(battle.getBattleId());
                        CobblemonBattleInfoClient.debug("Instant run from wild battle (config enabled)");
                        Minecraft.getInstance().execute(() -> Minecraft.getInstance().setScreen(null));
                        // The click is consumed even if the packet could not be built or sent.
                        cir.setReturnValue(true);
                        return;
                    } else {
                        // Config disabled: use vanilla behavior
                        CobblemonBattleInfoClient.debug("Wild battle - using vanilla run behavior (config disabled)");
                        return; // don't intercept
                    }
                }
            }
        } catch (Throwable t) {
            //Prevent crashing the game if the UI can't be manipulated
        }
    }

    /**
     * Send the forfeit packet to the server using reflection.
     */
    private void sendForfeitPacket(UUID battleId) {
        // Builds a BattleSelectActionsPacket holding a single ForfeitActionResponse, with classes
        // found by name at runtime. Any lookup, constructor or invoke failure sends nothing and
        // reports nothing.
        try {
            Class<?> forfeitActionClass = Class.forName("com.cobblemon.mod.common.battles.ForfeitActionResponse");
            Object forfeitAction = forfeitActionClass.getDeclaredConstructor().newInstance();

            Class<?> packetClass = Class.forName("com.cobblemon.mod.common.net.messages.server.battle.BattleSelectActionsPacket");
            var packetCtor = packetClass.getConstructor(UUID.class, List.class);
            Object packet = packetCtor.newInstance(battleId, Collections.singletonList(forfeitAction));

            Method sendMethod = null;
            // The first public no-argument sendToServer found is used; if none exists the packet
            // is built but never sent.
            for (var m : packetClass.getMethods()) {
                if (m.getName().equals("sendToServer") && m.getParameterCount() == 0) {
                    sendMethod = m;
                    break;
                }
            }
            if (sendMethod != null) sendMethod.invoke(packet);
        } catch (Exception ignored) {
            // Reflection failed; nothing we can do here.
        }
    }

}
