package org.telvavia;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JWindow;
import javax.swing.SwingUtilities;

/**
 * Notificador de cambios de dispositivos USB.
 * En sistemas que no son Windows hace polling y solo notifica cuando el dispositivo
 * específico (VID 0xEB1A, PID 0x013C) pasa de desconectado a conectado.
 */
public class DeviceChangeNotifier {

    private final List<DeviceChangeListener> listeners = new ArrayList<>();
    private JWindow notifierFrame;
    private Timer pollTimer;
    /**
     * Last state seen by polling. Only a false-to-true change notifies listeners, so it must hold
     * the real state before the first poll.
     */
    private boolean wasDeviceConnected = false;
    
    // Camera device info
    private static final String CAMERA_VID = "EB1A";
    private static final String CAMERA_PID = "013C";
    private static final boolean IS_WINDOWS;
    private static final long POLL_INTERVAL_MS = 2000; // Poll cada 2 segundos

    static {
        String osName = System.getProperty("os.name").toLowerCase();
        // Any os.name containing "win" takes the Windows path, and that path starts no polling.
        IS_WINDOWS = osName.contains("win");
        if (!IS_WINDOWS) {
            System.out.println("DeviceChangeNotifier: Running on " + osName + ", device detection will use polling/event-based approach");
        }
    }
    
    public DeviceChangeNotifier() {
        if (IS_WINDOWS) {
            // The window is built later on the event thread. No polling runs on Windows, so
            // listeners fire only through notifyDeviceChanged.
            SwingUtilities.invokeLater(this::createWindowsHiddenWindow);
        } else {
            // Para macOS/Linux, crear una ventana simple y usar polling
            SwingUtilities.invokeLater(this::createSimpleWindow);
            // Polling starts at once on the calling thread, before the window exists. The first
            // ioreg run happens here, synchronously.
            startPolling();
        }
    }
    
    public void addListener(DeviceChangeListener listener) {
        listeners.add(listener);
    }
    
    private void createSimpleWindow() {
        notifierFrame = new JWindow();
        notifierFrame.setSize(0, 0);
        notifierFrame.setVisible(false);
        System.out.println("DeviceChangeNotifier initialized for macOS");
    }
    
