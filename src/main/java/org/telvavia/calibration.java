package org.telvavia;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.opencv.calib3d.Calib3d;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfDouble;
import org.opencv.core.MatOfPoint;
import org.opencv.core.MatOfPoint2f;
import org.opencv.core.MatOfPoint3f;
import org.opencv.core.Point;
import org.opencv.core.Point3;
import org.opencv.core.Rect;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;
import org.opencv.imgproc.Moments;
import org.opencv.objdetect.ArucoDetector;
import org.opencv.objdetect.DetectorParameters;
import org.opencv.objdetect.Dictionary;
import org.opencv.objdetect.Objdetect;

import static org.opencv.imgproc.Imgproc.COLOR_BGRA2GRAY;
import static org.opencv.imgproc.Imgproc.COLOR_GRAY2RGBA;
import static org.opencv.imgproc.Imgproc.COLOR_RGB2GRAY;
import static org.opencv.imgproc.Imgproc.COLOR_RGB2HSV_FULL;
import static org.opencv.imgproc.Imgproc.Canny;
import static org.opencv.imgproc.Imgproc.GaussianBlur;
import static org.opencv.imgproc.Imgproc.THRESH_BINARY;
import static org.opencv.imgproc.Imgproc.cvtColor;
import static org.opencv.imgproc.Imgproc.threshold;

public class calibration {
    int cameraType;
    public String direction = "";
    boolean stable = false;
    public boolean detectedCalibPoints=false;

    long stable_since = 0;

    Point last_calib1 = new Point();
    Point last_calib4 = new Point();

    /**
     * Slots 0 to 3 stand for marker ids 1 to 4. The elements are null until the first frame is
     * processed, so unboxing them earlier throws.
     */
    public Boolean[] QRs_detected = new Boolean[4];
    public Integer[] QRs_detected_size = new Integer[4];

    String feedBackText = "";
    String feedBack_Action = "";

    boolean ball_consistensy_found = false;
    long ball_found_timer;
    float last_ball_radius=0L;

    float calibrated_ball_Radius = 0;

    /**
     * HSV bounds on the COLOR_RGB2HSV_FULL scale, where every channel runs 0 to 255.
     */
    public Scalar lower_green = new Scalar(40,68,0);
    public Scalar upper_green = new Scalar(72,252,255);

    public ArrayList<Point> manual_calibration_points;
    int offset;
    MatOfPoint2f calibrationPoints;
    Mat warping_matrix=new Mat();

    Mat len_Calibration;
    Mat len_Distortion;
    Mat undistort_len_matrix;
    Rect optimized_len_Rect=new Rect();

    /**
     * Countdown length in seconds.
     */
    public int stable_time_out;
    boolean calibrated = false;
    boolean setCalibrationPoints=false;
    Size screenSize;
    double relative_width_offset,relative_heigh_offset;

    public boolean calibrationDebugging = false; // Flag para debugging del punto de fuga

    public void updateScreenSize(Size in){
        screenSize=in;
        // offset is an int, but screenSize.width is a double, so this is floating-point division.
        // For example, 40 / 800.0 = 0.05.
        relative_width_offset = offset/screenSize.width;
        relative_heigh_offset = offset/screenSize.height;
    }


    /**
     * Stays null until all four markers are seen. It is also set to null whenever the pose cannot
     * give a finite point.
     */
    Point vanishingPoint = null;
    Dictionary arucoDict ;
    DetectorParameters arucoParams ;

    /**
     * offset is the inset in screen pixels of each marker from the screen edges, and the inset
     * rectangle is used as the warp source.
     */
    public calibration(Size screenSize,int offset, int cameraType) {
        this.cameraType = cameraType;
        this.offset=offset;
         // DICT_4X4_50 covers ids 0 to 49. Only ids 1 to 4 are used as calibration markers.
         arucoDict = Objdetect.getPredefinedDictionary(Objdetect.DICT_4X4_50);
         arucoParams = new DetectorParameters();

         relative_width_offset =offset/screenSize.width;
         relative_heigh_offset =offset/screenSize.height;
         this.screenSize=screenSize;
    }

    private void loadLenCalibration(int screenWidth, int screenHeight){
          // Fixed intrinsics laid out as fx, 0, cx / 0, fy, cy / 0, 0, 1. Distortion follows
          // OpenCV's k1, k2, p1, p2, k3 order.
          len_Calibration = new Mat(3,3, CvType.CV_64FC1);
        len_Calibration.put(0,0,
                new double[]{ 1043.281027682792,0.0,404.47486481367173,
                        0.0,1042.0680357327478,208.69790641947014,
                        0.0,0.0,1.0});

        len_Distortion = new Mat(1,5, CvType.CV_64FC1);
        len_Distortion.put(0,0,
                new double[]{-0.36091447823918493,0.2862264529539726,0.010087362189740868,-0.0032899729095084234,-0.6853080531315975});


        undistort_len_matrix = new Mat(3, 3, CvType.CV_64FC1);
        // Alpha 1 keeps every source pixel in the new matrix, and optimized_len_Rect receives the
        // region that holds only valid pixels.
        undistort_len_matrix = Calib3d.getOptimalNewCameraMatrix(len_Calibration, len_Distortion, new Size(screenWidth, screenHeight), 1, new Size(screenWidth,screenHeight), optimized_len_Rect);

    }


    /**
     * Per-frame entry point. It draws onto input and returns the same Mat.
     */
    public Mat focus_asistant(Mat input) {
     return ArUcoCalibration_new(input);
    }

    /**
     * Obtiene el punto de fuga calculado a partir de los puntos de calibración
     * @return Point con las coordenadas del punto de fuga en píxeles, o null si no se ha calculado
     */
    public Point getVanishingPoint() {
        return vanishingPoint;
    }

    private Mat body_pose(Mat input){
        return input;
    }

    public Mat ballcalibration(Mat input) {
        // Captures the previous frame's radius before ball_processing overwrites the field.
        float last_ball_radius = calibrated_ball_Radius;
        Mat result = input;

        // Once DONE, detection is skipped and the frame is returned as it came, so DONE stays
        // until the next ball calibration clears it.
        if (!Objects.equals(feedBack_Action, "DONE")) {
            result = ball_processing(input);
        } else {
            return result;
        }
        // Zero means no contour passed the roundness and size filters this frame.
        if(calibrated_ball_Radius==0){
            return input;
        }
        if(last_ball_radius!=0){
            this.last_ball_radius=last_ball_radius;
        }


        // Radius change under 2.5 px counts as steady. The first steady frame starts the timer,
        // and more than 2000 ms of steady frames gives DONE. Any jump resets to NOT FOUND.
        if (Math.abs(this.last_ball_radius - calibrated_ball_Radius) < 2.5) {
            if (ball_consistensy_found) {
                long duration = System.currentTimeMillis() - ball_found_timer;
                if (duration > 2000) {
                    ball_consistensy_found = false;
                    feedBack_Action = "DONE";
                } else {
                    feedBack_Action = "COUNTING";
                    // The cast applies to the sum before integer division, so 0 to 999 ms shows
                    // "1", 1000 to 1999 ms shows "2", and 1500 ms shows "2".
                    feedBackText = (int) (duration + 1000) / 1000 + "";
                }
            } else {
                ball_consistensy_found = true;
                ball_found_timer = System.currentTimeMillis();
            }
        } else {
            ball_consistensy_found = false;
            feedBack_Action = "NOT FOUND";
            feedBackText = "";
        }

        return result;
    }



