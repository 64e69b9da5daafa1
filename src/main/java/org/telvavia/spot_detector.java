package org.telvavia;

import java.util.ArrayList;
import java.util.List;

import org.opencv.calib3d.Calib3d;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint;
import org.opencv.core.MatOfPoint2f;
import org.opencv.core.Point;
import org.opencv.core.Rect;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

import unnamed.NoiseInterruptionListener;
import unnamed.TouchEventListener;

public class spot_detector {
    ArrayList<spot> lastfinalSpots=new ArrayList<>();
    public ArrayList<spot> ignore_pixels =new ArrayList<>();
    Mat grayScaleMat ;
    Mat thresh;
    Mat undistortMat;
    Mat debugMat2show;
    spot_tracker spotTracker;
    private TouchEventListener eventListeners;
    private NoiseInterruptionListener interruptionListener;
    Size screen_size;
    String TAG ="spot_detector";
    Mat len_Calibration,len_Distortion,undistort_len_matrix;
    Rect optimized_len_Rect=new Rect();
    Integer PID;

    // Parallax correction parameters
    private double parallaxCorrectionFactor = 1.0;
    private double parallaxOffsetPixels = -2.5;
    private boolean invertParallaxDirection = false;

    public spot_detector(int w, int h, Size screen_size_p, Integer PiD)  {

        screen_size =screen_size_p;
        PID=PiD;
        loadLenCalibration(w,h,PiD);
        undistortMat =new Mat(w, h, CvType.CV_8UC2);
        grayScaleMat  = new Mat(optimized_len_Rect.width, optimized_len_Rect.height, CvType.CV_8UC2);
        thresh  = new Mat(optimized_len_Rect.width, optimized_len_Rect.height, CvType.CV_8UC1);
        spotTracker =new spot_tracker();

        debugMat2show = new Mat(w, h, CvType.CV_8UC4);


        initializeParallaxParametersForScreenSize();
    }

    public void updateScreenSize(Size screenSize) {
        this.screen_size = screenSize;
        initializeParallaxParametersForScreenSize();
    }
    /**
     * Every screen size gets the same defaults. A null size leaves the current values untouched.
     */
    private void initializeParallaxParametersForScreenSize() {
        if (screen_size == null) return;

        parallaxCorrectionFactor = 1.0;

        parallaxOffsetPixels = -2.5;
    }


    public Mat getUndistortMat(Mat frame){
        switch (PID){
            // Only PID 788 undistorts; every other PID returns the input frame unchanged.
            case 788:Calib3d.undistort(frame, undistortMat, len_Calibration, len_Distortion,undistort_len_matrix); return undistortMat;
            default: return frame;
        }
    }


    private boolean is_valid_point(Point p){
        if (!ignore_pixels.isEmpty()) {
            for (spot pix : ignore_pixels) {
                double rsense=pix.radius*10;
                // The ignore zone is a square, not a circle, with a half-side of ten times the
                // stored radius. Radius 3 blocks +-30 px on each axis. Stored centers are already
                // warped, so they are compared in the same space as p.
                if (Math.abs(p.x - pix.center.x) < rsense && Math.abs(p.y - pix.center.y) < rsense) return false;
            }
        }
        // Bounds are inclusive. NaN or infinite coordinates from a zero warp denominator fail
        // these comparisons and are rejected.
        if(p.x>=0 && p.y>=0 && p.x<=screen_size.width && p.y<=screen_size.height) return true;
        return false;
    }

