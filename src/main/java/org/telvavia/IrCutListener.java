/*
 * Callback told to switch the camera's IR cut filter on or off.
 */
package org.telvavia;

public interface IrCutListener{
	
	public void setIrCut(Boolean state);
	
}
