package org.telvavia;

/**
 * Recibe el aviso de que cambiaron los dispositivos USB.
 */
public interface DeviceChangeListener {
    void onDeviceChanged();
}
