package org.telvavia;

import static org.junit.jupiter.api.Assertions.assertFalse;

import org.junit.jupiter.api.Test;

class UVCControllerTest {

    // Without the camera CameraPanel falls back to OpenCV: init fails and no control is set.
    @Test
    void withoutTheCameraInitFailsAndNoControlIsSet() {
        UVCController controller = new UVCController();
        assertFalse(controller.init("EB1A", "013C"));
        assertFalse(controller.setExposure(10));
    }
}