    /**
     * Inicia el polling para detectar cambios en dispositivos USB
     */
    private void startPolling() {
        if (pollTimer != null) {
            pollTimer.cancel();
        }
        
        // Daemon thread, so the timer never keeps the JVM alive. The state is read once here, so a
        // device already plugged in at start is not reported as a new connection.
        pollTimer = new Timer("DeviceChangeNotifier-PollTimer", true); // Daemon thread
        
        // Inicializar el estado actual
        wasDeviceConnected = checkUSBDeviceConnected();
        System.out.println("DeviceChangeNotifier: Initial USB device state - connected: " + wasDeviceConnected);
        
        // The first check runs 2000 ms after start. At a fixed rate, a run slower than the
        // interval is followed by catch-up runs back to back.
        pollTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                checkUSBDeviceConnection();
            }
        }, POLL_INTERVAL_MS, POLL_INTERVAL_MS);
        
        System.out.println("DeviceChangeNotifier: Started polling for USB device (VID=" + CAMERA_VID + ", PID=" + CAMERA_PID + ") (interval: " + POLL_INTERVAL_MS + "ms)");
    }
    
    /**
     * Verifica si el dispositivo USB específico está conectado usando ioreg
     */
    private boolean checkUSBDeviceConnected() {
        try {
            // -l prints each node's properties and -w 0 turns off line truncation. If ioreg cannot
            // be started, the exception is caught and the result is false.
            ProcessBuilder pb = new ProcessBuilder("ioreg", "-p", "IOUSB", "-l", "-w", "0");
            Process process = pb.start();
            
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line;
            boolean foundDevice = false;
            boolean inDeviceSection = false;
            
            String currentVendorId = null;
            String currentProductId = null;
            
            // Each line with "+-o" opens a new node. The IDs are cleared there so one node's
            // vendor ID never pairs with another node's product ID.
            while ((line = reader.readLine()) != null) {
                // Detectar inicio de sección de dispositivo (contiene +-o)
                if (line.contains("+-o") || (line.trim().startsWith("|") && line.contains("+-o"))) {
                    // Si ya teníamos un dispositivo, verificar si era el correcto
                    if (inDeviceSection && currentVendorId != null && currentProductId != null) {
                        if (currentVendorId.equalsIgnoreCase(CAMERA_VID) && 
                            currentProductId.equalsIgnoreCase(CAMERA_PID)) {
                            process.destroy();
                            return true;
                        }
                    }
                    inDeviceSection = true;
                    currentVendorId = null;
                    currentProductId = null;
                } else if (inDeviceSection) {
                    // Con -l, los valores están en decimal, necesitamos convertirlos a hex
                    if (line.contains("idVendor")) {
                        String vendorIdHex = extractHexValue(line);
                        if (vendorIdHex != null) {
                            // Stored upper-case to match the form of CAMERA_VID and CAMERA_PID.
                            currentVendorId = vendorIdHex.toUpperCase();
                        }
                    }
                    if (line.contains("idProduct")) {
                        String productIdHex = extractHexValue(line);
                        if (productIdHex != null) {
                            currentProductId = productIdHex.toUpperCase();
                        }
                    }
                    
                    // Si tenemos ambos IDs y coinciden, es nuestro dispositivo
                    if (currentVendorId != null && currentProductId != null) {
                        // Returns as soon as one node has both matching IDs. The rest of the
                        // output is not read and ioreg is destroyed.
                        if (currentVendorId.equalsIgnoreCase(CAMERA_VID) && 
                            currentProductId.equalsIgnoreCase(CAMERA_PID)) {
                            process.destroy();
                            return true;
                        }
                    }
                }
            }
            
            // Verificar el último dispositivo también
            if (!foundDevice && inDeviceSection && currentVendorId != null && currentProductId != null) {
                if (currentVendorId.equalsIgnoreCase(CAMERA_VID) && 
                    currentProductId.equalsIgnoreCase(CAMERA_PID)) {
                    foundDevice = true;
                }
            }
            
            // Waits only after stdout has reached its end.
            process.waitFor();
            return foundDevice;
            
        } catch (Exception e) {
            // Silenciar errores para evitar spam en la consola
            return false;
        }
    }
    
    /**
     * Extrae el valor hexadecimal de una línea como: "idVendor" = 5755  o  "idVendor"        = 0x167b
     */
    private String extractHexValue(String line) {
        // Hex wins: if "0x" appears anywhere on the line, that value is used, upper-cased but not
        // padded. Decimal 5755 becomes "167B", and 60 becomes "3C", padded to "003C". A number too
        // large for int makes parseInt throw, and the method returns null.
        try {
            // Primero intentar buscar formato hex (0xXXXX)
            Pattern hexPattern = Pattern.compile("0x([0-9A-Fa-f]+)");
            Matcher hexMatcher = hexPattern.matcher(line);
            if (hexMatcher.find()) {
                return hexMatcher.group(1).toUpperCase();
            }
            
            // Si no hay hex, buscar formato decimal: "idVendor" = número
            Pattern decimalPattern = Pattern.compile("=\\s*(\\d+)");
            Matcher decimalMatcher = decimalPattern.matcher(line);
            if (decimalMatcher.find()) {
                String decimalValue = decimalMatcher.group(1);
                // Convertir decimal a hexadecimal
                int value = Integer.parseInt(decimalValue);
                String hexValue = Integer.toHexString(value).toUpperCase();
                // Asegurar que tenga 4 caracteres (rellenar con 0 si es necesario)
                while (hexValue.length() < 4) {
                    hexValue = "0" + hexValue;
                }
                return hexValue;
            }
            
            return null;
        } catch (Exception e) {
            return null;
        }
    }
    
    /**
     * Verifica la conexión del dispositivo USB y notifica si se conecta
     */
    private void checkUSBDeviceConnection() {
        try {
            boolean isConnected = checkUSBDeviceConnected();
            
            // Si el dispositivo estaba desconectado y ahora está conectado, notificar
            if (!wasDeviceConnected && isConnected) {
                System.out.println("DeviceChangeNotifier: USB device detected (VID=" + CAMERA_VID + ", PID=" + CAMERA_PID + ")! Notifying listeners...");
                notifyListeners();
            } else if (wasDeviceConnected && !isConnected) {
                System.out.println("DeviceChangeNotifier: USB device disconnected (VID=" + CAMERA_VID + ", PID=" + CAMERA_PID + ")");
            }
            
            wasDeviceConnected = isConnected;
            
        } catch (Exception e) {
            // Solo se informa el error si el dispositivo estaba conectado
            boolean wasConnected = wasDeviceConnected;
            // Reset to false so the next poll that finds the device notifies again.
            wasDeviceConnected = false;
            if (wasConnected) {
                System.err.println("DeviceChangeNotifier: Error checking USB device connection: " + e.getMessage());
            }
        }
    }
    
    /**
     * The JNA classes are only looked up by name and nothing is registered with them. Missing
     * classes or any other exception fall back to createSimpleWindow.
     */
    private void createWindowsHiddenWindow() {
            if (!IS_WINDOWS) {
                createSimpleWindow();
                return;
            }
            
            try {
                // Verificar que las clases de JNA estén disponibles
                Class.forName("com.sun.jna.platform.win32.User32");
                Class.forName("com.sun.jna.Native");
                
                notifierFrame = new JWindow();
                notifierFrame.setSize(0, 0);
                notifierFrame.setVisible(true);
                System.out.println("Windows device notifier initialized");
                
            } catch (ClassNotFoundException | UnsatisfiedLinkError e) {
                System.err.println("Warning: Could not initialize Windows device notifier: " + e.getMessage());
                System.err.println("Falling back to simple window mode");
                createSimpleWindow();
            } catch (Exception e) {
                System.err.println("Error initializing Windows device notifier: " + e.getMessage());
                e.printStackTrace();
                createSimpleWindow();
            }
        }

    private void notifyListeners() {
        // Notifica a todos los suscriptores de forma segura en el hilo de la UI
        SwingUtilities.invokeLater(() -> {
            // The list is read when the task runs, so listeners cleared by dispose before then are
            // not called.
            for (DeviceChangeListener listener : listeners) {
                try {
                    listener.onDeviceChanged();
                } catch (Exception e) {
                    // Evita que un error en un listener afecte a los demás
                    System.err.println("Error al notificar a un listener de cambio de dispositivo:");
                    e.printStackTrace();
                }
            }
        });
    }

    // Método público para notificar un cambio manualmente
    public void notifyDeviceChanged() {
        // Takes the same path as polling but leaves wasDeviceConnected untouched.
        notifyListeners();
    }

    public void dispose() {
        System.out.println("Disposing DeviceChangeNotifier...");
        // Detiene el polling si está activo
        if (pollTimer != null) {
            // Cancel stops future runs. A check already in progress still completes.
            pollTimer.cancel();
            pollTimer.purge();
            pollTimer = null;
            System.out.println("Polling timer stopped.");
        }
        // Cierra la ventana invisible si está activa
        if (notifierFrame != null) {
            // Disposal is queued on the event thread. Listeners and state are cleared at once,
            // before it runs.
            SwingUtilities.invokeLater(() -> {
                notifierFrame.dispose();
                System.out.println("Notifier frame disposed.");
            });
        }
        listeners.clear();
        wasDeviceConnected = false;
    }

}
