/*
 * Callback contract for calibration progress: an event name plus its step string.
 */
package org.telvavia;

public interface CalibrationListener{
	
	public void onCalibrationEvent(String event, String step);
	
}
