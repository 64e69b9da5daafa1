package org.telvavia;

import javax.swing.JOptionPane;

/**
 * Aviso de Swing para cuando no hay sensor conectado.
 */
public class AlertaSensorSwing {

    public static void mostrarAlerta(String title, String message) {
        JOptionPane.showMessageDialog(null, message, title, JOptionPane.WARNING_MESSAGE);
    }
}
