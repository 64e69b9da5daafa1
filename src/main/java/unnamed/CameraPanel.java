/*
 * Shows live camera frames, drawn half-transparent over the panel, and runs touch processing on a
 * background thread. The constructor registers for device-change events and calls initCamera. Its
 * SwingWorker waits one second and searches for the camera off the event thread. Then done()
 * builds the tomi_touch_core, registers this panel for calibration and IR-cut callbacks,
 * initialises the UVC controller and starts processFrames. When reading stops, processFrames
 * releases the capture, drops the touch core, releases the UVC controller and recreates the
 * notifier, so a later device change can start another search. mainApp must be assigned before the
 * worker sends its first notification, about one second after construction.
 */
package unnamed;

import java.awt.AlphaComposite;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;

import org.opencv.core.Mat;
import org.opencv.imgproc.Imgproc;
import org.opencv.videoio.VideoCapture;
import org.opencv.videoio.Videoio;
import org.telvavia.CameraFinderByProfile;
import org.telvavia.DeviceChangeListener;
import org.telvavia.DeviceChangeNotifier;
import org.telvavia.Main;
import org.telvavia.UVCController;
import org.telvavia.tomi_touch_core;

public final class CameraPanel extends JPanel implements DeviceChangeListener, org.telvavia.CalibrationListener, org.telvavia.IrCutListener {

    /**
     * Holds the latest frame for painting. The processing thread writes it and paintComponent
     * reads it on the event thread.
     */
    private BufferedImage frameImage;
    private VideoCapture capture;

    public tomi_touch_core touchCore;
    public Main mainApp;

    /**
     * The manual exposure value, applied only while the IR cut is enabled, through UVC or through
     * the OpenCV fallback.
     */
    public int exposure = -100;
    private boolean initializing = false;
    private Dimension cameraSize;
    private Dimension displaySize;
    /**
     * Volatile so that the loop in processFrames sees a change made on another thread. done() also
     * checks it so that it does not start a second processing thread.
     */
    private volatile boolean processing = false;
    private Thread processingThread = null;
    /**
     * Passed to tomi_touch_core when it is created. The constructor fixes it at 95.
     */
    private int threshold;
    private DeviceChangeNotifier deviceNotifier;
    private UVCController uvcController;

    public CameraPanel(Dimension initialCameraSize, Dimension displaySize) {
        this.cameraSize = initialCameraSize;
        this.displaySize = displaySize;
        this.threshold = 95;
        this.deviceNotifier = new DeviceChangeNotifier();
        this.deviceNotifier.addListener(this);
        this.uvcController = new UVCController();
        // Returns at once. The camera is found and opened asynchronously, and the panel paints
        // nothing until the first frame arrives.
        initCamera();
    }