    private Mat ball_processing(Mat input){
        Mat hsv_torus_mat = new Mat();
        Mat mask = new Mat();
        Mat edges = new Mat(input.size(), CvType.CV_8UC1);

        cvtColor(input, edges, COLOR_RGB2GRAY);
        // The FULL variant scales hue to 0..255, so the hue bounds in lower_green and upper_green
        // (40..72) are in that scale, not OpenCV's usual 0..179.
        cvtColor(input, hsv_torus_mat, COLOR_RGB2HSV_FULL);
        Core.inRange(hsv_torus_mat, lower_green, upper_green, mask);

        // Blurring the binary mask smooths its border so Canny yields closed outlines rather than
        // jagged fragments.
        GaussianBlur(mask, edges, new Size(9, 9),0);
        Canny(edges, edges, 0, 200);

        List<MatOfPoint> contours = new ArrayList<MatOfPoint>();
        Imgproc.findContours(edges, contours, new Mat(), Imgproc.RETR_TREE, Imgproc.CHAIN_APPROX_SIMPLE);

        MatOfPoint2f approxCurve = new MatOfPoint2f();
        // Reset each frame. If several contours pass, the last one found sets the radius.
        calibrated_ball_Radius=0;
        for (int i = 0; i < contours.size(); i++) {
            MatOfPoint2f contour2f = new MatOfPoint2f(contours.get(i).toArray());
            double approxDistance = Imgproc.arcLength(contour2f, true);
            Imgproc.approxPolyDP(new MatOfPoint2f(contours.get(i).toArray()), approxCurve, approxDistance * 0.03, true);
            Point radio_center=new Point();
            float[] radius=new float[1];
            Imgproc.minEnclosingCircle(new MatOfPoint2f(contours.get(i).toArray()),radio_center,radius);
            double contour_area=Imgproc.contourArea(contours.get(i));
            double circle_area=Math.PI * (radius[0] * radius[0]);
            // Fraction of the enclosing circle not covered by the contour. A disc gives about 0,
            // and a square gives 1 - 2/pi, about 0.36, so squares are rejected at 0.3.
            double vs=(circle_area-contour_area)/circle_area;
            // Radii of 13 px or less are dropped as noise.
            if(vs>=0.3 || radius[0]<=13){
                continue;
            }
            calibrated_ball_Radius=radius[0];
                if(calibrated_ball_Radius>19 && calibrated_ball_Radius<22 ){
                    // The cast binds before the shift, so the side is twice the truncated radius.
                    // For example, 20.7 becomes 20, giving a filled 40 px square.
                    Imgproc.rectangle(input, new Rect((int) (radio_center.x - radius[0]), (int) (radio_center.y - radius[0]), (int) radius[0] << 1, (int) radius[0] << 1), new Scalar(0, 255, 0), Imgproc.FILLED);
                }else{
                    Imgproc.rectangle(input, new Rect((int) (radio_center.x - radius[0]), (int) (radio_center.y - radius[0]), (int) radius[0] << 1, (int) radius[0] << 1), new Scalar(0, 255, 0), Imgproc.FILLED);
                }
                Imgproc.putText(input, "R: "+radius[0] +" - "+feedBackText,radio_center, Imgproc.FONT_HERSHEY_PLAIN,1,new Scalar(255, 255, 0));
        }
        return input;
    }

