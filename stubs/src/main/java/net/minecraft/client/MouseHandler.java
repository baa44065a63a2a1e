// Stand-in for the game's mouse handler (net.minecraft): position in window pixels and the left
// button, both set by the launcher.
package net.minecraft.client;

public class MouseHandler {
    private double x;
    private double y;
    private boolean leftDown;

    public double xpos() { return x; }
    public double ypos() { return y; }
    public boolean isLeftPressed() { return leftDown; }

    public void moveTo(double x, double y) {
        this.x = x;
        this.y = y;
    }

    public void setLeftDown(boolean down) {
        leftDown = down;
    }
}
