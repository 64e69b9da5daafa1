package org.telvavia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.event.KeyEvent;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

// Needs a display: the README's test command runs under xvfb-run.
class MainWindowTest {

    static Main main;

    @BeforeAll
    static void start() throws Exception {
        SwingUtilities.invokeAndWait(() -> main = new Main());
    }

    @SuppressWarnings("unchecked")
    static <T> T field(String name) throws Exception {
        java.lang.reflect.Field field = Main.class.getDeclaredField(name);
        field.setAccessible(true);
        return (T) field.get(main);
    }

    // handleEvent posts its work, and showWindow/hideWindow post theirs again.
    static void settle() throws Exception {
        for (int i = 0; i < 3; i++) {
            SwingUtilities.invokeAndWait(() -> { });
        }
    }

    @Test
    void manualCalibrationStepsPutTheArrowAtEachCorner() throws Exception {
        JLabel arrow = field("arrowLabel");
        JLabel title = field("titleLabel");
        JLabel[] markers = {field("qrLabel1"), field("qrLabel2"), field("qrLabel3"), field("qrLabel4")};
        Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
        int right = screen.width - arrow.getWidth();
        int bottom = screen.height - arrow.getHeight();
        Point[] corners = {new Point(0, 0), new Point(right, 0), new Point(right, bottom), new Point(0, bottom)};
        String[] titles = {"calibration_manual_izq_sup", "calibration_manual_der_sup", "calibration_manual_der_inf",
                "calibration_manual_izq_inf"};

        for (int step = 1; step <= 4; step++) {
            main.handleEvent("manual_calibration", String.valueOf(step));
            settle();
            assertEquals(corners[step - 1], arrow.getLocation());
            assertEquals(main.languageLoader.get(titles[step - 1]), title.getText());
        }
        assertTrue(arrow.isVisible() && MainWindowTest.<JFrame>field("frame").isVisible());
        for (JLabel marker : markers) {
            assertFalse(marker.isVisible());
        }
        assertFalse(main.calibrationView.isVisible());

        main.handleEvent("calibration_focus_assistant", "");
        settle();
        for (JLabel marker : markers) {
            assertTrue(marker.isVisible());
        }
        assertTrue(main.calibrationView.isVisible());
        assertFalse(arrow.isVisible());
    }

    @Test
    void escapeHidesTheCalibrationWindow() throws Exception {
        JFrame frame = field("frame");
        main.handleEvent("calibration_focus_assistant", "");
        settle();
        assertTrue(frame.isVisible());

        Robot robot = new Robot();
        robot.waitForIdle();
        robot.keyPress(KeyEvent.VK_ESCAPE);
        robot.keyRelease(KeyEvent.VK_ESCAPE);
        robot.waitForIdle();
        settle();
        assertFalse(frame.isVisible());
    }
}