    private Mat ArUcoCalibration(Mat input) {
        List<Mat> corners = new ArrayList<Mat>();
        List<Mat> rejected = new ArrayList<Mat>();
        Mat ids = new Mat();
        //detectar QR codes

        Mat torusproc = new Mat(input.size(), CvType.CV_8UC1);
        cvtColor(input, torusproc, COLOR_BGRA2GRAY);
        cvtColor(torusproc, input, COLOR_GRAY2RGBA);

        Mat threshold = new Mat();
        //lightmap
        threshold(torusproc, threshold, 230, 255, THRESH_BINARY);
        //canny
        Canny(threshold, threshold, 0, 200);

        if (manual_calibration_points != null) {
            //dibujar los manual_calibration_points
            for (int i = 0; i < manual_calibration_points.size(); i++) {
                Imgproc.circle(input, manual_calibration_points.get(i), 6, new Scalar(255, 255, 0, 255), Imgproc.FILLED);
            }
        }
        ArucoDetector aru = new ArucoDetector(arucoDict, arucoParams);
        aru.detectMarkers(torusproc, corners, ids, rejected);


        QRs_detected[0] = false;
        QRs_detected[1] = false;
        QRs_detected[2] = false;
        QRs_detected[3] = false;
        QRs_detected_size[0] = 0;
        QRs_detected_size[1] = 0;
        QRs_detected_size[2] = 0;
        QRs_detected_size[3] = 0;

        if (!corners.isEmpty()) {
            Point P1_copy = new Point();
            Point P2_copy = new Point();
            Point P3_copy = new Point();
            Point P4_copy = new Point();
            Point center = new Point(input.width()/2.0, input.height()/2.0);

            for (int sp_corners = 0; sp_corners < corners.size(); sp_corners++) {
                //0=x | 1=y

                Point P1 = new Point(corners.get(sp_corners).col(0).get(0, 0)[0], corners.get(sp_corners).col(0).get(0, 0)[1]);
                Point P2 = new Point(corners.get(sp_corners).col(1).get(0, 0)[0], corners.get(sp_corners).col(1).get(0, 0)[1]);
                Point P3 = new Point(corners.get(sp_corners).col(2).get(0, 0)[0], corners.get(sp_corners).col(2).get(0, 0)[1]);
                Point P4 = new Point(corners.get(sp_corners).col(3).get(0, 0)[0], corners.get(sp_corners).col(3).get(0, 0)[1]);
                direction = getDirection(new Point((int) ((P1.x + P3.x) / 2), (int) ((P1.y + P3.y) / 2)), P1);
                ArrayList<MatOfPoint> pontWarp = new ArrayList<>();
                pontWarp.add(new MatOfPoint(P1, P2, P3, P4));
                Imgproc.fillPoly(input, pontWarp, new Scalar(0, 255, 0, 255));
                switch ((int) ids.get(sp_corners, 0)[0]) {
                    case 1:
                        if (!QRs_detected[0] || (QRs_detected_size[0] < corners.get(sp_corners).width() * corners.get(sp_corners).height())) {
                            QRs_detected[0] = true;
                            QRs_detected_size[0] = (corners.get(sp_corners).width() * corners.get(sp_corners).height());
                            P1_copy = P1;
                        }
                        break;
                    case 2:
                        if (!QRs_detected[1] || (QRs_detected_size[1] < corners.get(sp_corners).width() * corners.get(sp_corners).height())) {
                            QRs_detected[1] = true;
                            QRs_detected_size[1] = (corners.get(sp_corners).width() * corners.get(sp_corners).height());
                            P2_copy = P2;
                        }
                        break;
                    case 3:
                        if (!QRs_detected[2] || (QRs_detected_size[2] < corners.get(sp_corners).width() * corners.get(sp_corners).height())) {
                            QRs_detected[2] = true;
                            QRs_detected_size[2] = (corners.get(sp_corners).width() * corners.get(sp_corners).height());
                            P3_copy = P3;
                        }
                        break;
                    case 4:
                        if (!QRs_detected[3] || (QRs_detected_size[3] < corners.get(sp_corners).width() * corners.get(sp_corners).height())) {
                            QRs_detected[3] = true;
                            QRs_detected_size[3] = (corners.get(sp_corners).width() * corners.get(sp_corners).height());
                            P4_copy = P4;
                        }
                        break;
                }
            }
            //si los 4 qrs estan siendo detectados
            if (QRs_detected[0] && QRs_detected[1] && QRs_detected[2] && QRs_detected[3]){

                detectedCalibPoints=true;
                //aqui es donde calculo la perspectiva

                Mat warping = calculate_warping_matrix_between(
                        new Point(offset, offset),
                        new Point(screenSize.width-offset, offset),
                        new Point(screenSize.width-offset, screenSize.height-offset),
                        new Point(offset, screenSize.height-offset),

                        P1_copy,
                        P2_copy,
                        P3_copy,
                        P4_copy

                );


                Point top_left = new Point(0,0);
                Point top_right = new Point(screenSize.width,0);
                Point buttom_right = new Point(screenSize.width,screenSize.height);
                Point buttom_left = new Point(0,screenSize.height);

                Point buttom_left_warped = spot_detector.warp_point(buttom_left,warping);


                Point buttom_right_warped = spot_detector.warp_point(buttom_right,warping);


                Point top_left_warped = spot_detector.warp_point(top_left,warping);

                Point top_right_warped = spot_detector.warp_point(top_right,warping);

                double markers_area = calcularAreaTrapecio(P1_copy,P2_copy,P3_copy,P4_copy);
                double markers_area_ratio = markers_area/ (input.height()*input.width());

                get_interseccion(top_left_warped,buttom_right_warped,buttom_left_warped,top_right_warped);

                Rect boundRect = get_min_enclosing_rect(top_left_warped,top_right_warped,buttom_right_warped,buttom_left_warped);

                Point bound_rect_center=new Point( boundRect.x+ boundRect.width/2, + boundRect.y+ boundRect.height/2);

                double angle_v = getAngleBetweenSegments(top_left_warped, buttom_left_warped, top_right_warped, buttom_right_warped); //angulo vertical
                double sin_h = -Math.sin(Math.toRadians(getAngleBetweenSegments(top_left_warped, top_right_warped, buttom_left_warped, buttom_right_warped))); //el angulo horizontal
                double sin_v = Math.sin(Math.toRadians(angle_v));


                //buttom left
                Point bl_pos = new Point(0,0);
                double ed_bottom_left = spot_tracker.get_distance(center,buttom_left_warped)*markers_area_ratio; //distamcia al cnetro de calibracion
                double ed_top_left = spot_tracker.get_distance(center,top_left_warped)*markers_area_ratio; //distamcia al cnetro de calibracion
                double ed_top_right = spot_tracker.get_distance(center,top_right_warped)*markers_area_ratio; //distamcia al cnetro de calibracion
                double ed_bottom_right = spot_tracker.get_distance(center,buttom_right_warped)*markers_area_ratio; //distamcia al cnetro de calibracion


                double total = ed_top_left+ed_top_right+ed_bottom_right+ed_bottom_left;
                //midiendo angulo en funcion de el centro de la matriz
                double angle_buttom_left = (getAngleWithXAxis(bound_rect_center,buttom_left_warped)); //angulo con respecto al eje x
                double angle_top_left = (getAngleWithXAxis(bound_rect_center,top_left_warped)); //angulo con respecto al eje x
                double angle_top_right = (getAngleWithXAxis(bound_rect_center,top_right_warped)); //angulo con respecto al eje x

                double angle_buttom_right =(getAngleWithXAxis(bound_rect_center,buttom_right_warped)); //angulo con respecto al eje x

                //este va de esquina a centro
                bl_pos.x=(Math.cos(Math.toRadians(angle_buttom_left))*(ed_bottom_left)/total); // el offset en relacion a la cantidad de offset
                bl_pos.y=(Math.sin(Math.toRadians(angle_buttom_left))*(ed_bottom_left)/total); // el offset en relacion a la cantidad de offset

                //top left
                Point tl_pos = new Point(0, 0);

                tl_pos.x=(Math.cos(Math.toRadians(angle_top_left))*(ed_top_left)/total); // el offset en relacion a la cantidad de offset
                tl_pos.y=(Math.sin(Math.toRadians(angle_top_left))*(ed_top_left)/total); // el offset en relacion a la cantidad de offset


                //top right
                Point tr_pos = new Point(0, 0);
                tr_pos.x=(Math.cos(Math.toRadians(angle_top_right))*(ed_top_right)/total); // el offset en relacion a la cantidad de offset
                tr_pos.y=(Math.sin(Math.toRadians(angle_top_right))*(ed_top_right)/total); // el offset en relacion a la cantidad de offset

                //buttom right
                Point br_pos = new Point(0, 0);
                br_pos.x=(Math.cos(Math.toRadians(angle_buttom_right))*(ed_bottom_right)/total); // el offset en relacion a la cantidad de offset
                br_pos.y=(Math.sin(Math.toRadians(angle_buttom_right))*(ed_bottom_right)/total); // el offset en relacion a la cantidad de offset

                // mezcla la inclinacion de la pantalla con el offset de cada esquina
                tl_pos.x = 20 * (sin_h * 0.8 + tl_pos.x * 0.2);
                tl_pos.y = 20 * (sin_v * 0.8 + tl_pos.y * 0.2);
                tr_pos.x = 20 * (sin_h * 0.8 + tr_pos.x * 0.2);
                tr_pos.y = 20 * (sin_v * 0.8 + tr_pos.y * 0.2);
                br_pos.x = 20 * (sin_h * 0.8 + br_pos.x * 0.2);
                br_pos.y = 20 * (sin_v * 0.8 + br_pos.y * 0.2);
                bl_pos.x = 20 * (sin_h * 0.8 + bl_pos.x * 0.2);
                bl_pos.y = 20 * (sin_v * 0.8 + bl_pos.y * 0.2);

                Imgproc.line(input, top_left_warped, top_right_warped, new Scalar(0, 255, 0, 255), 2);
                Imgproc.line(input, top_right_warped, buttom_right_warped, new Scalar(0, 255, 0, 255), 2);
                Imgproc.line(input, buttom_right_warped, buttom_left_warped, new Scalar(0, 255, 0, 255), 2);
                Imgproc.line(input, buttom_left_warped, top_left_warped, new Scalar(0, 255, 0, 255), 2);

                top_left_warped.x += tl_pos.x;
                top_left_warped.y += tl_pos.y;

                top_right_warped.x += tr_pos.x;
                top_right_warped.y += tr_pos.y;

                buttom_right_warped.x += br_pos.x;
                buttom_right_warped.y += br_pos.y;

                buttom_left_warped.x += bl_pos.x;
                buttom_left_warped.y += bl_pos.y;

                boolean marker4_steady = (spot_tracker.get_distance(P4_copy,last_calib4 )<3.5);
                boolean marker1_steady = spot_tracker.get_distance(P1_copy,last_calib1)<3.5;
                if (!marker4_steady || !marker1_steady) {
                    stable_since = 0L;
                    stable = false;
                } else if (stable) {
                    int t = (int) (stable_time_out - (System.currentTimeMillis() - stable_since) / 1000);
                    if (t < stable_time_out && t >= 0) {
                        Imgproc.putText(input, Integer.toString(t), new Point(input.width() / 2 - 40, input.height() / 2 + 40), Imgproc.FONT_HERSHEY_DUPLEX, 4, new Scalar(255, 255, 0, 255), 12);
                    }
                } else {
                    stable_since = System.currentTimeMillis();
                    stable = true;
                }

                last_calib1 = P1_copy;
                last_calib4 = P4_copy;

                if (setCalibrationPoints) {
                    stable = false;
                    stable_since = 0;
                    setCalibrationPoints = false;
                    ArrayList<Point> pointsWarp = new ArrayList<>();
                    pointsWarp.add(top_left_warped);
                    pointsWarp.add(top_right_warped);
                    pointsWarp.add(buttom_right_warped);
                    pointsWarp.add(buttom_left_warped);
                    loadCalibration(pointsWarp, screenSize, direction);
                }
            }
        }
        return input;
    }
    private Mat ArUcoCalibration_new(Mat input){
        List<Mat> corners = new ArrayList<Mat>();
        List<Mat> rejected = new ArrayList<Mat>();
        Mat ids = new Mat();

        // Cargar calibración si no está cargada
        if (len_Calibration == null) {
            // Intrinsics are loaded lazily on the first frame, using that frame's size.
            loadLenCalibration(input.width(), input.height());
        }

        Mat torusproc = new Mat(input.size(), CvType.CV_8UC1);
        // The frame is reduced to gray and written back into input as RGBA, so the coloured
        // overlays drawn later stand out. The caller's Mat is modified in place.
        cvtColor(input, torusproc, COLOR_BGRA2GRAY);
        cvtColor(torusproc, input, COLOR_GRAY2RGBA);

        Mat threshold = new Mat();
        threshold(torusproc, threshold, 230, 255, THRESH_BINARY);
        Canny(threshold, threshold, 0, 200);

        if (manual_calibration_points != null) {
            for (int i = 0; i < manual_calibration_points.size(); i++) {
                Imgproc.circle(input, manual_calibration_points.get(i), 6, new Scalar(255, 255, 0, 255), Imgproc.FILLED);
            }
        }

        ArucoDetector aru = new ArucoDetector(arucoDict, arucoParams);
        aru.detectMarkers(torusproc, corners, ids, rejected);

        // Reset every frame, so the flags describe only the current frame.
        QRs_detected[0] = false;
        QRs_detected[1] = false;
        QRs_detected[2] = false;
        QRs_detected[3] = false;
        QRs_detected_size[0] = 0;
        QRs_detected_size[1] = 0;
        QRs_detected_size[2] = 0;
        QRs_detected_size[3] = 0;

        if (!corners.isEmpty()) {
            Point P1_copy = new Point();
            Point P2_copy = new Point();
            Point P3_copy = new Point();
            Point P4_copy = new Point();

            for (int sp_corners = 0; sp_corners < corners.size(); sp_corners++) {
                Point P1 = new Point(corners.get(sp_corners).col(0).get(0, 0)[0], corners.get(sp_corners).col(0).get(0, 0)[1]);
                Point P2 = new Point(corners.get(sp_corners).col(1).get(0, 0)[0], corners.get(sp_corners).col(1).get(0, 0)[1]);
                Point P3 = new Point(corners.get(sp_corners).col(2).get(0, 0)[0], corners.get(sp_corners).col(2).get(0, 0)[1]);
                Point P4 = new Point(corners.get(sp_corners).col(3).get(0, 0)[0], corners.get(sp_corners).col(3).get(0, 0)[1]);

                // Overwritten for every marker seen, so the value kept comes from the last entry
                // in the detector's list for this frame.
                direction = getDirection(new Point((int) ((P1.x + P3.x) / 2), (int) ((P1.y + P3.y) / 2)), P1);

                ArrayList<MatOfPoint> pontWarp = new ArrayList<>();
                pontWarp.add(new MatOfPoint(P1, P2, P3, P4));
                Imgproc.fillPoly(input, pontWarp, new Scalar(0, 255, 0, 255));

                switch ((int) ids.get(sp_corners, 0)[0]) {
                    case 1:
                        // Each marker supplies one corner, its own index matching its id: id 1
                        // gives corner 0, id 2 corner 1, id 3 corner 2, id 4 corner 3. Together
                        // these form the camera-side quad matched to the inset screen rectangle
                        // below. Ids other than 1 to 4 are ignored.
                        if (!QRs_detected[0] || (QRs_detected_size[0] < corners.get(sp_corners).width() * corners.get(sp_corners).height())) {
                            QRs_detected[0] = true;
                            QRs_detected_size[0] = (corners.get(sp_corners).width() * corners.get(sp_corners).height());
                            P1_copy = P1;
                        }
                        break;
                    case 2:
                        if (!QRs_detected[1] || (QRs_detected_size[1] < corners.get(sp_corners).width() * corners.get(sp_corners).height())) {
                            QRs_detected[1] = true;
                            QRs_detected_size[1] = (corners.get(sp_corners).width() * corners.get(sp_corners).height());
                            P2_copy = P2;
                        }
                        break;
                    case 3:
                        if (!QRs_detected[2] || (QRs_detected_size[2] < corners.get(sp_corners).width() * corners.get(sp_corners).height())) {
                            QRs_detected[2] = true;
                            QRs_detected_size[2] = (corners.get(sp_corners).width() * corners.get(sp_corners).height());
                            P3_copy = P3;
                        }
                        break;
                    case 4:
                        if (!QRs_detected[3] || (QRs_detected_size[3] < corners.get(sp_corners).width() * corners.get(sp_corners).height())) {
                            QRs_detected[3] = true;
                            QRs_detected_size[3] = (corners.get(sp_corners).width() * corners.get(sp_corners).height());
                            P4_copy = P4;
                        }
                        break;
                }
            }

            if (QRs_detected[0] && QRs_detected[1] && QRs_detected[2] && QRs_detected[3]) {
                detectedCalibPoints = true;

                // POSICIÓN EN PANTALLA donde están los ArUcos (no en la cámara)
                Mat warping = calculate_warping_matrix_between(
                        new Point(offset, offset),
                        new Point(screenSize.width - offset, offset),
                        new Point(screenSize.width - offset, screenSize.height - offset),
                        new Point(offset, screenSize.height - offset),
                        P1_copy, P2_copy, P3_copy, P4_copy
                );

                Point top_left = new Point(0, 0);
                Point top_right = new Point(screenSize.width, 0);
                Point buttom_right = new Point(screenSize.width, screenSize.height);
                Point buttom_left = new Point(0, screenSize.height);

                // Pushing the full screen corners through the same matrix extrapolates where the
                // screen's outer edges fall in the camera image, beyond the markers themselves.
                Point top_left_warped = spot_detector.warp_point(top_left, warping);
                Point top_right_warped = spot_detector.warp_point(top_right, warping);
                Point buttom_right_warped = spot_detector.warp_point(buttom_right, warping);
                Point buttom_left_warped = spot_detector.warp_point(buttom_left, warping);

                // Crear array de puntos en orden esperado para el cálculo
                Point[] orderedPoints = new Point[4];
                Point centroid = new Point(
                    (top_left_warped.x + top_right_warped.x + buttom_right_warped.x + buttom_left_warped.x) / 4.0,
                    (top_left_warped.y + top_right_warped.y + buttom_right_warped.y + buttom_left_warped.y) / 4.0
                );
                
                // Identificar cada punto y clasificarlo
                Point tl = null, tr = null, br = null, bl = null;
                Point[] allPoints = {top_left_warped, top_right_warped, buttom_right_warped, buttom_left_warped};
                
                for (Point pt : allPoints) {
                    // Comparisons are strict. A point lying exactly on a centroid axis, or two
                    // points in one quadrant, leaves a slot null and selects the fallback order.
                    // In this loop a later point in the same quadrant replaces an earlier one.
                    if (pt.x < centroid.x && pt.y < centroid.y) {
                        tl = pt; // top-left
                    } else if (pt.x > centroid.x && pt.y < centroid.y) {
                        tr = pt; // top-right
                    } else if (pt.x > centroid.x && pt.y > centroid.y) {
                        br = pt; // buttom-right
                    } else if (pt.x < centroid.x && pt.y > centroid.y) {
                        bl = pt; // buttom-left
                    }
                }
                
                // Actualizar puntos con los ordenados
                if (tl != null && tr != null && br != null && bl != null) {
                    orderedPoints[0] = tl;
                    orderedPoints[1] = tr;
                    orderedPoints[2] = br;
                    orderedPoints[3] = bl;
                    
                    // Both branches hand over four points, so the array length check in
                    // calculateVanishingPoint always passes from here.
                    calculateVanishingPoint(orderedPoints, screenSize);
                } else {
                    // Fallback si no se pueden ordenar correctamente usando orden original
                    orderedPoints[0] = top_left_warped;
                    orderedPoints[1] = top_right_warped;
                    orderedPoints[2] = buttom_right_warped;
                    orderedPoints[3] = buttom_left_warped;
                    calculateVanishingPoint(orderedPoints, screenSize);
                }

                // Dibujar el polígono del área de calibración (para visualización)
                Imgproc.line(input, top_left_warped, top_right_warped, new Scalar(0, 255, 0, 255), 2);
                Imgproc.line(input, top_right_warped, buttom_right_warped, new Scalar(0, 255, 0, 255), 2);
                Imgproc.line(input, buttom_right_warped, buttom_left_warped, new Scalar(0, 255, 0, 255), 2);
                Imgproc.line(input, buttom_left_warped, top_left_warped, new Scalar(0, 255, 0, 255), 2);

                // Dibujar punto de fuga y líneas de perspectiva para debugging
                if (calibrationDebugging) {
                    drawVanishingPointDebug(input, top_left_warped, top_right_warped, buttom_right_warped, buttom_left_warped);
                }

                // Stability uses only the corners from markers 1 and 4. Both must move under 3.5
                // px since the previous frame with all four markers, or the countdown restarts.
                boolean marker4_steady = (spot_tracker.get_distance(P4_copy, last_calib4) < 3.5);
                boolean marker1_steady = spot_tracker.get_distance(P1_copy, last_calib1) < 3.5;

                if (!marker4_steady || !marker1_steady) {
                    stable_since = 0L;
                    stable = false;
                } else if (stable) {
                    // Remaining whole seconds, with elapsed ms integer-divided by 1000. For
                    // example, timeout 5 and 2400 ms elapsed give 5 - 2 = 3. The first second is
                    // never drawn because t equals stable_time_out there. Reaching zero triggers
                    // nothing here.
                    int t = (int) (stable_time_out - (System.currentTimeMillis() - stable_since) / 1000);
                    if (t < stable_time_out && t >= 0) {
                        Imgproc.putText(input, Integer.toString(t), new Point(input.width() / 2.0 - 40, input.height() / 2.0 + 40), Imgproc.FONT_HERSHEY_DUPLEX, 4, new Scalar(255, 255, 0, 255), 12);
                    }
                } else {
                    stable_since = System.currentTimeMillis();
                    stable = true;
                }

                // Stored after the comparison above so the next frame compares against this one.
                // Swapping the order would always compare a point with itself.
                last_calib1 = P1_copy;
                last_calib4 = P4_copy;

                // One-shot request. It is cleared before the calibration is applied, and it stays
                // pending until a frame shows all four markers.
                if (setCalibrationPoints) {
                    stable = false;
                    stable_since = 0;
                    setCalibrationPoints = false;
                    
                    // Crear MatOfPoint2f con los puntos mapeados
                    MatOfPoint2f mappedPoints = new MatOfPoint2f(
                        top_left_warped, top_right_warped, buttom_right_warped, buttom_left_warped
                    );
                    
                    // Debug: verificar puntos antes de ordenar
                    System.out.println("Adjusted points before ordering: [0]=" + top_left_warped + 
                        " [1]=" + top_right_warped + 
                        " [2]=" + buttom_right_warped + 
                        " [3]=" + buttom_left_warped);
                    
                    // Ordenar los puntos segun su posicion respecto al centroide
                    Point[] ordered = ordenar_puntos(mappedPoints);
                    if (ordered != null) {
                        System.out.println("Adjusted points after ordering: [0]=" + ordered[0] + 
                            " [1]=" + ordered[1] + 
                            " [2]=" + ordered[2] + 
                            " [3]=" + ordered[3]);
                        
                        ArrayList<Point> pointsWarp = new ArrayList<>();
                        pointsWarp.add(ordered[0]);
                        pointsWarp.add(ordered[1]);
                        pointsWarp.add(ordered[2]);
                        pointsWarp.add(ordered[3]);
                        loadCalibration(pointsWarp, screenSize, direction);
                    } else {
                        // Fallback: usar directamente los puntos mapeados
                        System.err.println("Cannot order adjusted points, using original order");
                        ArrayList<Point> pointsWarp = new ArrayList<>();
                        pointsWarp.add(top_left_warped);
                        pointsWarp.add(top_right_warped);
                        pointsWarp.add(buttom_right_warped);
                        pointsWarp.add(buttom_left_warped);
                        loadCalibration(pointsWarp, screenSize, direction);
                    }
                }
            }
        }
        return input;
    }
    /**
     * Calcula el punto de fuga usando los 4 puntos mapeados
     * (ordenados: top-left, top-right, bottom-right, bottom-left) y lo guarda en vanishingPoint,
     * o null si hay error
     * @param orderedPoints Array de 4 puntos ordenados correspondientes a las esquinas del cuadrado
     * @param screenSize Tamaño de la pantalla
     */
    private void calculateVanishingPoint(Point[] orderedPoints, Size screenSize) {
        if (len_Calibration == null || orderedPoints == null || orderedPoints.length != 4) {
            System.err.println("Cannot calculate vanishing point: missing calibration or points");
            vanishingPoint = null;
            return;
        }

        try {
            // Puntos 3D del cuadrado en z=0, con el tamaño de la pantalla
            double fieldWidth = screenSize.width;
            double fieldHeight = screenSize.height;
            
            // Object points are in screen pixels on z=0, so tvec comes out in the same units.
            // Their order must match orderedPoints one-to-one, or solvePnP fits a mirrored or
            // rotated pose.
            MatOfPoint3f objectPoints = new MatOfPoint3f(
                new Point3(0, 0, 0),                    // top-left
                new Point3(fieldWidth, 0, 0),          // top-right
                new Point3(fieldWidth, fieldHeight, 0), // bottom-right
                new Point3(0, fieldHeight, 0)           // bottom-left
            );
            
            // Puntos 2D correspondientes en la imagen
            MatOfPoint2f imagePoints = new MatOfPoint2f(orderedPoints);

            MatOfDouble distCoeffs = new MatOfDouble();
            len_Distortion.copyTo(distCoeffs);
            
            // Released only after a successful pass. Any exception ends with vanishingPoint set to
            // null.
            Mat rvec = new MatOfDouble(); // Vector de rotación
            Mat tvec = new MatOfDouble(); // Vector de traslación
            
            Calib3d.solvePnP(
                objectPoints,           // Puntos 3D del objeto (modelo)
                imagePoints,            // Puntos 2D correspondientes en la imagen
                len_Calibration,        // Matriz de calibración de la cámara
                distCoeffs,             // Coeficientes de distorsión
                rvec,                   // Vector de rotación (output)
                tvec                    // Vector de traslación (output)
            );
            
            Mat rotationMatrix = new Mat();
            Calib3d.Rodrigues(rvec, rotationMatrix);
            
            // Tercera columna de R: eje Z del objeto en el sistema de la cámara
            double[] col0 = rotationMatrix.get(0, 2);
            double[] col1 = rotationMatrix.get(1, 2);
            double[] col2 = rotationMatrix.get(2, 2);
            
            double Vx = col0[0];
            double Vy = col1[0];
            double Vz = col2[0];
            
            // When Vz is near zero the normal is parallel to the image plane, so its vanishing
            // point lies at infinity and null is stored instead.
            if (Math.abs(Vz) > 1e-6) {
                // Parámetros intrínsecos de la cámara
                double fx = len_Calibration.get(0, 0)[0]; // Distancia focal en x
                double fy = len_Calibration.get(1, 1)[0]; // Distancia focal en y
                double cx = len_Calibration.get(0, 2)[0]; // Punto principal x
                double cy = len_Calibration.get(1, 2)[0]; // Punto principal y
                
                // Proyección en perspectiva: vf = (Vx/Vz * fx + cx, Vy/Vz * fy + cy)
                double vf_x = fx * (Vx / Vz) + cx;
                double vf_y = fy * (Vy / Vz) + cy;
                
                vanishingPoint = new Point(vf_x, vf_y);
                
                System.out.println("Vanishing point calculated: (" + vf_x + ", " + vf_y + ")");
            } else {
                System.err.println("Cannot calculate vanishing point: nz too small");
                vanishingPoint = null;
            }
            
            // Limpiar recursos
            rvec.release();
            tvec.release();
            rotationMatrix.release();
            objectPoints.release();
            imagePoints.release();
            
        } catch (Exception e) {
            System.err.println("Error calculating vanishing point: " + e.getMessage());
            e.printStackTrace();
            vanishingPoint = null;
        }
    }

