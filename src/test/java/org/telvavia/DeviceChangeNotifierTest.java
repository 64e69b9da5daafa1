/*
 * Checks that DeviceChangeNotifier keeps polling the camera list, stays silent while only other
 * cameras are listed, and calls its listener once the EB1A/013C sensor appears.
 */
package org.telvavia;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

// The build puts stubs/ (the ioreg stand-in) first on PATH; it reads STUB_CAMERAS.
class DeviceChangeNotifierTest {

    @Test
    void theListenerIsToldOnceTheSensorIsPluggedIn() throws Exception {
        OpenCVCameraFinderTest.cameras("Integrated Webcam|0C45|6713\n");
        AtomicInteger told = new AtomicInteger();
        DeviceChangeNotifier notifier = new DeviceChangeNotifier();
        notifier.addListener(told::incrementAndGet);
        Thread.sleep(4500); // two polls
        assertEquals(0, told.get());

        // Adding the sensor line must make the notifier fire exactly once; waitFor gives up after
        // 20 s.
        OpenCVCameraFinderTest.cameras("Integrated Webcam|0C45|6713\nUSB Camera|EB1A|013C\n");
        MainWindowTest.waitFor(() -> told.get() == 1);
        notifier.dispose();
    }
}
