/*
 * Loads the Windows Shcore library through JNA to query a monitor's DPI. GetDpiForMonitor writes
 * its horizontal and vertical values into the passed arrays.
 */
package unnamed;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.platform.win32.WinUser;

public interface ShcoreLibrary extends Library {
    ShcoreLibrary INSTANCE = Native.load("Shcore", ShcoreLibrary.class);

    int MDT_EFFECTIVE_DPI = 0;
    
    int GetDpiForMonitor(
        WinUser.HMONITOR hmonitor,
        int dpiType,
        int[] dpiX,
        int[] dpiY
    );
}
