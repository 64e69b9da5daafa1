/*
 * Loads user32 through JNA to mark the process DPI-aware, so Windows reports unscaled pixel
 * coordinates to it.
 */
package unnamed;

import com.sun.jna.Native;
import com.sun.jna.win32.StdCallLibrary;
import com.sun.jna.win32.W32APIOptions;

public interface User32Library extends StdCallLibrary {
    User32Library INSTANCE = Native.load("user32", User32Library.class, W32APIOptions.DEFAULT_OPTIONS);
    boolean SetProcessDPIAware();
}
