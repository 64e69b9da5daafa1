/*
 * Boots Main on the Swing event thread with camera.file pointing at a video StandInCamera writes
 * for the current screen size. The tests then drive the tray menu, calibration window and dialogs
 * as a user would. All tests share that one Main, and @Order fixes the sequence the numbered tests
 * need. First the camera is found, then lost when the video ends; next the no-sensor behaviour is
 * checked, the language is switched, and finally a reconnect is made. Private widgets are read by
 * field name through reflection, settle drains queued event-thread work, and waitFor polls a
 * condition with a 20 s limit.
 */
package org.telvavia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Robot;
import java.awt.SystemTray;
import java.awt.Toolkit;
import java.awt.TrayIcon;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import camera.StandInCamera;

/**
 * Main as main() builds it, with the camera stand-in's video as its camera. Needs a display with a
 * tray host: the README's test command runs trayer under xvfb-run.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class MainWindowTest {

    /**
     * The single Main every test inspects, built once in start.
     */
    static Main main;

    @BeforeAll
    static void start(@TempDir Path dir) throws Exception {
        Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
        String video = dir.resolve("camera.avi").toString();
        // Arguments: screen size, one spot at 0,0, 200 calibration frames, then zero dark and zero
        // spot frames, and the output path. The video thus shows only the marker window.
        StandInCamera.main(new String[] {screen.width + "x" + screen.height, "0,0", "200", "0", "0", video});
        // camera.file must be set before Main is constructed; CameraFinderByProfile reads it to
        // open a file instead of searching by VID/PID.
        System.setProperty("camera.file", video);
        SwingUtilities.invokeAndWait(() -> main = new Main());
    }

    static <T> T field(String name) throws Exception {
        return field(main, name);
    }

    /**
     * Reads a field declared by owner's own class, private or not; getDeclaredField does not find
     * fields inherited from a superclass.
     */
    @SuppressWarnings("unchecked")
    static <T> T field(Object owner, String name) throws Exception {
        java.lang.reflect.Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return (T) field.get(owner);
    }

    // handleEvent posts its work, and showWindow/hideWindow post theirs again.
    static void settle() throws Exception {
        // Three empty invokeAndWait rounds flush up to three layers of re-posted tasks.
        for (int i = 0; i < 3; i++) {
            SwingUtilities.invokeAndWait(() -> { });
        }
    }

    static void waitFor(BooleanSupplier condition) throws Exception {
        long start = System.currentTimeMillis();
        while (!condition.getAsBoolean()) {
            // Fails the test once 20 s pass without the condition holding; the condition is
            // checked every 10 ms.
            assertTrue(System.currentTimeMillis() - start < 20000, "timed out");
            Thread.sleep(10);
        }
    }

    @Test
    @Order(1)
    void theCameraIsFoundThenItsLossCancelsTheCalibration() throws Exception {
        // Exactly one tray icon means Main installed itself once; its tooltip shows the ready text
        // after the camera opened.
        TrayIcon[] icons = SystemTray.getSystemTray().getTrayIcons();
        assertEquals(1, icons.length);
        JFrame frame = field("frame");
        waitFor(frame::isVisible);
        assertEquals("TOMi Simple Listo", icons[0].getToolTip());

        // The video ends before the markers have been still for 3 s.
        waitFor(() -> main.calibrationView.touchCore == null);
        // settle lets the hide that follows the loss run before the frame's visibility is checked.
        settle();
        assertFalse(frame.isVisible());
    }

    @Test
    @Order(4)
    void aReconnectSearchesOnceAndKeepsTheUvcController() throws Exception {
        // A second device event before the worker runs must find the search in flight.
        main.calibrationView.onDeviceChanged();
        // The flag must read true straight after the call, before any worker has run.
        assertTrue(MainWindowTest.<Boolean>field(main.calibrationView, "initializing"));

        // The search finds the video again, with the controller that the lost camera released.
        waitFor(() -> main.calibrationView.touchCore != null);
        assertNotNull(field(main.calibrationView, "uvcController"));
        // The video ends again and the camera is lost, so the tests that follow start without it.
        waitFor(() -> main.calibrationView.touchCore == null);
        settle();
    }

    @Test
    void manualCalibrationStepsPutTheArrowAtEachCorner() throws Exception {
        JLabel arrow = field("arrowLabel");
        JLabel title = field("titleLabel");
        JLabel[] markers = {field("qrLabel1"), field("qrLabel2"), field("qrLabel3"), field("qrLabel4")};
        Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
        // The arrow's far corners subtract its own size so it stays on screen; e.g. a 1920 px wide
        // screen with a 100 px arrow gives x 1820.
        int right = screen.width - arrow.getWidth();
        int bottom = screen.height - arrow.getHeight();
        Point[] corners = {new Point(0, 0), new Point(right, 0), new Point(right, bottom), new Point(0, bottom)};
        String[] titles = {"calibration_manual_izq_sup", "calibration_manual_der_sup", "calibration_manual_der_inf",
                "calibration_manual_izq_inf"};

        // Steps 1 to 4 map to top-left, top-right, bottom-right and bottom-left, each with its own
        // title key.
        for (int step = 1; step <= 4; step++) {
            main.handleEvent("manual_calibration", String.valueOf(step));
            settle();
            assertEquals(corners[step - 1], arrow.getLocation());
            assertEquals(main.languageLoader.get(titles[step - 1]), title.getText());
        }
        // During manual steps only the arrow shows: the markers and calibrationView are hidden
        // while the frame stays visible.
        assertTrue(arrow.isVisible() && MainWindowTest.<JFrame>field("frame").isVisible());
        for (JLabel marker : markers) {
            assertFalse(marker.isVisible());
        }
        assertFalse(main.calibrationView.isVisible());

        // The focus assistant event switches back: the markers and calibrationView show, and the
        // arrow hides.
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

        // Robot sends a real Escape key press to the focused window; waitForIdle before and after
        // lets focus settle and the key be handled.
        Robot robot = new Robot();
        robot.waitForIdle();
        robot.keyPress(KeyEvent.VK_ESCAPE);
        robot.keyRelease(KeyEvent.VK_ESCAPE);
        robot.waitForIdle();
        settle();
        assertFalse(frame.isVisible());
    }

    /**
     * Finds the first visible JDialog whose content starts with a JOptionPane, as a
     * showMessageDialog window has, or returns null.
     */
    static JOptionPane alert() {
        for (Window window : Window.getWindows()) {
            if (window instanceof JDialog dialog && window.isVisible()
                    && dialog.getContentPane().getComponent(0) instanceof JOptionPane pane) {
                return pane;
            }
        }
        return null;
    }

    @Test
    @Order(2)
    void withoutTheSensorBothCalibrationItemsShowTheAlert() throws Exception {
        // The camera was lost in the first test: there is no touch core.
        for (String item : new String[] {"manualCalibrationItem", "automaticCalibrationItem"}) {
            JMenuItem menuItem = field(item);
            // invokeLater, because the alert is modal and would block an invokeAndWait until it
            // was closed.
            SwingUtilities.invokeLater(menuItem::doClick);
            waitFor(() -> alert() != null);
            JOptionPane alert = alert();
            assertEquals(main.languageLoader.get("no_divece_message"), alert.getMessage());
            // Disposing closes the alert; the calibration frame must stay hidden afterwards.
            SwingUtilities.invokeAndWait(() -> SwingUtilities.getWindowAncestor(alert).dispose());
            assertFalse(MainWindowTest.<JFrame>field("frame").isVisible());
        }
    }

    @Test
    @Order(2)
    void withoutTheSensorASensitivityButtonIsStillSaved() throws Exception {
        // Starts from low, so a saved 3 can only come from the click.
        new ConfigManager().saveSensitivity(1);
        SwingUtilities.invokeAndWait(MainWindowTest.<JToggleButton>field("highButton")::doClick);
        assertEquals(3, new ConfigManager().loadSensitivity());
    }

    @Test
    @Order(3)
    void aFlagButtonSwitchesTheLabelsAndSavesTheLanguage() throws Exception {
        // Spanish first, so a saved pt afterwards proves the click wrote it.
        new ConfigManager().saveLanguage("es");
        JPanel menu = field("menuPanel");
        // The flag panel is the component right after languageItem in menuPanel; its third button
        // switches to Portuguese.
        JPanel flags = (JPanel) menu.getComponent(menu.getComponentZOrder(field("languageItem")) + 1);
        SwingUtilities.invokeAndWait(((JButton) flags.getComponent(2))::doClick);

        LanguageLoader portuguese = new LanguageLoader("pt");
        assertEquals(portuguese.get("quit_mnu"), MainWindowTest.<JMenuItem>field("quitItem").getText());
        assertEquals(portuguese.get("calibration_title"), MainWindowTest.<JLabel>field("titleLabel").getText());
        assertEquals("pt", new ConfigManager().loadLanguage());
    }

    @Test
    void theAboutItemStandsAboveTheSeparatorAndShowsTheDialog() throws Exception {
        JPanel menu = field("menuPanel");
        JMenuItem about = field("advancedConfigItem");
        assertEquals(about, menu.getComponent(0));
        assertTrue(menu.getComponent(1) instanceof JSeparator);

        // invokeLater, because the about dialog blocks the click until it is dismissed.
        SwingUtilities.invokeLater(about::doClick);
        waitFor(() -> alert() != null);
        JDialog dialog = (JDialog) SwingUtilities.getWindowAncestor(alert());
        assertEquals("Acerca de", dialog.getTitle());
        SwingUtilities.invokeAndWait(dialog::dispose);
    }

    @Test
    void theTrayMenuClosesOnAClickOutsideIt() throws Exception {
        TrayIcon icon = SystemTray.getSystemTray().getTrayIcons()[0];
        // A synthetic right-button press at 600,400, re-sourced to the tray icon and handed
        // straight to its first mouse listener, opens popupDialog without a real tray click.
        MouseEvent rightPress = new MouseEvent(new JPanel(), MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(),
                InputEvent.BUTTON3_DOWN_MASK, 0, 0, 600, 400, 1, true, MouseEvent.BUTTON3);
        rightPress.setSource(icon);
        SwingUtilities.invokeAndWait(() -> icon.getMouseListeners()[0].mousePressed(rightPress));
        assertTrue(main.popupDialog.isVisible());

        // A press in the calibration window, away from the menu.
        main.handleEvent("calibration_focus_assistant", "");
        settle();
        Robot robot = new Robot();
        // A real left click at 100,100 lands in the calibration window; the menu must then dispose
        // itself and clear popupDialog.
        robot.mouseMove(100, 100);
        robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
        robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
        waitFor(() -> main.popupDialog == null);
    }
}
