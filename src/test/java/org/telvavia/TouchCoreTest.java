/*
 * Drives tomi_touch_core through automatic and manual calibration and then touch detection, fed
 * with frames that StandInCamera renders for an 800x600 screen. Each test gets a fresh core from
 * join. Its listeners record calibration events as "event step" strings, keep the IR cut state,
 * and collect touch frames and cancels. process picks the frame kind from that IR cut state. Tests
 * calibrate first, then check the events, positions and cancels the core reports for given spot
 * points.
 */
package org.telvavia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Dimension;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.Size;

import camera.StandInCamera;
import unnamed.TouchEventListener;

/**
 * tomi_touch_core joined as CameraPanel joins it, fed with what the camera stand-in renders: the
 * calibration window until the IR cut is on, then IR spots at screen points.
 */
class TouchCoreTest {

    /**
     * Screen size for both the renderer and the core; touches come back in this coordinate space.
     */
    static final Size SCREEN = new Size(800, 600);

    /**
     * One spot as the listener saw it: its event code and mapped center.
     */
    record Touch(int event, double x, double y) {}

    StandInCamera camera = new StandInCamera(SCREEN);
    tomi_touch_core core;
    List<String> events = new ArrayList<>();
    boolean irCut;
    List<List<Touch>> touches = new ArrayList<>();
    int cancels;

    @BeforeAll
    static void opencv() {
        System.loadLibrary(Core.NATIVE_LIBRARY_NAME);
    }

    @BeforeEach
    void join() {
        // 640x480 matches the frames StandInCamera renders, and 800x600 matches SCREEN.
        core = new tomi_touch_core(new Dimension(640, 480), new Dimension(800, 600), 95);
        core.add_calibration_listener((event, step) -> events.add(event + " " + step));
        core.add_ir_cut_listener(state -> irCut = state);
        // Where system_touch_events listens in the program.
        core.spotDetector.add_touch_listener(new TouchEventListener() {
            @Override
            public void on_touch_event(List<spot> spots) {
                // Empty spot lists are not recorded, so each entry in touches is a frame with at
                // least one spot.
                if (spots.isEmpty()) {
                    return;
                }
                List<Touch> frame = new ArrayList<>();
                for (spot s : spots) {
                    frame.add(new Touch(s.event, s.center.x, s.center.y));
                }
                touches.add(frame);
            }

            @Override
            public void on_cancel_event() {
                cancels++;
            }
        });
    }

    void process(int radius, Point... spots) throws Exception {
        // Chooses by irCut, the state the core last sent through its listener: before it is
        // switched on, the core sees the marker window; after, dark frames with spots.
        core.frame_process(irCut ? camera.irFrame(radius, spots) : camera.calibrationFrame());
    }

    void process(Point... spots) throws Exception {
        process(StandInCamera.SPOT_RADIUS, spots);
    }