    /**
     * Dibuja el punto de fuga y las líneas de perspectiva para debugging
     * @param input Mat donde dibujar
     * @param top_left_warped Punto top-left mapeado
     * @param top_right_warped Punto top-right mapeado
     * @param buttom_right_warped Punto buttom-right mapeado
     * @param buttom_left_warped Punto buttom-left mapeado
     */
    private void drawVanishingPointDebug(Mat input, Point top_left_warped, Point top_right_warped, 
                                         Point buttom_right_warped, Point buttom_left_warped) {
        if (vanishingPoint == null) {
            // Mostrar mensaje si no hay punto de fuga
            Imgproc.putText(input, "VP: NULL", new Point(10, 30), Imgproc.FONT_HERSHEY_PLAIN, 1, new Scalar(255, 0, 0, 255), 2);
            return;
        }
        
        // Verificar que el punto de fuga esté dentro de la imagen (con margen)
        if (vanishingPoint.x < -input.width() * 2 || vanishingPoint.x > input.width() * 3 ||
            vanishingPoint.y < -input.height() * 2 || vanishingPoint.y > input.height() * 3) {
            // El punto está muy lejos, mostrar en posición alternativa
            Imgproc.putText(input, String.format("VP: (%.1f, %.1f) [OUT]", vanishingPoint.x, vanishingPoint.y), 
                          new Point(10, 30), Imgproc.FONT_HERSHEY_PLAIN, 1, new Scalar(255, 255, 0, 255), 2);
            return;
        }
        
        // Dibujar el punto de fuga
        Imgproc.circle(input, vanishingPoint, 15, new Scalar(255, 0, 255, 255), 3);
        Imgproc.circle(input, vanishingPoint, 5, new Scalar(255, 0, 255, 255), Imgproc.FILLED);
        
        // Dibujar líneas desde los vértices del cuadrado hacia el punto de fuga
        Imgproc.line(input, top_left_warped, vanishingPoint, new Scalar(255, 255, 0, 255), 2);
        Imgproc.line(input, top_right_warped, vanishingPoint, new Scalar(255, 255, 0, 255), 2);
        Imgproc.line(input, buttom_right_warped, vanishingPoint, new Scalar(255, 255, 0, 255), 2);
        Imgproc.line(input, buttom_left_warped, vanishingPoint, new Scalar(255, 255, 0, 255), 2);
        
        // Dibujar los vértices del cuadrado
        Imgproc.circle(input, top_left_warped, 8, new Scalar(0, 255, 255, 255), 2);
        Imgproc.circle(input, top_right_warped, 8, new Scalar(0, 255, 255, 255), 2);
        Imgproc.circle(input, buttom_right_warped, 8, new Scalar(0, 255, 255, 255), 2);
        Imgproc.circle(input, buttom_left_warped, 8, new Scalar(0, 255, 255, 255), 2);
        
        // Mostrar coordenadas del punto de fuga con mejor formato
        String vpText = String.format("VP: (%.1f, %.1f)", vanishingPoint.x, vanishingPoint.y);
        
        // Posicionar el texto de manera que no se salga de la imagen
        Point textPos = new Point(vanishingPoint.x + 20, vanishingPoint.y - 20);
        // Moves the label below the point when it would start above the image, and to the left
        // edge when it would start left of it.
        if (textPos.x < 0) textPos.x = 10;
        if (textPos.y < 0) textPos.y = vanishingPoint.y + 30;
        
        Imgproc.putText(input, vpText, textPos, Imgproc.FONT_HERSHEY_PLAIN, 1.2, new Scalar(255, 255, 255, 255), 2);
        
        // Dibujar también el centroide del cuadrado para referencia
        Point centroid = new Point(
            (top_left_warped.x + top_right_warped.x + buttom_right_warped.x + buttom_left_warped.x) / 4.0,
            (top_left_warped.y + top_right_warped.y + buttom_right_warped.y + buttom_left_warped.y) / 4.0
        );
        Imgproc.circle(input, centroid, 6, new Scalar(0, 255, 0, 255), 2);
        
        // Dibujar línea desde el centroide al punto de fuga (dirección principal)
        Imgproc.line(input, centroid, vanishingPoint, new Scalar(0, 255, 0, 255), 1);
        
        // Mostrar información adicional en la esquina
        Imgproc.putText(input, "Parallax Debug ON", new Point(10, 50), Imgproc.FONT_HERSHEY_PLAIN, 0.8, new Scalar(0, 255, 0, 255), 2);
    }

