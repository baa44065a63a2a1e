package name.modid.platform;

import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;

/** The loader's services as this mod calls them. */
public final class Services {
    public static final Events EVENTS = new Events();

    private Services() {
    }

    public static final class Events {
        /** Runs on every HUD frame with the frame's GuiGraphics. */
        public void registerHudRender(HudRenderCallback callback) {
            // Each call adds another callback, so registering the same renderer twice draws it
            // twice per frame.
            HudRenderCallback.EVENT.register(callback);
        }
    }
}
