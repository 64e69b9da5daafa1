/*
 * Binds the CoreGraphics library through JNA, so Java code can create a mouse event at a position,
 * post it to an event tap and release it.
 */
package org.telvavia;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.Structure;

public interface CoreGraphics extends Library {
    CoreGraphics INSTANCE = Native.load("CoreGraphics", CoreGraphics.class);

    Pointer CGEventCreateMouseEvent(Pointer source, int mouseType, Structure.ByValue mouseCursorPosition, int mouseButton);
    int CGEventPost(int tap, Pointer event);
    void CFRelease(Pointer cf);
}