    /**
     * Calcula el ángulo en grados del vector (pos2 - pos1) respecto al eje X positivo.
     *
     * @param pos1 El punto inicial del vector.
     * @param pos2 El punto final del vector.
     * @return El ángulo en grados, desde el eje X positivo hasta el vector.
     */
    public static double getAngleWithXAxis(Point pos1, Point pos2) {
        // Calcular las componentes del vector
        double dx = pos2.x - pos1.x;
        double dy = pos2.y - pos1.y;

        // Calcular el ángulo en radianes usando atan2
        double angle = Math.atan2(dy, dx);

        // Convertir de radianes a grados, rango [-180, 180]
        return Math.toDegrees(angle);
    }




    /**
     * Calcula el ángulo en grados entre dos vectores definidos por cuatro puntos.
     *
     * @param pos1 Primer punto del primer vector.
     * @param pos2 Segundo punto del primer vector.
     * @param pos3 Primer punto del segundo vector.
     * @param pos4 Segundo punto del segundo vector.
     * @return El ángulo entre los dos vectores en grados.
     */
    public static double getAngleBetweenSegments(Point pos1, Point pos2, Point pos3, Point pos4) {
        // Calcular los vectores a partir de los puntos
        double vector1X = pos2.x - pos1.x, vector1Y = pos2.y - pos1.y;
        double vector2X = pos4.x - pos3.x, vector2Y = pos4.y - pos3.y;

        // Calcular el producto punto y las magnitudes de los vectores
        double dotProduct = vector1X * vector2X + vector1Y * vector2Y;
        double magnitude1 = Math.sqrt(vector1X * vector1X + vector1Y * vector1Y);
        double magnitude2 = Math.sqrt(vector2X * vector2X + vector2Y * vector2Y);

        // Calcular el coseno del ángulo
        double cosTheta = dotProduct / (magnitude1 * magnitude2);

        // Calcular el ángulo en radianes
        double angleInRadians = Math.acos(cosTheta);

        // Convertir a grados
        double angleInDegrees = Math.toDegrees(angleInRadians);

        // El producto cruzado en 2D determina la orientación (signo del ángulo)
        double crossProduct = vector1X * vector2Y - vector1Y * vector2X;

        // Negative cross product means the second vector lies clockwise from the first in y-up
        // coordinates, which is counterclockwise on screen.
        if (crossProduct < 0) {
            angleInDegrees = -angleInDegrees;
        }

        return angleInDegrees;
    }