    public spot process_frame(Mat un_rotated_frame, boolean debug, boolean add_event, int thr, boolean in_calibration_mode, Mat warpMatrix, boolean set_ignore, Point main_anchor) throws InterruptedException {
        List<MatOfPoint> contours =new ArrayList<>();
        ArrayList<spot> finalSpots =new ArrayList<>();
        // Thresholds the caller's frame in place, so the caller's Mat is left binary.
        Imgproc.threshold(un_rotated_frame, un_rotated_frame, thr, 255.0D, Imgproc.THRESH_BINARY);
        Imgproc.Canny(un_rotated_frame, thresh, 0, 200);
        if(debug||in_calibration_mode) Imgproc.cvtColor(thresh, debugMat2show, Imgproc.COLOR_GRAY2BGR);//Show gray threshold
        Imgproc.findContours(thresh, contours, new Mat(), Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_SIMPLE);


        if(contours.size()>1) {
            contours = filterNestedContours(contours);
        }


        if(!contours.isEmpty()) {
            spot finded_spot;
            if(debug) Imgproc.drawContours(debugMat2show, contours, -1, new Scalar(255, 0, 0), 1);
            for (int i=0;i<contours.size();i++) {
                try {

                    finded_spot = get_spot(contours.get(i));
                    if (finded_spot==null) continue;
                    // Calibration spots skip parallax, warp, bounds and noise checks, so they stay
                    // in raw camera coordinates.
                    if (in_calibration_mode) {finalSpots.add(finded_spot); continue;}
                    //keep the original center to draw the spot
                    Point aux_point=null;
                    // Copies the pre-correction center, because the debug circle is drawn on the
                    // camera image, not on screen coordinates.
                    if(debug) aux_point=new Point(finded_spot.center.x,finded_spot.center.y);
                    // Apply parallax correction
                    if (main_anchor != null) {
                        finded_spot.center = applyParallaxCorrection(finded_spot.center, finded_spot.radius, main_anchor);
                    }
                    // Warp the point
                    finded_spot.center =undistort_and_warp_point(finded_spot.center,warpMatrix);
                    //check if it is a valid point - must not be near an ignored pixel AND must be in touchscreen
                    if (!is_valid_point(finded_spot.center)) continue;
                    if(debug)Imgproc.circle(debugMat2show,aux_point,finded_spot.radius, new Scalar(0, 255, 0), 1);
                    //first check - check  radius to verify it is not noise. Should not be bigger than 10% of the screen
                    if(noise_check(finded_spot)) finalSpots.add(finded_spot);
                    else {
                        // One oversized spot discards every spot collected so far in this frame
                        // and skips tracking.
                        cancel_all_spots();
                        interruptionListener.on_noise_interruption_event("BIG_SPOT");
                        return null;
                    }
                }catch (Exception e){}
            }
        }
        // Second verification: too many spots event
        if (finalSpots.size()>5){
            cancel_all_spots();
            interruptionListener.on_noise_interruption_event("MANY_SPOTS");
            return null;
        }
        ArrayList<spot> iteration =spotTracker.track(finalSpots,false);

        // Events fire only when the tracked set changed. Ignore pixels are added only on frames
        // that fire nothing.
        if(add_event && !areSpotsIdentical(iteration,lastfinalSpots)) {
            // Copied before firing so that later tracker mutation of these spot objects cannot
            // alter the comparison baseline.
            copySpotsForNextIteration(iteration);
            event_fire(iteration);
        }else{
            if(set_ignore && !iteration.isEmpty()) {
                if(ignore_pixels ==null)  ignore_pixels =new ArrayList<>();
                ignore_pixels.addAll(iteration);
            }
        }
        // Returns a spot only in calibration mode with exactly one tracked spot; every other case
        // returns null.
        if(iteration.size()==1 && in_calibration_mode){
            return iteration.get(0);
        }else {
            return  null;
        }
    }

    public Point undistort_and_warp_point(Point pix,Mat current_warp_mat){
        MatOfPoint2f srcPointMat = new MatOfPoint2f();
        MatOfPoint2f dstPointMat = new MatOfPoint2f();
        srcPointMat.fromArray(pix);
        switch (PID){
            case 788:
                // Undistorted points are reprojected through the optimal camera matrix, so they
                // stay in pixel units before warping.
                Calib3d.undistortPoints(srcPointMat, dstPointMat, len_Calibration, len_Distortion,undistort_len_matrix);
                return warp_point(dstPointMat.toArray()[0],current_warp_mat);
            default:
                return warp_point(pix,current_warp_mat);
        }
    }
    
