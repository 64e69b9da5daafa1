/*
 * Holds the Windows pointer-flag and touch-feedback constants and the JNA structure layouts passed
 * to InjectTouchInput. A PointerTouchInfo embeds a PointerInfo as its first member, so the pointer
 * data sits inline in each contact. Each structure's getFieldOrder fixes its native member order,
 * which must match the layout Windows expects.
 */
package unnamed;

import com.sun.jna.Structure;
import com.sun.jna.platform.win32.WinDef;
import com.sun.jna.platform.win32.WinNT;

import java.util.Arrays;
import java.util.List;

public final class TouchInjectionTypes {

    /**
     * Pointer flags are bit masks combined with bitwise OR. For example, DOWN | INRANGE |
     * INCONTACT gives 0x00010006 for a new contact.
     */
    public static final int POINTER_FLAG_NONE = 0x00000000;
    public static final int POINTER_FLAG_DOWN = 0x00010000;
    public static final int POINTER_FLAG_UPDATE = 0x00020000;
    public static final int POINTER_FLAG_UP = 0x00040000;
    public static final int POINTER_FLAG_INRANGE = 0x00000002;
    public static final int POINTER_FLAG_INCONTACT = 0x00000004;
    public static final int POINTER_FLAG_FIRSTBUTTON = 0x00000010;
    public static final int POINTER_FLAG_PRIMARY = 0x00002000;
    
    /**
     * Feedback modes passed as dwMode to InitializeTouchInjection.
     */
    public static final int TOUCH_FEEDBACK_DEFAULT = 0x1;
    public static final int TOUCH_FEEDBACK_INDIRECT = 0x2;
    public static final int TOUCH_FEEDBACK_NONE = 0x3;
    
    public static class PointerInfo extends Structure {
        public int pointerType;
        public int pointerId;
        public int frameId;
        public int pointerFlags;
        public WinNT.HANDLE sourceDevice;
        public WinDef.HWND hwndTarget;
        public WinDef.POINT ptPixelLocation;
        public WinDef.POINT ptHimetricLocation;
        public WinDef.POINT ptPixelLocationRaw;
        public WinDef.POINT ptHimetricLocationRaw;
        public int dwTime;
        public int historyCount;
        public int inputData;
        public int dwKeyStates;
        /**
         * Declared as long so that it takes the 64 bits of the native counter.
         */
        public long PerformanceCount;
        public int ButtonChangeType;

        @Override
        public List<String> getFieldOrder() {
            // The names must match the Java field names exactly. JNA lays out native members in
            // this order, not in reflection order.
            return Arrays.asList("pointerType", "pointerId", "frameId", "pointerFlags", "sourceDevice",
                    "hwndTarget", "ptPixelLocation", "ptHimetricLocation", "ptPixelLocationRaw",
                    "ptHimetricLocationRaw", "dwTime", "historyCount", "inputData", "dwKeyStates",
                    "PerformanceCount", "ButtonChangeType");
        }
    }

    public static class PointerTouchInfo extends Structure {
        /**
         * A nested Structure field is embedded by value, so its bytes are placed inline rather
         * than as a pointer.
         */
        public PointerInfo pointerInfo;
        public int touchFlags;
        public int touchMask;
        public WinDef.RECT rcContact;
        public WinDef.RECT rcContactRaw;
        public int orientation;
        public int pressure;

        @Override
        public List<String> getFieldOrder() {
            return Arrays.asList("pointerInfo", "touchFlags", "touchMask", "rcContact", "rcContactRaw",
                    "orientation", "pressure");
        }
    }
}