    /**
     * Keeps feeding the same spots until done holds, and fails after 15 s, listing the events seen
     * so far.
     */
    void processUntil(BooleanSupplier done, Point... spots) throws Exception {
        long start = System.currentTimeMillis();
        while (!done.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() - start < 15000, "timed out; events: " + events);
            process(spots);
        }
    }

    /** Dark frames, and noiseSpot from 600 ms into step 5 (its 300 ms delay, then the noise timer). */
    void finishCalibration(Point... noiseSpot) throws Exception {
        long start = System.currentTimeMillis();
        long step5 = 0;
        while (!core.calibrated) {
            assertTrue(System.currentTimeMillis() - start < 15000, "timed out; events: " + events);
            if (core.calibration_step == 5 && step5 == 0) {
                step5 = System.currentTimeMillis();
            }
            process(step5 > 0 && System.currentTimeMillis() - step5 > 600 ? noiseSpot : new Point[0]);
        }
        // One more dark frame after calibrated turns true, then calibration_done must have been
        // reported with an empty step.
        process();
        assertTrue(events.contains("calibration_done "));
    }

    void calibrateAutomatically(Point... noiseSpot) throws Exception {
        // Calibration frames until the core switches the IR cut on; by then it must have reported
        // calibration_focus_assistant.
        processUntil(() -> irCut);
        assertTrue(events.contains("calibration_focus_assistant "));
        finishCalibration(noiseSpot);
    }

    void calibrateManually() throws Exception {
        // Corners in top-left, top-right, bottom-right, bottom-left order, at the screen's
        // extremes.
        calibrateManually(new Point(0, 0), new Point(800, 0), new Point(800, 600), new Point(0, 600));
    }

    /** The four touches, seen where the stand-in puts these screen points. */
    void calibrateManually(Point... corners) throws Exception {
        core.activate_manual_calibration_mode();
        processUntil(() -> events.contains("manual_calibration 1"));
        // Each corner is held until the core asks for the next step; one empty frame then lifts it
        // before the next corner, and step 5 follows the fourth.
        for (int i = 0; i < 4; i++) {
            String next = "manual_calibration " + (i + 2);
            processUntil(() -> events.contains(next), corners[i]);
            process();
        }
        finishCalibration();
    }

    /**
     * Passes when both coordinates are within 5 px of the expected point.
     */
    static void assertNear(Point expected, Touch touch) {
        assertTrue(Math.abs(touch.x() - expected.x) < 5 && Math.abs(touch.y() - expected.y) < 5,
                "expected " + expected + ", touched at " + touch);
    }

    @Test
    void automaticCalibrationMapsASpotToItsScreenPoint() throws Exception {
        calibrateAutomatically();

        process(new Point(400, 300));
        // Event 0 marks the first frame of a new touch.
        assertEquals(0, touches.get(0).get(0).event());
        assertNear(new Point(400, 300), touches.get(0).get(0));
    }

    @Test
    void manualCalibrationCollectsTheFourCornersAndMapsASpot() throws Exception {
        calibrateManually();
        assertEquals(List.of("manual_calibration 1", "manual_calibration 2", "manual_calibration 3",
                "manual_calibration 4", "manual_calibration 5"),
                events.stream().filter(e -> e.startsWith("manual_calibration")).toList());

        process(new Point(250, 450));
        assertNear(new Point(250, 450), touches.get(0).get(0));
    }

    @Test
    void aCameraTurnedAQuarterTurnIsCalibratedManually() throws Exception {
        // Turned a quarter turn, the camera sees the screen's top-left corner where the stand-in
        // puts its bottom-left one, and the other corners follow.
        calibrateManually(new Point(0, 600), new Point(0, 0), new Point(800, 0), new Point(800, 600));

        process(new Point(200, 150));
        // Rendered x becomes screen y, and rendered y runs backwards along screen x: (200,150) is
        // a quarter across and a quarter down, so x = 799 × 0.75 and y = 599 × 0.25.
        assertNear(new Point(799 * 0.75, 599 * 0.25), touches.get(0).get(0));
    }

    @Test
    void aDoneBallCalibrationReturnsTheFrameAndStaysDone() {
        // With a radius already set and feedBack_Action at DONE, ballcalibration must hand back
        // the very same Mat on repeated calls and leave the state DONE.
        core.calibrator.calibrated_ball_Radius = 20;
        core.calibrator.feedBack_Action = "DONE";
        Mat frame = camera.calibrationFrame();
        for (int i = 0; i < 2; i++) {
            assertSame(frame, core.calibrator.ballcalibration(frame));
        }
        assertEquals("DONE", core.calibrator.feedBack_Action);
    }

    @Test
    void aSpotThatAppearsMovesAndGoesIsDownMoveUp() throws Exception {
        calibrateManually();
        process(new Point(300, 300));
        process(new Point(340, 300));
        process();

        // Appear, move, vanish give three recorded frames with events 0, 2 and 1; the move is
        // reported at the new point.
        assertEquals(3, touches.size());
        assertEquals(0, touches.get(0).get(0).event());
        assertEquals(2, touches.get(1).get(0).event());
        assertNear(new Point(340, 300), touches.get(1).get(0));
        assertEquals(1, touches.get(2).get(0).event());
    }

    @Test
    void aBigSpotOrMoreThanFiveSpotsCancel() throws Exception {
        calibrateManually();
        // A spot of radius 70 counts as too big and cancels instead of touching.
        process(70, new Point(400, 300));
        assertEquals(1, cancels);

        // Six spots at once exceed five and cancel too; neither case records a touch.
        process(new Point(100, 100), new Point(400, 100), new Point(700, 100),
                new Point(100, 500), new Point(400, 500), new Point(700, 500));
        assertEquals(2, cancels);
        assertTrue(touches.isEmpty());
    }

    @Test
    void spotsCloserThanTheJoinThresholdAreOneTouch() throws Exception {
        calibrateManually();
        // Spots 20 px apart merge into one touch. The empty frame then records the lift as
        // touches[1], and spots 400 px apart stay two in touches[2].
        process(new Point(400, 300), new Point(420, 300));
        assertEquals(1, touches.get(0).size());

        process();
        process(new Point(200, 300), new Point(600, 300));
        assertEquals(2, touches.get(2).size());
    }

    @Test
    void aSpotSeenDuringNoiseCalibrationOrOffTheScreenGivesNoTouch() throws Exception {
        // (200,200) is shown during the noise phase of step 5, so a later spot there gives
        // nothing; (-40,300) lies off the screen; (600,400) then maps normally.
        calibrateAutomatically(new Point(200, 200));
        process(new Point(200, 200));
        process(new Point(-40, 300));
        assertTrue(touches.isEmpty());

        process(new Point(600, 400));
        assertNear(new Point(600, 400), touches.get(0).get(0));
    }
}
