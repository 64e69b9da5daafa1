package org.telvavia;

/**
 * JNI wrapper for controlling UVC camera controls (exposure, auto_exposure, backlight, etc.)
 * through the uvcjni native library.
 */
public class UVCController {
    
    static {
        // A load failure is only logged. The class still loads, and the first native call then
        // throws UnsatisfiedLinkError.
        try {
            // Load the native library
            System.loadLibrary("uvcjni");
        } catch (UnsatisfiedLinkError e) {
            System.err.println("Failed to load uvcjni native library: " + e.getMessage());
            System.err.println("Make sure libuvcjni.dylib is in the java.library.path");
        }
    }
    
    /**
     * 0 means not initialized. Every control call checks it before calling native code.
     */
    private long nativePtr = 0; // Pointer to the native context
    private int vendorId;
    private int productId;
    
    /**
     * Initialize UVC controller with camera vendor and product IDs.
     * @param vendorId USB vendor ID (e.g., 0x1234)
     * @param productId USB product ID (e.g., 0x5678)
     * @return true if initialization successful
     */
    public boolean init(int vendorId, int productId) {
        this.vendorId = vendorId;
        this.productId = productId;
        
        System.out.println("JAVA: Initializing UVCController with VID=0x" + 
            Integer.toHexString(vendorId) + ", PID=0x" + Integer.toHexString(productId));
        
        // nativeInit reports failure by returning 0.
        nativePtr = nativeInit(vendorId, productId);
        
        System.out.println("JAVA: nativeInit returned nativePtr=" + nativePtr);
        
        boolean success = nativePtr != 0;
        System.out.println("JAVA: UVCController initialization " + (success ? "SUCCESS" : "FAILED"));
        return success;
    }
    
    /**
     * Initialize with hex format strings (e.g., "1234", "5678")
     * @param vendorIdHex Vendor ID in hexadecimal format
     * @param productIdHex Product ID in hexadecimal format
     * @return true if initialization successful
     */
    public boolean init(String vendorIdHex, String productIdHex) {
        try {
            // Plain hex digits only: "EB1A" gives 60186. A "0x" prefix or null throws
            // NumberFormatException, and the method returns false.
            int vid = Integer.parseInt(vendorIdHex, 16);
            int pid = Integer.parseInt(productIdHex, 16);
            return init(vid, pid);
        } catch (NumberFormatException e) {
            System.err.println("Invalid hex format for VID/PID: " + e.getMessage());
            return false;
        }
    }
    
    /**
     * Release native resources. Call this when done using the controller.
     */
    public void release() {
        if (nativePtr != 0) {
            nativeRelease(nativePtr);
            // Reset so that a second release, or a later control call, does not reuse the freed
            // pointer.
            nativePtr = 0;
        }
    }
    
    /**
     * Set a camera control value.
     * @param controlName Control name in snake_case, e.g. "exposure", "auto_exposure", "backlight"
     * @param value Value to set
     * @return true if control was set successfully
     */
    public boolean setControl(String controlName, double value) {
        System.out.println("JAVA: setControl called with controlName=" + controlName + ", value=" + value);
        if (nativePtr == 0) {
            System.err.println("JAVA ERROR: UVCController not initialized (nativePtr=0)");
            return false;
        }
        System.out.println("JAVA: Calling nativeSetControl with nativePtr=" + nativePtr);
        boolean result = nativeSetControl(nativePtr, controlName, value);
        System.out.println("JAVA: nativeSetControl returned: " + result);
        return result;
    }
    
    /**
     * Get a camera control value.
     * @param controlName Control name
     * @return Current value of the control, or 0.0 if not initialized
     */
    public double getControl(String controlName) {
        if (nativePtr == 0) {
            System.err.println("UVCController not initialized");
            // 0.0 can also be a real reading. Use isInitialized to tell the two apart.
            return 0.0;
        }
        return nativeGetControl(nativePtr, controlName);
    }
    
    /**
     * Helper method to set exposure value
     * @param value Exposure value
     * @return true if successful
     */
    public boolean setExposure(double value) {
        return setControl("exposure", value);
    }
    
    /**
     * Helper method to set auto exposure mode
     * @param enabled true to enable auto exposure, false to disable
     * @return true if successful
     */
    public boolean setAutoExposure(boolean enabled) {
        // Enabled sends 8.0 and disabled sends 1.0. The native side receives these values as
        // given.
        double value = enabled ? 8.0 : 1.0;
        System.out.println("JAVA: setAutoExposure called with enabled=" + enabled + ", will set value=" + value);
        boolean result = setControl("auto_exposure", value);
        System.out.println("JAVA: setAutoExposure result: " + result);
        return result;
    }
    
    /**
     * Helper method to set backlight compensation
     * @param enabled true to enable backlight compensation, false to disable
     * @return true if successful
     */
    public boolean setBacklight(boolean enabled) {
        // The int is widened, so the native side gets 1.0 or 0.0.
        return setControl("backlight", enabled ? 1 : 0);
    }
    
    /**
     * Check if controller is initialized
     * @return true if initialized
     */
    public boolean isInitialized() {
        return nativePtr != 0;
    }
    
    // ==================== Native Methods ====================
    
    private static native long nativeInit(int vendorId, int productId);
    private static native void nativeRelease(long nativePtr);
    private static native boolean nativeSetControl(long nativePtr, String controlName, double value);
    private static native double nativeGetControl(long nativePtr, String controlName);
}
