/*
 * Callback notified of a noise interruption, identified by a type string.
 */
package unnamed;

public interface NoiseInterruptionListener {
    void on_noise_interruption_event(String type);
}