    // Corrección de parallax ajustable
    private Point applyParallaxCorrection(Point original_spot_center, int radius, Point touchscreenCenter) {
        // Vector desde el centro del spot original hacia el centro del touchscreen
        double dx = touchscreenCenter.x - original_spot_center.x;
        double dy = touchscreenCenter.y - original_spot_center.y;

        // Distancia desde el centro del touchscreen al spot original
        double distance = Math.sqrt(dx * dx + dy * dy);

        // Si la distancia es muy pequeña, no aplicar corrección
        if (distance < 1e-6) {
            return new Point(original_spot_center.x, original_spot_center.y);
        }

        // Normalizar el vector para obtener la dirección unitaria
        double unitDx = dx / distance;
        double unitDy = dy / distance;

        // Invertir dirección si es necesario
        if (invertParallaxDirection) {
            unitDx = -unitDx;
            unitDy = -unitDy;
        }

        // Calcular la corrección: principalmente proporcional al radio + offset fijo
        double correctionDistance = radius * parallaxCorrectionFactor + parallaxOffsetPixels;

        // Asegurar que la corrección no sea negativa
        if (correctionDistance < 0) correctionDistance = 0;

        // Aplicar la corrección en la dirección unitaria hacia el touchscreen
        double correctedX = original_spot_center.x + (unitDx * correctionDistance);
        double correctedY = original_spot_center.y + (unitDy * correctionDistance);

        return new Point(correctedX, correctedY);
    }
    
    // Applies the 3x3 perspective matrix to the point
    public static Point warp_point(Point pix, Mat current_warp_mat ) {
        // Returns the same Point instance, not a copy.
        if(current_warp_mat==null)  return pix;
        // Homogeneous projection: each of x and y is divided by the third row's result.
        return new Point(
                ((current_warp_mat.get(0, 0)[0] * pix.x + current_warp_mat.get(0, 1)[0] * pix.y + current_warp_mat.get(0, 2)[0]) /
                        (current_warp_mat.get(2, 0)[0] * pix.x + current_warp_mat.get(2, 1)[0] * pix.y + current_warp_mat.get(2, 2)[0])),
                ((current_warp_mat.get(1, 0)[0] * pix.x + current_warp_mat.get(1, 1)[0] * pix.y + current_warp_mat.get(1, 2)[0]) /
                        (current_warp_mat.get(2, 0)[0] * pix.x + current_warp_mat.get(2, 1)[0] * pix.y + current_warp_mat.get(2, 2)[0]))
        );
    }
    public void copySpotsForNextIteration(ArrayList<spot> inputSpots) {
        // Limpiar la lista anterior
        lastfinalSpots.clear();

        // Crear copias de cada spot
        for (spot originalSpot : inputSpots) {
            // Crear nueva copia del spot con los mismos valores
            spot copiedSpot = new spot(
                    new Point(originalSpot.center.x, originalSpot.center.y), // Copiar las coordenadas del punto
                    originalSpot.radius,
                    originalSpot.round_index
            );

            // Copiar también el índice
            copiedSpot.index = originalSpot.index;

            lastfinalSpots.add(copiedSpot);
        }
    }
    public static boolean areSpotsIdentical(ArrayList<spot> currentSpots, ArrayList<spot> lastSpots) {
        // Si la lista anterior está vacía o es null, no son iguales
        if (lastSpots == null || lastSpots.isEmpty()) {
            // An empty baseline never counts as identical, so the first frame after any reset
            // always fires.
            return false;
        }

        // Verificar si el tamaño de las listas son diferentes
        if (currentSpots.size() != lastSpots.size()) {
            return false;
        }

        // Contador de spots idénticos
        int identicalSpotsCount = 0;

        // Comparar cada spot actual con los spots de la última iteración
        for (spot currentSpot : currentSpots) {
            for (spot lastSpot : lastSpots) {
                // Verificar si los centros y los índices son iguales
                if (currentSpot.index == lastSpot.index &&
                        currentSpot.center.x == lastSpot.center.x &&
                        currentSpot.center.y == lastSpot.center.y &&
                        currentSpot.event == lastSpot.event) {  // También verificamos el evento
                    identicalSpotsCount++;
                    break;  // No hace falta seguir comparando con otros spots de la lista anterior
                }
            }
        }

        // Si todos los spots actuales tienen su correspondencia en los spots de la última iteración
        return identicalSpotsCount == currentSpots.size();
    }



