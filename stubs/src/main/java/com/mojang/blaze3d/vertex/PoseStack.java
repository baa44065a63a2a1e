// Stand-in for the game's matrix stack (com.mojang): 2D translation and scale only, which is all
// the recorded frame needs.
package com.mojang.blaze3d.vertex;

import java.util.ArrayDeque;
import java.util.Deque;

public class PoseStack {
    private final Deque<float[]> stack = new ArrayDeque<>();
    private float[] pose = {0, 0, 1, 1};

    public void pushPose() {
        stack.push(pose.clone());
    }

    public void popPose() {
        pose = stack.pop();
    }

    public void translate(double x, double y, double z) {
        translate((float) x, (float) y, (float) z);
    }

    /**
     * z is dropped here; the game's PoseStack applies it to a full 3D matrix.
     */
    public void translate(float x, float y, float z) {
        pose[0] += x * pose[2];
        pose[1] += y * pose[3];
    }

    public void scale(float x, float y, float z) {
        pose[2] *= x;
        pose[3] *= y;
    }

    /** Where a point drawn at (x, y) lands on the screen. */
    public int screenX(float x) { return Math.round(pose[0] + x * pose[2]); }
    public int screenY(float y) { return Math.round(pose[1] + y * pose[3]); }
}
