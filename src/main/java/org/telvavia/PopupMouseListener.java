package org.telvavia;

import java.awt.AWTEvent;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.AWTEventListener;
import java.awt.event.MouseEvent;

import javax.swing.JDialog;

// Detecta clics fuera del menú de notificación
final class PopupMouseListener implements AWTEventListener {
    /**
     * Closes the popup on a mouse press outside it, then unregisters itself.
     */
    private JDialog dialog;
    private Main owner;

    PopupMouseListener(Main owner, JDialog dialog) {
        this.dialog = dialog;
        this.owner = owner;
    }

    @Override
    public void eventDispatched(AWTEvent event) {
        if (event instanceof MouseEvent) {
            MouseEvent mouseEvent = (MouseEvent) event;
            if (mouseEvent.getID() == MouseEvent.MOUSE_PRESSED) {
                // Verificar si el popup aún está visible
                if (owner.popupDialog != dialog) {
                    return;
                }
                Point clickPoint = mouseEvent.getLocationOnScreen();
                // Screen coordinates are used on both sides, so presses inside other windows are
                // compared correctly.
                Rectangle dialogBounds = new Rectangle(dialog.getLocationOnScreen(), dialog.getSize());
                if (!dialogBounds.contains(clickPoint)) {
                    // Si el clic ocurrió fuera del popup, cerrar y remover el listener
                    owner.closePopup();
                    Toolkit.getDefaultToolkit().removeAWTEventListener(this);
                }
            }
        }
    }
}