    public void event_fire(List<spot> array_spots) throws InterruptedException {
        eventListeners.on_touch_event(array_spots);
    }
    public void cancel_all_spots(){
        eventListeners.on_cancel_event();
    }

    public void add_touch_listener(TouchEventListener listener) {
        this.eventListeners = listener;
    }
    public void add_interruption_listener(NoiseInterruptionListener listener) {
        this.interruptionListener = listener;
    }


    private boolean isContourClosed(MatOfPoint contour) {
        Point[] points = contour.toArray();
        if (points.length < 3) return false;

        Point first = points[0];
        Point last = points[points.length - 1];
        double distance = Math.sqrt(Math.pow(first.x - last.x, 2) + Math.pow(first.y - last.y, 2));

        // Consideramos cerrado si el primer y último punto están muy cerca
        return distance < 5.0; // Umbral ajustable
    }

    private boolean hasGoodCircularity(MatOfPoint contour) {
        double area = Imgproc.contourArea(contour);
        // Contours with an area under 10 px are rejected before any ratio is computed.
        if (area < 10) return false; // Descartar áreas muy pequeñas

        // Calcular el círculo mínimo que encierra el contorno
        Point center = new Point();
        float[] radius = new float[1];
        Imgproc.minEnclosingCircle(new MatOfPoint2f(contour.toArray()), center, radius);

        if (radius[0] <= 0) return false;

        // Área esperada de un círculo con ese radio
        double circleArea = Math.PI * radius[0] * radius[0];

        // Calcular ratio de circularidad (1 = círculo perfecto, 0 = nada circular)
        double circularity = area / circleArea;

        // Umbral de circularidad (ajustable)
        return circularity > 0.3; // 0.3 = 30% de similitud con círculo
    }

