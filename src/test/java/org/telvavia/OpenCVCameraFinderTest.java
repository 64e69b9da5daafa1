/*
 * Checks that findCameraIndexByVidPid returns the sensor's position in the device list the ffmpeg
 * program prints, or -1 when the sensor is absent.
 */
package org.telvavia;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

// The build puts stubs/ (PowerShell and ffmpeg stand-ins) first on PATH; both read STUB_CAMERAS.
class OpenCVCameraFinderTest {

    /**
     * Each line is name|VID|PID; other tests reuse this to change the attached cameras.
     */
    static void cameras(String list) throws Exception {
        Files.writeString(Path.of(System.getenv("STUB_CAMERAS")), list);
    }

    @Test
    void theSensorsIndexIsItsPlaceInFfmpegsList() throws Exception {
        cameras("Integrated Webcam|0C45|6713\nUSB Camera|EB1A|013C\nVirtual Camera|1D6B|0104\n");
        // Index 1: the second line, counting from zero.
        assertEquals(1, OpenCVCameraFinder.findCameraIndexByVidPid("ffmpeg", "EB1A", "013C"));

        cameras("Integrated Webcam|0C45|6713\nVirtual Camera|1D6B|0104\n");
        assertEquals(-1, OpenCVCameraFinder.findCameraIndexByVidPid("ffmpeg", "EB1A", "013C"));
    }
}
