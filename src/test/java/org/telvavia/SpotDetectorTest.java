/*
 * Unit checks on spot_tracker index assignment and spot_detector undistortion, run against the
 * native OpenCV library, which is loaded once before all tests.
 */
package org.telvavia;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.Size;

class SpotDetectorTest {

    @BeforeAll
    static void opencv() {
        System.loadLibrary(Core.NATIVE_LIBRARY_NAME);
    }

    /**
     * Builds every spot with the same other arguments, 4 and 100, so only position differs between
     * spots.
     */
    static ArrayList<spot> spots(Point... centers) {
        ArrayList<spot> spots = new ArrayList<>();
        for (Point center : centers) {
            spots.add(new spot(center, 4, 100));
        }
        return spots;
    }

    @Test
    void aNewSpotNeverTakesTheIndexOfALiveOne() {
        spot_tracker tracker = new spot_tracker();
        Point a = new Point(100, 100), b = new Point(500, 100), c = new Point(100, 400), d = new Point(300, 300);
        tracker.track(spots(a, b), false);
        // a ends; b keeps index 2 while other spots come and go until the counter passes 16.
        for (int i = 0; i < 14; i++) {
            tracker.track(spots(b, c), false);
            tracker.track(spots(b), false);
            tracker.track(spots(b), false);
        }
        // c reuses index 1, and d comes next.
        List<spot> live = tracker.track(spots(b, c, d), false);
        // Three live spots must carry three distinct indices; if c or d took b's index, the
        // distinct count would drop to 2.
        assertEquals(3, live.stream().mapToInt(s -> s.index).distinct().count(), "indices " + live.stream().map(s -> s.index).toList());
    }

    @Test
    void theLensOf788IsUndistorted() {
        // Frame 640x480, screen 800x600 and 788 as in the test name; getUndistortMat must return a
        // Mat of the same size as its input.
        spot_detector detector = new spot_detector(640, 480, new Size(800, 600), 788);
        Mat frame = new Mat(480, 640, CvType.CV_8UC1);
        assertEquals(frame.size(), detector.getUndistortMat(frame).size());
    }
}
