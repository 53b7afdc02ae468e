/*
 * Mouse tests in screen coordinates, with Y measured from the top of the screen.
 */
package net.brabefen.zero.tools;

import net.brabefen.zero.graphics.GraphicsUtil;

import org.lwjgl.input.Mouse;

public class MouseUtil
{
    public static boolean withinBounds(int xMin, int xMax, int yMin, int yMax)
    {
        // All four edges are inclusive.
        if (Mouse.getX() >= xMin && Mouse.getX() <= xMax && getY() >= yMin && getY() <= yMax) return true;
        
        return false;
    }
    
    // Mouse Y measured from the top of the screen
    public static int getY()
    {
        return GraphicsUtil.getScreenHeight() - Mouse.getY();
    }
}
