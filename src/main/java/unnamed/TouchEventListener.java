/*
 * Callback that receives the current list of detected spots, or a cancellation.
 */
package unnamed;

import java.util.List;

import org.telvavia.spot;

public interface TouchEventListener {
    void on_touch_event(List<spot> spots) throws InterruptedException;
    void on_cancel_event();
}
