package org.telvavia;

import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JDialog;
import javax.swing.Timer;

// Detecta cuando el menú de notificación pierde el foco
final class PopupFocusListener extends WindowAdapter {
    /**
     * Closes the popup shortly after it loses window focus.
     */
    private JDialog dialog;
    private PopupMouseListener mouseListener;
    private Main owner;

    PopupFocusListener(Main owner, JDialog dialog, PopupMouseListener mouseListener) {
        this.dialog = dialog;
        this.mouseListener = mouseListener;
        this.owner = owner;
    }

    @Override
    public void windowLostFocus(WindowEvent e) {
        final JDialog currentDialog = dialog;
        final PopupMouseListener currentMouseListener = mouseListener;

        // Usar un Timer para dar tiempo a que el focus vuelva si se está cambiando rápidamente.
        Timer timer = new Timer(150, new ActionListener() {
            public void actionPerformed(ActionEvent ev) {
                // Solo cerrar si este es el dialog actual y no tiene foco
                if (owner.popupDialog == currentDialog && !currentDialog.isFocused()) {
                    owner.closePopup();
                    Toolkit.getDefaultToolkit().removeAWTEventListener(currentMouseListener);
                }
            }
        });
        timer.setRepeats(false);
        timer.start();
    }
}
