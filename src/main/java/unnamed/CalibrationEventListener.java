package unnamed;

/**
 * Receives the calibration and camera events that CameraPanel forwards, by name with one data
 * string.
 */
public interface CalibrationEventListener {
    void handleEvent(String eventName, String eventData);
}