    private List<MatOfPoint> filterNestedContours(List<MatOfPoint> contours) {
        if (contours == null || contours.size() <= 1) {
            return contours;
        }

        // Ordenar por tamaño descendente
        List<MatOfPoint> sortedContours = new ArrayList<>(contours);
        // Sorts by enclosing-circle radius, largest first, so each contour is tested only against
        // larger ones already kept. The circle is recomputed on every comparison.
        sortedContours.sort((first, second) -> {
            Point center1 = new Point();
            Point center2 = new Point();
            float[] radius1 = new float[1];
            float[] radius2 = new float[1];

            Imgproc.minEnclosingCircle(new MatOfPoint2f(first.toArray()), center1, radius1);
            Imgproc.minEnclosingCircle(new MatOfPoint2f(second.toArray()), center2, radius2);

            return Float.compare(radius2[0], radius1[0]);
        });

        List<MatOfPoint> filteredContours = new ArrayList<>();

        for (MatOfPoint contour : sortedContours) {
            boolean isNested = false;
            Point center = new Point();
            float[] radius = new float[1];
            Imgproc.minEnclosingCircle(new MatOfPoint2f(contour.toArray()), center, radius);

            for (MatOfPoint largerContour : filteredContours) {
                Point largerCenter = new Point();
                float[] largerRadius = new float[1];
                Imgproc.minEnclosingCircle(new MatOfPoint2f(largerContour.toArray()), largerCenter, largerRadius);

                // Considerar anidado si es significativamente más grande y está cerca del centro
                if (largerRadius[0] > radius[0] * 1.1) {
                    double distance = Math.sqrt(Math.pow(center.x - largerCenter.x, 2) +
                            Math.pow(center.y - largerCenter.y, 2));
                    double threshold = largerRadius[0] * 0.05; // 5% del radio como tolerancia

                    // A contour is dropped when a kept contour's enclosing radius is more than 10%
                    // larger and its center lies within that radius plus 5%. With a larger radius
                    // of 20 and a smaller one of 15 whose center is 18 px away, 18 <= 21, so it is
                    // dropped.
                    if (distance <= largerRadius[0] + threshold) {
                        isNested = true;
                        break;
                    }
                }
            }

            if (!isNested) {
                // Remover contornos más pequeños que ahora serían anidados
                filteredContours.removeIf(c -> {
                    Point cCenter = new Point();
                    float[] cRadius = new float[1];
                    Imgproc.minEnclosingCircle(new MatOfPoint2f(c.toArray()), cCenter, cRadius);

                    if (radius[0] > cRadius[0] * 1.1) {
                        double dist = Math.sqrt(Math.pow(cCenter.x - center.x, 2) +
                                Math.pow(cCenter.y - center.y, 2));
                        double thresh = radius[0] * 0.05;
                        return dist <= radius[0] + thresh;
                    }
                    return false;
                });

                filteredContours.add(contour);
            }
        }

        return filteredContours;
    }

    public spot get_spot(MatOfPoint cnt) {
        Point center = new Point();
        float[] radius = new float[1];
        Imgproc.minEnclosingCircle(new MatOfPoint2f(cnt.toArray()), center, radius);

        if (radius[0] > 0) {
            // Radius is truncated to int, so a radius below 1 yields a spot of radius 0.
            // round_index is always 100.
            return new spot(center, (int)radius[0], 100.0);
        }
        return null;
    }


    //Determine if it is noise or not, by the spot radius
    public boolean noise_check(spot find){
        // Integer radius is divided by a double height, so the ratio is fractional. With a height
        // of 1080, radii 0 to 108 pass and anything larger is treated as noise.
        if(between(find.radius/screen_size.height,0.0,0.1)) return true;
        else return false;
    }
    //*******
    //CAMERAS CALIBRATIONS
    //********
    static boolean between(double a, double min, double max) {
        if (a >= min && a <= max) {
            return true;
        }
        return false;
    }
    private void loadLenCalibration(int w, int h, Integer pID){
        switch (pID){
            case 788:
                len_Calibration = new Mat(3, 3, CvType.CV_64F);
                len_Calibration.put(0, 0, 1043.281027682792, 0.0, 404.47486481367173);// fx, 0, cx
                len_Calibration.put(1, 0, 0.0, 1042.0680357327478, 208.69790641947014);// 0, fy, cy
                len_Calibration.put(2, 0, 0.0, 0.0, 1.0);

                len_Distortion = new Mat(1, 5, CvType.CV_64F);
                len_Distortion.put(0,0,-0.36091447823918493);
                len_Distortion.put(0, 1, 0.2862264529539726);
                len_Distortion.put(0, 2, 0.010087362189740868);// p1
                len_Distortion.put(0, 3, -0.0032899729095084234);// p2
                len_Distortion.put(0,4,-0.6853080531315975); // k3
                undistort_len_matrix = new Mat(3, 3, CvType.CV_64F);
                // Alpha 1 keeps every source pixel and writes the valid region into
                // optimized_len_Rect. For any PID other than 788, the Mats stay null and the rect
                // stays 0x0.
                undistort_len_matrix=Calib3d.getOptimalNewCameraMatrix(len_Calibration,len_Distortion,new Size(w,h),1,new Size(w,h),optimized_len_Rect);
                break;
            default:
                return;
        }
    }
}
