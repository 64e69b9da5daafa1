package camera;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;

import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfByte;
import org.opencv.core.MatOfPoint2f;
import org.opencv.core.Point;
import org.opencv.core.Rect;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;
import org.opencv.videoio.VideoWriter;
import org.opencv.videoio.Videoio;

/**
 * STAND-IN for the USB IR camera (VID EB1A, PID 013C), a device that is not here. It renders the
 * 640x480 frames that the camera would see of a screen of the given size, and writes them as an
 * MJPEG .avi that OpenCV's VideoCapture reads, for the program to open with -Dcamera.file:
 * first the calibration window (white, with the markers qr1..qr4 where Main places them), then dark
 * frames (IR cut on), then a bright round IR spot at each given screen point, held, then gone.
 *
 * Usage: StandInCamera WIDTHxHEIGHT "X,Y X,Y ..." CALIBRATION_FRAMES DARK_FRAMES SPOT_FRAMES OUT.avi
 */
public class StandInCamera {

    private static final Size FRAME = new Size(640, 480);
    public static final int SPOT_RADIUS = 4;
    private static final Scalar WHITE = new Scalar(255, 255, 255);
    // Main places each 150 px marker image 70 px in from the screen's edges.
    private static final int QR_MARGIN = 70;
    private static final int QR_SIZE = 150;

    private final Size screen;
    private final Mat screenToCamera;

    public StandInCamera(Size screen) {
        this.screen = screen;
        // The screen seen in perspective: top-left, top-right, bottom-right, bottom-left in the frame.
        screenToCamera = Imgproc.getPerspectiveTransform(
                new MatOfPoint2f(new Point(0, 0), new Point(screen.width, 0),
                        new Point(screen.width, screen.height), new Point(0, screen.height)),
                new MatOfPoint2f(new Point(70, 55), new Point(585, 40), new Point(600, 440), new Point(50, 425)));
    }

    private Point cameraPoint(Point screenPoint) {
        MatOfPoint2f camera = new MatOfPoint2f();
        Core.perspectiveTransform(new MatOfPoint2f(screenPoint), camera, screenToCamera);
        return camera.toArray()[0];
    }

    /** The calibration window as the camera sees it with its IR cut off. */
    public Mat calibrationFrame() {
        Mat window = new Mat(screen, CvType.CV_8UC3, WHITE);
        int right = (int) screen.width - QR_SIZE - QR_MARGIN;
        int bottom = (int) screen.height - QR_SIZE - QR_MARGIN;
        int[][] places = {{QR_MARGIN, QR_MARGIN}, {right, QR_MARGIN}, {right, bottom}, {QR_MARGIN, bottom}};
        for (int id = 1; id <= 4; id++) {
            marker(id).copyTo(window.submat(new Rect(places[id - 1][0], places[id - 1][1], QR_SIZE, QR_SIZE)));
        }
        Mat frame = new Mat();
        Imgproc.warpPerspective(window, frame, screenToCamera, FRAME, Imgproc.INTER_LINEAR, Core.BORDER_CONSTANT, new Scalar(40, 40, 40));
        return frame;
    }

    /** The IR cut on: dark, with a bright round spot of the given radius at each screen point. */
    public Mat irFrame(int radius, Point... screenPoints) {
        Mat frame = Mat.zeros(FRAME, CvType.CV_8UC3);
        for (Point point : screenPoints) {
            Imgproc.circle(frame, cameraPoint(point), radius, WHITE, -1);
        }
        return frame;
    }

    private static Mat marker(int id) {
        try (InputStream in = StandInCamera.class.getResourceAsStream("/drawable/qr" + id + ".png")) {
            return Imgcodecs.imdecode(new MatOfByte(in.readAllBytes()), Imgcodecs.IMREAD_COLOR);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static void main(String[] args) {
        System.loadLibrary(Core.NATIVE_LIBRARY_NAME);
        String[] size = args[0].split("x");
        StandInCamera camera = new StandInCamera(new Size(Integer.parseInt(size[0]), Integer.parseInt(size[1])));
        int calibrationFrames = Integer.parseInt(args[2]);
        int darkFrames = Integer.parseInt(args[3]);
        int spotFrames = Integer.parseInt(args[4]);
        VideoWriter writer = new VideoWriter(args[5], Videoio.CAP_OPENCV_MJPEG, VideoWriter.fourcc('M', 'J', 'P', 'G'), 30, FRAME);
        Mat calibration = camera.calibrationFrame();
        for (int i = 0; i < calibrationFrames; i++) {
            writer.write(calibration);
        }
        Mat dark = camera.irFrame(SPOT_RADIUS);
        for (int i = 0; i < darkFrames; i++) {
            writer.write(dark);
        }
        for (String pair : args[1].trim().split("\\s+")) {
            String[] xy = pair.split(",");
            Mat spot = camera.irFrame(SPOT_RADIUS, new Point(Double.parseDouble(xy[0]), Double.parseDouble(xy[1])));
            for (int i = 0; i < spotFrames; i++) {
                writer.write(spot);
            }
            for (int i = 0; i < spotFrames; i++) {
                writer.write(dark);
            }
        }
        writer.release();
    }
}