    private static Rect get_min_enclosing_rect(Point point1,
                                               Point point2,
                                               Point point3,
                                               Point point4
    ){
        // Encontrar los valores mínimos y máximos de las coordenadas x y y
        double minX = Math.min(point1.x, Math.min(point2.x, Math.min(point3.x, point4.x)));
        double minY = Math.min(point1.y, Math.min(point2.y, Math.min(point3.y, point4.y)));
        double maxX = Math.max(point1.x, Math.max(point2.x, Math.max(point3.x, point4.x)));
        double maxY = Math.max(point1.y, Math.max(point2.y, Math.max(point3.y, point4.y)));

        // Calcular las coordenadas del rectángulo
        int x = (int) minX;
        int y = (int) minY;
        int width = (int) (maxX - minX);
        int height = (int) (maxY - minY);

        // Crear y devolver el rectángulo
        return new Rect(x, y, width, height);
    }

    private static double getAngleAtB(Point A, Point B, Point C) {
        // Vectores AB y BC
        double abX = B.x - A.x;
        double abY = B.y - A.y;
        double bcX = C.x - B.x;
        double bcY = C.y - B.y;

        // Producto punto y magnitudes
        double dotProduct = abX * bcX + abY * bcY;
        double magAB = Math.sqrt(abX * abX + abY * abY);
        double magBC = Math.sqrt(bcX * bcX + bcY * bcY);

        // Coseno y ángulo en radianes
        double cosTheta = dotProduct / (magAB * magBC);
        double thetaRadians = Math.acos(cosTheta);

        // Convertir a grados
        return Math.toDegrees(thetaRadians);
    }

