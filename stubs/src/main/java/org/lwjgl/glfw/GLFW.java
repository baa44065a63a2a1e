// Stand-in for GLFW's mouse button poll: the stand-in game has no real window, so the button
// state is the launcher's mouse.
package org.lwjgl.glfw;

import net.minecraft.client.Minecraft;

public final class GLFW {
    public static final int GLFW_MOUSE_BUTTON_LEFT = 0;
    public static final int GLFW_RELEASE = 0;
    public static final int GLFW_PRESS = 1;

    private GLFW() {
    }

    public static int glfwGetMouseButton(long window, int button) {
        // The window handle is ignored here.
        boolean down = button == GLFW_MOUSE_BUTTON_LEFT && Minecraft.getInstance().mouseHandler.isLeftPressed();
        return down ? GLFW_PRESS : GLFW_RELEASE;
    }
}
