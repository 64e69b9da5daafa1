package org.telvavia;

import org.opencv.videoio.VideoCapture;

/**
 * Busca el sensor (VID EB1A, PID 013C) y lo abre con OpenCV. Con -Dcamera.file=ARCHIVO abre ese
 * video en su lugar (el sustituto de la cámara de stubs/).
 */
public class CameraFinderByProfile {

    private static final String SENSOR_VID = "EB1A";
    private static final String SENSOR_PID = "013C";

    /**
     * @return la captura abierta, o null si el sensor no se encuentra o no abre.
     */
    public static VideoCapture findAndOpenCameraByProfile() {
        String file = System.getProperty("camera.file");
        VideoCapture capture;
        if (file != null) {
            capture = new VideoCapture(file);
        } else {
            int index = OpenCVCameraFinder.findCameraIndexByVidPid("ffmpeg", SENSOR_VID, SENSOR_PID);
            if (index < 0) {
                return null;
            }
            capture = new VideoCapture(index);
        }
        if (!capture.isOpened()) {
            System.err.println("No se pudo abrir la cámara: " + (file != null ? file : "índice de FFmpeg"));
            return null;
        }
        return capture;
    }
}