    /**
     * Shoelace formula: the points must go around the boundary in order. For example, the unit
     * square (0,0), (1,0), (1,1), (0,1) gives 1.
     */
    public static double calcularAreaTrapecio(Point punto1, Point punto2, Point punto3, Point punto4) {
        // Fórmula de Shoelace para el área del polígono
        return 0.5 * Math.abs(
                punto1.x * punto2.y + punto2.x * punto3.y + punto3.x * punto4.y + punto4.x * punto1.y -
                        (punto1.y * punto2.x + punto2.y * punto3.x + punto3.y * punto4.x + punto4.y * punto1.x)
        );
    }


    public static Point get_interseccion(Point p1, Point p2, Point p3, Point p4) {
        // Calcula las pendientes de las dos rectas
        double m1 = (p2.y - p1.y) / (p2.x - p1.x); // Pendiente de la recta 1
        double b1 = p1.y - (m1 * p1.x); // Intersección en el eje Y de la recta 1

        double m2 = (p4.y - p3.y) / (p4.x - p3.x); // Pendiente de la recta 2
        double b2 = p3.y - (m2 * p3.x); // Intersección en el eje Y de la recta 2

        // Calcula el punto de corte utilizando la fórmula
        return interseccion(m1, b1, m2, b2);
    }

    public static Point interseccion(double m1, double b1, double m2, double b2) {
        // Verifica si las rectas son paralelas
        if (m1 == m2) {
            return null; // No tienen punto de corte
        }
        // Calcula la intersección
        double x = (b2 - b1) / (m1 - m2);
        double y = m1 * x + b1;

        return new Point(x, y); // Retorna el punto de corte
    }

    private MatOfPoint2f get_major_contour(List<MatOfPoint> contours, Size input) {
        boolean founded = false;
        MatOfPoint2f biggestSquare = new MatOfPoint2f(); // Contorno más grande
        MatOfPoint2f approxCurve = new MatOfPoint2f();
        // Variables para rastrear el cuadrilátero más grande
        double max_area_ratio = 0;
        double input_area = (input.height * input.width);
        for (int i = 0; i < contours.size(); i++) {
            // Ajustar el contorno a un polígono con menos vértices
            double epsilon = 0.08 * Imgproc.arcLength(new MatOfPoint2f(contours.get(i).toArray()), true);
            Imgproc.approxPolyDP(new MatOfPoint2f(contours.get(i).toArray()), approxCurve, epsilon, true);
            double area_ratio = Imgproc.contourArea(approxCurve);
            // Verificar si el polígono aproximado tiene 4 lados (cuadrilátero)
            if (approxCurve.total() == 4 && (area_ratio / input_area) * 100 > 5 && max_area_ratio < area_ratio) {
                max_area_ratio = area_ratio;
                founded = true;
                approxCurve.copyTo(biggestSquare);
            }
        }
        if (founded) {
            return biggestSquare;
        } else {
            return null;
        }
    }



    /**
     * Only requests a calibration. It is applied during the next frame that shows all four
     * markers.
     */
    public void autocalibrate() {
        setCalibrationPoints=true;
    }


    /**
     * Needs at least four points and uses the first four. The result is truncated to whole pixels.
     */
    public static Point calcularCentroide(ArrayList<Point> mapped_points) {
        double sumX = mapped_points.get(0).x +  mapped_points.get(1).x + mapped_points.get(2).x + mapped_points.get(3).x;
        double sumY = mapped_points.get(0).y +  mapped_points.get(1).y +  mapped_points.get(2).y +  mapped_points.get(3).y;

         double centroidX = sumX / 4;
        double centroidY = sumY / 4;

        return new Point((int)centroidX, (int)centroidY);
    }

