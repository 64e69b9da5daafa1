/*
 * Maps the user32 touch-injection calls through JNA. InitializeTouchInjection sets the contact
 * limit and feedback mode and must precede InjectTouchInput.
 */
package unnamed;

import com.sun.jna.Native;
import com.sun.jna.win32.StdCallLibrary;
import com.sun.jna.win32.W32APIOptions;

public interface TouchInjectionLibrary extends StdCallLibrary {
    TouchInjectionLibrary INSTANCE = Native.load("user32", TouchInjectionLibrary.class, W32APIOptions.DEFAULT_OPTIONS);

    boolean InitializeTouchInjection(int maxCount, int dwMode);
    boolean InjectTouchInput(int count, TouchInjectionTypes.PointerTouchInfo[] contacts);
}