    @Override
    protected final void paintComponent(Graphics g) {
        super.paintComponent(g);
        if (frameImage != null) {
            Graphics2D g2d = (Graphics2D) g;
            // Draws the frame at 50% opacity, stretched to the panel's current size, so content
            // painted beneath it stays visible.
            AlphaComposite alphaComposite = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.5f);
            g2d.setComposite(alphaComposite);
            g2d.drawImage(frameImage, 0, 0, getWidth(), getHeight(), null);
        }
    }

    /**
     * Copies every pixel byte of m into a 3-byte BGR image, so m must be 8-bit with three
     * channels. For example, a 640x480 frame gives 640*480*3 = 921600 bytes.
     */
    private static BufferedImage toBufferedImage(Mat m) {
        int width = m.width();
        int height = m.height();
        byte[] b = new byte[width * height * (int) m.elemSize()];
        m.get(0, 0, b);
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_3BYTE_BGR);
        image.getRaster().setDataElements(0, 0, width, height, b);
        return image;
    }

    @Override
    public final void onCalibrationEvent(String cmd, String parm) {
        // Forwards touch-core events, and the stop_camera event sent by processFrames, to the main
        // application unchanged.
        mainApp.handleEvent(cmd, parm);
    }

    @Override
    public final void setIrCut(Boolean enabled) {
        // Prefers the UVC controls. The OpenCV properties below are used when the controller is
        // not initialised or a UVC call throws.
        if (uvcController != null && uvcController.isInitialized()) {
            try {
                uvcController.setBacklight(enabled);
                // Auto exposure is turned off while the IR cut is enabled, so the fixed exposure
                // value holds, and turned back on when it is disabled.
                uvcController.setAutoExposure(!enabled);
                if (enabled) {
                    uvcController.setExposure(exposure);
                }
                
                System.out.println("UVC controls set via uvc-util: backlight=" + enabled + 
                                 ", auto_exposure=" + !enabled + 
                                 (enabled ? ", exposure=" + exposure : ""));
                // Returning here skips the OpenCV path once the UVC calls have succeeded.
                return;
                
            } catch (Exception e) {
                System.err.println("Error setting UVC controls: " + e.getMessage());
                e.printStackTrace();
            }
        }
        
        if (this.capture != null && this.capture.isOpened()) {
            this.capture.set(Videoio.CAP_PROP_BACKLIGHT, enabled ? 1.0 : 0.0);
            // Mirrors the UVC branch: backlight on and auto exposure written as 0 when enabled,
            // the reverse when disabled.
            this.capture.set(Videoio.CAP_PROP_AUTO_EXPOSURE, enabled ? 0 : 1);
            if (enabled) {
                this.capture.set(Videoio.CAP_PROP_EXPOSURE, this.exposure);
            }
        }
    }

    @Override
    public final void onDeviceChanged() {
        // Reacts only when no camera is open, so device events during streaming are ignored.
        if (this.capture == null || !this.capture.isOpened()) {
            initCamera();
        }
    }

    /**
     * Disposes the old notifier and registers a fresh one with this panel. It is called on the
     * event thread after the processing loop ends.
     */
    private synchronized void resetDeviceNotifier() {
        System.out.println("Resetting device notifier...");
        if (deviceNotifier != null) {
            deviceNotifier.dispose();
        }
        this.deviceNotifier = new DeviceChangeNotifier();
        this.deviceNotifier.addListener(this);
        System.out.println("Notifier has been reset. Waiting for new device events.");
    }

    private synchronized void initCamera() {
        System.out.println("Inicializando camara.");
        // Skips while a search is in flight. The flag is set here, before the worker starts, and
        // cleared in done().
        if (this.initializing) {
            System.out.println("Intento de inicialización ya en progreso. Omitiendo.");
            return;
        }
        this.initializing = true;

        SwingWorker<VideoCapture, Void> worker = new SwingWorker<>() {
            @Override
            protected final VideoCapture doInBackground() throws Exception {
                return findCamera();
            }

            private VideoCapture findCamera() {
                System.out.println("-------- Buscando la cámara...");
                try {
                    // An interrupt during this wait aborts the search and returns null, which
                    // done() reports as no sensor.
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    System.err.println("El hilo fue interrumpido durante la espera.");
                    return null;
                }
                mainApp.handleEvent("tray_icon_notification", "Buscando sensor...");
                return CameraFinderByProfile.findAndOpenCameraByProfile();
            }

            @Override
            protected final void done() {
                try {
                    // get() rethrows, wrapped, any exception from findCamera, and it lands in the
                    // catch below. The finally block still clears initializing.
                    VideoCapture foundCapture = get();
                    if (foundCapture != null && foundCapture.isOpened()) {
                    System.out.println("¡Cámara encontrada! Pasando a la configuración...");
                    mainApp.handleEvent("tray_icon_notification", "Conectando sensor...");
                    capture = foundCapture;
                    // The frame size read from the opened capture becomes the touch core's first
                    // dimension, and cameraSize its second.
                    int width = (int) capture.get(Videoio.CAP_PROP_FRAME_WIDTH);
                    int height = (int) capture.get(Videoio.CAP_PROP_FRAME_HEIGHT);
                    touchCore = new tomi_touch_core(new Dimension(width, height), cameraSize, threshold);
                    touchCore.add_calibration_listener(CameraPanel.this);
                    touchCore.add_ir_cut_listener(CameraPanel.this);
                    
                    if (uvcController != null) {
                        // Initialises the controller for the fixed VID EB1A and PID 013C. If this
                        // fails, setIrCut falls back to the OpenCV properties.
                        boolean initialized = uvcController.init("EB1A", "013C");
                        if (initialized) {
                            System.out.println("UVC Controller inicializado exitosamente para VID=EB1A, PID=013C");
                        } else {
                            System.err.println("Advertencia: No se pudo inicializar UVC Controller. Se usará fallback a OpenCV.");
                        }
                    }

                    if (!processing) {
                        processing = true;
                        processingThread = new Thread(() -> CameraPanel.this.processFrames());
                        processingThread.start();
                        mainApp.handleEvent("tray_icon_notification", "TOMi Simple Listo");
                    }
                    System.out.println("Componentes de la cámara configurados.");
                    // start_camera is sent whenever a camera is found, even if a processing loop
                    // was already running.
                    mainApp.handleEvent("start_camera", "");
                    } else {
                        mainApp.handleEvent("tray_icon_notification", "Sin sensor");
                        System.out.println("Cambio de dispositivo detectado, pero la cámara deseada no fue encontrada.");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    initializing = false;
                }
            }
        };
        worker.execute();
    }

    private void processFrames() {
        System.out.println("Iniciando hilo de procesamiento de la cámara...");
        Mat frame = new Mat();
        // Stops when processing is cleared, the capture closes or a read fails. Each read reuses
        // the same Mat.
        while (this.processing && this.capture.isOpened()) {
            if (!this.capture.read(frame)) {
                System.out.println("Fallo al leer fotograma. ¡Cámara desconectada!");
                break;
            }

            if (!frame.empty()) {
                try {
                    // frame_process may return null, and then the unprocessed frame is shown
                    // instead.
                    Mat processedFrame = touchCore.frame_process(frame);
                    if (processedFrame != null) {
                        // Converts the four-channel result to BGR in place, so toBufferedImage
                        // gets three bytes per pixel.
                        Imgproc.cvtColor(processedFrame, processedFrame, Imgproc.COLOR_BGRA2BGR);
                        frameImage = toBufferedImage(processedFrame);
                    } else {
                        frameImage = toBufferedImage(frame);
                    }
                    repaint();
                } catch (Exception e) {
                    System.err.println("Error durante el procesamiento del fotograma: " + e.getMessage());
                }
            }
        }

        System.out.println("El hilo de la cámara ha terminado.");
        // Clearing the flag lets a later done() start a new processing thread.
        this.processing = false;
        onCalibrationEvent("stop_camera", "");
        if (this.capture != null && this.capture.isOpened()) {
            this.capture.release();
            System.out.println("Recurso de cámara liberado (capture.release()).");
        }
        // With capture and touchCore null, onDeviceChanged treats the camera as absent and starts
        // a new search.
        this.capture = null;
        this.touchCore = null;
        
        if (uvcController != null) {
            // Released, not dropped: the next camera found initialises it again.
            uvcController.release();
        }

        // Runs on the event thread: it repaints the panel and recreates the notifier, so later
        // device events can trigger initCamera.
        SwingUtilities.invokeLater(() -> {
            this.revalidate();
            this.repaint();
            resetDeviceNotifier();
        });
    }
}