    /**
     * dx and dy run from the first corner to the marker centre. Zero in either axis falls through
     * to "RigtLeft". These exact strings select the cases in calculate_warping_matrix.
     */
    public static String getDirection(Point center, Point firstPoint) {
        double dx = center.x - firstPoint.x;
        double dy = center.y - firstPoint.y;

        if (dx < 0 && dy < 0) {
            return "UpDown";
        } else if (dx > 0 && dy < 0) {
            return "LeftRight";
        } else if (dx > 0 && dy > 0) {
            return "ButtomUp";
        } else {
            return "RigtLeft";
        }
    }
    private Mat calculate_warping_matrix_between(Point pointUpL,
                                                 Point puntupR,
                                                 Point puntBR,
                                                 Point puntBL,
                                                 Point pointUpL2,
                                                 Point puntupR2,
                                                 Point puntBR2,
                                                 Point puntBL2) {

            // Maps the first four points onto the second four in order. No three points in either
            // set may be collinear.
            return Imgproc.getPerspectiveTransform(
                new MatOfPoint2f(new Point(pointUpL.x, pointUpL.y) , new Point(puntupR.x, puntupR.y) , new Point(puntBR.x, puntBR.y) ,new Point(puntBL.x, puntBL.y)), // src
                new MatOfPoint2f(new Point(pointUpL2.x, pointUpL2.y) , new Point(puntupR2.x, puntupR2.y), new Point(puntBR2.x, puntBR2.y), new Point(puntBL2.x, puntBL2.y))// dst
        );
    }


    private void calculate_warping_matrix(Size camera,String calibrationDirection) {
        MatOfPoint2f dst;
        Point[] sorted_points = ordenar_puntos(calibrationPoints);
        // When the points cannot be ordered, warping_matrix keeps its previous value.
        if (sorted_points != null) {

            switch (calibrationDirection) {
                case "ButtomUp":
                    // The width-1 and height-1 bounds map corners onto the last valid pixel index
                    // rather than one past it.
                    dst = new MatOfPoint2f(
                        new Point(0, 0) ,
                        new Point(camera.width-1, 0),
                        new Point(camera.width-1, camera.height-1) ,
                        new Point(0, camera.height-1)
                );
                    break;
                // Rotated 180 degrees relative to "ButtomUp": the top-left source corner lands on
                // the bottom-right destination pixel.
                case "UpDown":
                    dst = new MatOfPoint2f(
                        new Point(camera.width-1, camera.height-1) ,
                        new Point(0, camera.height-1) ,
                        new Point(0,  0)  ,
                        new Point(camera.width-1, 0)
                );
                    break;
                // Rotated a quarter turn: the top-left source corner lands on the top-right
                // destination pixel ("LeftRight") or on the bottom-left one ("RigtLeft").
                case "LeftRight":
                    dst = new MatOfPoint2f(
                        new Point(camera.width-1, 0) ,
                        new Point(camera.width-1, camera.height-1) ,
                        new Point(0, camera.height-1) ,
                        new Point(0, 0)
                );
                    break;
                case "RigtLeft":
                    dst = new MatOfPoint2f(
                        new Point(0, camera.height-1) ,
                        new Point(0, 0) ,
                        new Point(camera.width-1, 0) ,
                        new Point(camera.width-1, camera.height-1)
                );
                    break;
                default:
                    dst = null;
            }
        warping_matrix = Imgproc.getPerspectiveTransform(
                new MatOfPoint2f(sorted_points[0], sorted_points[1], sorted_points[2], sorted_points[3]), // src
                dst
        );
    }
}

    public void loadCalibration(ArrayList<Point> mapped_points,Size screenSize,String direction) {
        // The points must already be in top-left, top-right, bottom-right, bottom-left order.
        // calculate_warping_matrix reorders them by polygon centroid anyway.
        calibrationPoints = new MatOfPoint2f();
            calibrationPoints.fromList(mapped_points);
        calculate_warping_matrix(screenSize,direction);
            calibrated = true;
    }



    /**
     * Ordena los puntos de un MatOfPoint2f en la siguiente secuencia:
     * [0] -> esquina superior izquierda
     * [1] -> esquina superior derecha
     * [2] -> esquina inferior derecha
     * [3] -> esquina inferior izquierda
     *
     * @param puntos Los puntos que se van a ordenar.
     * @return Un array de Points ordenados, o null si no se encontraron las 4 esquinas.
     */
    public static Point[] ordenar_puntos(MatOfPoint2f puntos) {
        // Crear una matriz para almacenar los puntos ordenados
        Point[] puntosOrdenados = new Point[4];

        // Calcular el centro (centroide) de los puntos
        Moments moments = Imgproc.moments(puntos);
        int centerX = (int) (moments.get_m10() / moments.get_m00());
        int centerY = (int) (moments.get_m01() / moments.get_m00());

        int count=0;
        // Clasificar los puntos de acuerdo a su relación con el centroide
        for (int i = 0; i < puntos.rows(); i++) {
            double[] punto = puntos.get(i, 0);
            double x = punto[0];
            double y = punto[1];
            // Strict tests: a point with x or y equal to the truncated centre gets no slot. The
            // first point in a quadrant wins, so any collision leaves count below 4 and null is
            // returned.
            if (x < centerX && y < centerY ) { // Superior izquierdo
                if(puntosOrdenados[0] == null){
                    puntosOrdenados[0] = new Point(x, y);
                    count++;
                }
            } else if (x > centerX && y < centerY) { // Superior derecho
                if(puntosOrdenados[1] == null) {
                    puntosOrdenados[1] = new Point(x, y);
                    count++;
                }
            } else if (x < centerX && y > centerY) { // Inferior izquierdo
                if(puntosOrdenados[3] == null) {
                    puntosOrdenados[3] = new Point(x, y);
                    count++;
                }
            } else if (x > centerX && y > centerY) { // Inferior derecho
                if(puntosOrdenados[2] ==null) {
                    puntosOrdenados[2] = new Point(x, y);
                    count++;
                }
            }
        }
        if(count<4){
            return null ;
        }else{
            return puntosOrdenados;
        }

    }


    private void calc_constants(){
        String puntos_recortados= "{258.055274339937, 262.9933376279862}, {770.1560036926151, 169.7}, {797.7452251508573, 516.49476461711}, {230.6, 577.2}";
        String puntos_maestros = "{257.777770996093, 259.7777709960937}, {770.2000122070312, 167.0}, {795.4736938476562, 515.26318359375}, {229.5, 573.5}";
        restarPuntos(parsePoints(puntos_recortados), parsePoints(puntos_maestros));
    }

    /**
     * Element-wise difference points1[i] - points2[i]. Lists other than exactly four points throw
     * IllegalArgumentException.
     */
    public static ArrayList<Point> restarPuntos(ArrayList<Point> points1, ArrayList<Point> points2) {
        ArrayList<Point> pointsResult = new ArrayList<>();

        // Asegurarse de que ambas listas tienen exactamente 4 puntos
        if (points1.size() != 4 || points2.size() != 4) {
            throw new IllegalArgumentException("Ambas listas deben contener exactamente 4 puntos.");
        }

        // Realizar la operación de restar coordenadas
        for (int i = 0; i < 4; i++) {
            double newX = points1.get(i).x - points2.get(i).x;
            double newY = points1.get(i).y - points2.get(i).y;
            pointsResult.add(new Point(newX, newY));
        }

        return pointsResult;
    }

    private static ArrayList<Point> parsePoints(String data) {
        ArrayList<Point> points = new ArrayList<>();

        // Expects "{x, y}, {x, y}" text. For example, "{1, 2}, {3, 4}" becomes "1, 2, 3, 4" and
        // then (1,2), (3,4).
        data = data.replaceAll("[{}]", ""); // Eliminar llaves

        String[] pairs = data.split(",\\s*"); // Dividir por comas y espacios

        // An odd number of values throws ArrayIndexOutOfBoundsException, and non-numeric text
        // throws NumberFormatException.
        for (int i = 0; i < pairs.length; i += 2) {
            double x = Double.parseDouble(pairs[i]);
            double y = Double.parseDouble(pairs[i + 1]);
            points.add(new Point(x, y));
        }

        return points;
    }


}
