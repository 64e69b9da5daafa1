package org.telvavia;

import java.awt.AWTEvent;
import java.awt.AWTException;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics2D;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.Insets;
import java.awt.MediaTracker;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.SystemTray;
import java.awt.Taskbar;
import java.awt.Toolkit;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.Objects;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JSeparator;
import javax.swing.JToggleButton;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.opencv.core.Core;

import unnamed.CameraPanel;
import unnamed.CalibrationEventListener;
import unnamed.User32Library;

/**
 * Builds the tray menu and the full-screen calibration window, and reacts to calibration events
 * received through handleEvent. All setup runs in the constructor, which main schedules on the
 * Swing event thread.
 */
public class Main implements CalibrationEventListener {


    /**
     * Static so that the static showWindow and hideWindow can reach it. It stays null until the
     * constructor builds the window, and setAppIcon checks for that.
     */
    private static JFrame frame;
    private JLabel titleLabel = new JLabel();
    private JLabel cancelLabel = new JLabel();
    private ConfigManager configManager;
    private JLabel qrLabel1 = new JLabel();
    private JLabel qrLabel2 = new JLabel();
    private JLabel qrLabel3 = new JLabel();
    private JLabel qrLabel4 = new JLabel();
    private JMenuItem advancedConfigItem;
    private JMenuItem automaticCalibrationItem;
    private JMenuItem manualCalibrationItem;
    private JMenuItem sensitivityItem;
    private JMenuItem languageItem;
    private JMenuItem quitItem;
    private JLabel versionLabel;
    private JToggleButton highButton;
    private JToggleButton mediumButton;
    private JToggleButton lowButton;
    private JLabel arrowLabel = new JLabel();
    /**
     * A missing arrow resource fails construction with a NullPointerException here, before any
     * window exists.
     */
    private ImageIcon arrowIcon = new ImageIcon(Objects.requireNonNull(Main.class.getResource("/drawable/arrow.png")));
    private ImageIcon scaledArrowIcon;
    private static TrayIcon trayIcon;
    private boolean popupVisible = false;
    private JPanel menuPanel;
    JDialog popupDialog;
    CameraPanel calibrationView;
    private String iconFileName = "icon.png";
    private String iconPath = "/drawable/" + iconFileName;
    LanguageLoader languageLoader;
    private URL iconUrl  = Main.class.getResource(iconPath);
    private int margin = 70; // Margen de los códigos QR desde los bordes
    private int spacing = 25; // Espaciado entre los códigos QR y el texto
    private int qrSize = 150; // Tamaño por defecto (se actualizará al cargar la imagen)
    private Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
    /**
     * Comes from the jar manifest's Implementation-Version and is null when no such attribute is
     * present. The constructor later replaces null with "Dev".
     */
    private String appVersion = Main.class.getPackage().getImplementationVersion();


    public static void main(String[] args) {
        // Ejecutar en el Event Dispatch Thread (EDT)
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                new Main();
            }
        });
    }

    /**
     * Order matters: the language is needed for every label, the tray menu is built before
     * calibrationView exists, and the frame is built last. Menu listeners that touch
     * calibrationView only run on user clicks, after construction has finished.
     */
    public Main() {

        // Cargar configuración inicial
        configManager = new ConfigManager();
        String language = configManager.loadLanguage();
        if (language == null) {
            language = LanguageLoader.getSystemLanguage(); // Si no hay preferencia, usar idioma del sistema
        }
        languageLoader = new LanguageLoader(language);

        // Cargar y establecer el icono de la aplicación
        setAppIcon();


        // Verificar soporte SystemTray
        traySetup:
        if (!SystemTray.isSupported()) {
            System.err.println("SystemTray no es compatible con este sistema.");
        } else {
            // Aplicar el Look and Feel del sistema
            try {
                UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
            } catch (Exception e) {
                System.err.println("No se pudo establecer el Look and Feel del sistema: " + e);
                try {
                    // Intentar Nimbus como alternativa
                    UIManager.setLookAndFeel("javax.swing.plaf.nimbus.NimbusLookAndFeel");
                } catch (Exception ex) {
                    System.err.println("No se pudo establecer el Look and Feel Nimbus: " + ex);
                }
            }

            // Acceder al SystemTray
            final SystemTray tray = SystemTray.getSystemTray();

            // Crear los elementos del menú
            advancedConfigItem = new JMenuItem(languageLoader.get("advanced_config_mnu"));
            automaticCalibrationItem = new JMenuItem(languageLoader.get("automatic_calibration_mnu"));
            manualCalibrationItem = new JMenuItem(languageLoader.get("manual_calibration_mnu"));
            sensitivityItem = new JMenuItem(languageLoader.get("sensitivity_mnu"));
            languageItem = new JMenuItem(languageLoader.get("language_mnu"));
            quitItem = new JMenuItem(languageLoader.get("quit_mnu"));
            versionLabel = new JLabel("v" + appVersion);
            advancedConfigItem.setBorder(BorderFactory.createEmptyBorder(8, 10, 8, 10));
            automaticCalibrationItem.setBorder(BorderFactory.createEmptyBorder(8, 10, 8, 10));
            manualCalibrationItem.setBorder(BorderFactory.createEmptyBorder(8, 10, 8, 10));
            sensitivityItem.setBorder(BorderFactory.createEmptyBorder(8, 10, 8, 10));
            languageItem.setBorder(BorderFactory.createEmptyBorder(8, 10, 8, 10));
            quitItem.setBorder(BorderFactory.createEmptyBorder(8, 10, 8, 10));
            versionLabel.setBorder(BorderFactory.createEmptyBorder(8, 10, 8, 10));

            //Creamos el submenú
            menuPanel = new JPanel();
            menuPanel.setLayout(new BoxLayout(menuPanel, BoxLayout.Y_AXIS));
            menuPanel.setBorder(BorderFactory.createLineBorder(Color.GRAY));
            menuPanel.setBackground(Color.WHITE);
            versionLabel.setForeground(new Color(150, 150, 150));
            versionLabel.setHorizontalAlignment(SwingConstants.RIGHT);

            //Creamos los botones de la opción sensibilidad
            highButton = new JToggleButton(languageLoader.get("alta_mnu"));
            mediumButton = new JToggleButton(languageLoader.get("media_mnu"));
            lowButton = new JToggleButton(languageLoader.get("baja_mnu"));

            // Botones ordenados por nivel de sensibilidad (1, 2, 3)
            JToggleButton[] buttons = {lowButton, mediumButton, highButton};

            // Crear el panel personalizado
            JPanel sensitivityPanel = new JPanel();

            // Estilo común para los botones
            highButton.setContentAreaFilled(true); // Habilitar contenido para color de fondo
            highButton.setOpaque(true); // Asegurar opacidad
            highButton.setBorderPainted(false); // Quitar bordes sólidos
            highButton.setFocusPainted(false); // Sin borde al seleccionar
            highButton.setMargin(new Insets(5, 10, 5, 10)); // Margen interno

            mediumButton.setContentAreaFilled(true);
            mediumButton.setOpaque(true);
            mediumButton.setBorderPainted(false);
            mediumButton.setFocusPainted(false);
            mediumButton.setMargin(new Insets(5, 10, 5, 10));

            lowButton.setContentAreaFilled(true);
            lowButton.setOpaque(true);
            lowButton.setBorderPainted(false);
            lowButton.setFocusPainted(false);
            lowButton.setMargin(new Insets(5, 10, 5, 10));

            // Añadir ActionListeners para manejar la selección y actualizar estilos
            highButton.addActionListener(e -> {setSensitivity(3);updateButtonStyles(buttons);});
            mediumButton.addActionListener(e -> {setSensitivity(2);updateButtonStyles(buttons);});
            lowButton.addActionListener(e ->{setSensitivity(1);updateButtonStyles(buttons);});

            // Agregar los botones al grupo
            ButtonGroup group = new ButtonGroup();
            group.add(highButton);
            group.add(mediumButton);
            group.add(lowButton);

            // Configurar el panel
            sensitivityPanel.setBackground(Color.WHITE);
            sensitivityPanel.setBorder(BorderFactory.createEmptyBorder(5, 30, 5, 10)); // Márgenes internos
            sensitivityPanel.add(highButton);
            sensitivityPanel.add(mediumButton);
            sensitivityPanel.add(lowButton);

            // The stored sensitivity must be 1 to 3, otherwise this throws
            // ArrayIndexOutOfBoundsException. setSelected fires no ActionEvent, so setSensitivity
            // is not called here, while calibrationView is still null.
            buttons[configManager.loadSensitivity() - 1].setSelected(true);

            // Also writes the loaded level back through saveSensitivity, because the selected
            // button triggers a save.
            updateButtonStyles(buttons);

            // Cargar y configurar los íconos para los ítems del menú
            try {
                // Ícono para "Calibración Avanzada"
                URL configIconUrl = getClass().getResource("/icons/config.png");
                if (configIconUrl != null) {
                    advancedConfigItem.setIcon(new ImageIcon(configIconUrl));
                }
                // Ícono para "Calibración Manual"
                URL manualIconUrl = getClass().getResource("/drawable/manual_calibration.png");
                if (manualIconUrl != null) {
                    Image img = new ImageIcon(manualIconUrl).getImage();
                    Image scaledImg = img.getScaledInstance(17,17, Image.SCALE_SMOOTH); // Redimensionar a 17x17 píxeles
                    manualCalibrationItem.setIcon(new ImageIcon(scaledImg));
                }

                // Ícono para "Calibración Automática"
                URL autoIconUrl = getClass().getResource("/drawable/calib_icon.png");
                if (autoIconUrl != null) {
                    Image img = new ImageIcon(autoIconUrl).getImage();
                    Image scaledImg = img.getScaledInstance(17,17, Image.SCALE_SMOOTH); // Redimensionar a 17x17 píxeles
                    automaticCalibrationItem.setIcon(new ImageIcon(scaledImg));
                }

                // Ícono para "Salir"
                URL exitIconUrl = getClass().getResource("/drawable/exit_icon.png");
                if (exitIconUrl != null) {
                    Image img = new ImageIcon(exitIconUrl).getImage();
                    Image scaledImg = img.getScaledInstance(17,17, Image.SCALE_SMOOTH); // Redimensionar a 17x17 píxeles
                    quitItem.setIcon(new ImageIcon(scaledImg));
                }

                // Ícono para "sensibilidad"
                URL sensitivityIconUrl = getClass().getResource("/drawable/sensitivity_icon.png");
                if (sensitivityIconUrl != null) {
                    Image img = new ImageIcon(sensitivityIconUrl).getImage();
                    Image scaledImg = img.getScaledInstance(17,17, Image.SCALE_SMOOTH); // Redimensionar a 17x17 píxeles
                    sensitivityItem.setIcon(new ImageIcon(scaledImg));
                }

                // Ícono para "idioma"
                URL languageIconUrl = getClass().getResource("/drawable/lgicon.png");
                if (languageIconUrl != null) {
                    Image img = new ImageIcon(languageIconUrl).getImage();
                    Image scaledImg = img.getScaledInstance(17,17, Image.SCALE_SMOOTH); // Redimensionar a 17x17 píxeles
                    languageItem.setIcon(new ImageIcon(scaledImg));
                }
            } catch (Exception e) {
                System.err.println("No se pudieron cargar los íconos del menú: " + e);
            }

            // Agregar acciones al menú
            advancedConfigItem.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    closePopup();
                    JOptionPane.showMessageDialog(null, "TOMi Simple 2 v1.0", "Acerca de", JOptionPane.INFORMATION_MESSAGE);
                }
            });

            manualCalibrationItem.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    closePopup();
                    // touchCore is null when no device is available. The menu then shows an alert
                    // instead of opening the calibration window.
                    if (calibrationView.touchCore != null) {
                        calibrationView.touchCore.activate_manual_calibration_mode();
                        showWindow();
                    } else {
                        AlertaSensorSwing.mostrarAlerta(
                                languageLoader.get("no_divece_title"),languageLoader.get("no_divece_message")
                        );
                    }
                }
            });

            automaticCalibrationItem.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    closePopup();
                    if (calibrationView.touchCore != null) {
                        calibrationView.touchCore.activate_auto_calibration_mode();
                        showWindow();
                    } else {
                        AlertaSensorSwing.mostrarAlerta(
                                languageLoader.get("no_divece_title"),languageLoader.get("no_divece_message")
                        );
                    }
                }
            });

            quitItem.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    closePopup();
                    // Removes the icon before exit so the tray does not keep a dead entry.
                    tray.remove(trayIcon);
                    System.exit(0);
                }
            });
            JSeparator sepLin = new JSeparator();
            menuPanel.add(advancedConfigItem);
            menuPanel.add(sepLin);
            JPanel menuPanelIdiomas = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 2));
            menuPanelIdiomas.setBackground(Color.WHITE); // Fondo blanco
            menuPanelIdiomas.setBorder(BorderFactory.createEmptyBorder(5, 35, 5, 10)); // Márgenes internos

            // Crear botones para cada idioma
            menuPanelIdiomas.add(createLanguageButton("/drawable/es.png", "es"));
            menuPanelIdiomas.add(createLanguageButton("/drawable/en.png", "en"));
            menuPanelIdiomas.add(createLanguageButton("/drawable/pt.png", "pt"));
            menuPanelIdiomas.add(createLanguageButton("/drawable/ar.png", "ar"));

            // Agregar los ítems al menú
            menuPanel.add(manualCalibrationItem);
            menuPanel.add(Box.createVerticalStrut(3)); // Espaciado vertical
            menuPanel.add(automaticCalibrationItem);
            menuPanel.add(Box.createVerticalStrut(3)); // Espaciado vertical
            menuPanel.add(sensitivityItem);
            menuPanel.add(sensitivityPanel);
            menuPanel.add(Box.createVerticalStrut(3)); // Espaciado vertical
            menuPanel.add(languageItem);
            menuPanel.add(menuPanelIdiomas);
            menuPanel.add(Box.createVerticalStrut(3)); // Espaciado vertical
            menuPanel.add(quitItem);
            menuPanel.add(Box.createVerticalStrut(3)); // Espaciado vertical
            menuPanel.add(versionLabel);

            // Crear el TrayIcon
            Image image;
            URL imageUrl = getClass().getResource("/drawable/icon.png");
            if (imageUrl != null) {
                image = new ImageIcon(imageUrl).getImage();
            } else {
                System.err.println("No se pudo cargar la imagen del TrayIcon.");
                // Fallback image built from zero bytes, so the tray icon can still be created
                // without the resource.
                image = new ImageIcon(new byte[0]).getImage(); // Imagen vacía como fallback
            }

            //Implementamos el tray icon
            trayIcon = new TrayIcon(image, "TOMi Simple 2", null);
            trayIcon.setImageAutoSize(true);
            // Añadir el TrayIcon a la barra de tareas
            try {
                tray.add(trayIcon);
            } catch (AWTException e) {
                System.err.println("No se pudo añadir el TrayIcon: " + e);
                // Leaves traySetup, so no mouse listener is attached when the icon could not be
                // added.
                break traySetup;
            }

// Agregar listener al TrayIcon para manejar clics izquierdos y derechos
            trayIcon.addMouseListener(new MouseAdapter() {
                @Override
                public void mousePressed(MouseEvent e) {
                    // Platforms report the popup trigger on either press or release, so both
                    // handlers check it. openPopup closes any previous dialog first, so a second
                    // call replaces the menu rather than stacking it.
                    if (SwingUtilities.isRightMouseButton(e) || e.isPopupTrigger()) {
                        popupVisible = true;
                        openPopup(e);
                    } else {
                        // A left press clears the flag so that the following single left click can
                        // start automatic calibration.
                        popupVisible = false;
                    }
                }

                @Override
                public void mouseReleased(MouseEvent e) {
                    if (SwingUtilities.isRightMouseButton(e) || e.isPopupTrigger()) {
                        popupVisible = true;
                        openPopup(e);
                    }
                }

                @Override
                public void mouseClicked(MouseEvent e) {
                    if (SwingUtilities.isLeftMouseButton(e) && e.getClickCount() == 1) {
                        if (!popupVisible) {
                            if (calibrationView.touchCore != null) {
                                calibrationView.touchCore.activate_auto_calibration_mode();
                                showWindow();
                            } else {
                                AlertaSensorSwing.mostrarAlerta(
                                    languageLoader.get("no_divece_title"),languageLoader.get("no_divece_message")
                                );
                            }
                        }
                    }
                }

                // Shows menuPanel in a new undecorated, always-on-top dialog at the click point.
                // The dialog can take focus so that losing focus can close it.
                private void openPopup(MouseEvent e) {
                    final Point location = e.getLocationOnScreen();
                    // Keeps at most one popup. The previous dialog is disposed and popupDialog is
                    // cleared before the new one is created.
                    closePopup();

                    // Crear un JDialog que pueda recibir el foco.
                    JDialog tempDialog = new JDialog((Frame) null);
                    tempDialog.setUndecorated(true);
                    tempDialog.setAlwaysOnTop(true);  // Mantener encima de otras ventanas.

                    // Permitir que el JDialog obtenga foco
                    tempDialog.setFocusableWindowState(true);

                    // Configurar el diálogo como no modal
                    tempDialog.setModal(false);

                    // Published before the listeners are made, since both compare
                    // owner.popupDialog against this dialog to decide whether they still apply.
                    popupDialog = tempDialog;

                    // menuPanel is shared. Adding it to the new content pane detaches it from the
                    // old dialog.
                    tempDialog.getContentPane().add(menuPanel);
                    tempDialog.pack();

                    // Clamped against the default screen only. Example: a 1920x1080 screen, a
                    // 200x300 dialog and a click at (1850, 1060) give x = 1720 (flush right) and y
                    // = 760 (above the click).
                    int x = location.x;
                    int y = location.y;
                    Rectangle screenBounds = GraphicsEnvironment.getLocalGraphicsEnvironment()
                            .getDefaultScreenDevice().getDefaultConfiguration().getBounds();

                    if (x + tempDialog.getWidth() > screenBounds.x + screenBounds.width) {
                        x = screenBounds.x + screenBounds.width - tempDialog.getWidth();
                    }
                    if (y + tempDialog.getHeight() > screenBounds.y + screenBounds.height) {
                        y = location.y - tempDialog.getHeight();
                    }

                    tempDialog.setLocation(x, y);

                    // Listener para cerrar el diálogo cuando se hace clic fuera.
                    PopupMouseListener mouseListener = new PopupMouseListener(Main.this, tempDialog);

                    // Listener para cerrar cuando se pierde el foco
                    PopupFocusListener focusListener = new PopupFocusListener(Main.this, tempDialog, mouseListener);
                    tempDialog.addWindowFocusListener(focusListener);

                    // Global listener for every mouse event in the application. It is removed by
                    // itself on an outside click or by the focus listener's timer.
                    Toolkit.getDefaultToolkit().addAWTEventListener(mouseListener, AWTEvent.MOUSE_EVENT_MASK);

                    // Mostrar el diálogo.
                    tempDialog.setVisible(true);
                }
            });
        }

        //Tratando de cargar openCV
        try {
            // Failure is only logged. Construction continues, so the camera view is still created
            // without the native library.
            System.loadLibrary(Core.NATIVE_LIBRARY_NAME);
            System.out.println("OpenCV Library loaded successfully.");
        } catch (UnsatisfiedLinkError e) {
            System.err.println("UnsatisfiedLinkError: " + e.getMessage());
        } catch (Exception e) {
            System.err.println("Exception: " + e.getMessage());
        }

        System.out.println("Tamaño de pantalla " + screenSize.width + " / " + screenSize.height);
        // Created after the tray menu, whose handlers already dereference calibrationView. Those
        // handlers run only after this assignment.
        calibrationView = new CameraPanel(screenSize, new Dimension(640, 480));
        calibrationView.mainApp = this;

        // Crear el JFrame
        frame = new JFrame("TOMi Simple 2");
        frame.setUndecorated(true); // Eliminar la barra de título
        frame.setResizable(false); // No permitir redimensionar
        Image icon = new ImageIcon(iconUrl).getImage();
        frame.setIconImage(icon);

        // Crear un JLayeredPane como el contenedor principal
        JLayeredPane layeredPane = new JLayeredPane();
        // Null layout: every child needs explicit bounds, and the positions below are all computed
        // from screenSize.
        layeredPane.setLayout(null); // Utilizar un layout nulo para posicionamiento absoluto
        frame.setContentPane(layeredPane);

        // Configurar el CameraPanel para que ocupe toda la ventana
        calibrationView.setBounds(0, 0, screenSize.width, screenSize.height);
        layeredPane.add(calibrationView, JLayeredPane.DEFAULT_LAYER); // Capa base

        // Configurar el JLabel central con el texto
        titleLabel.setText(languageLoader.get("calibration_title")); // Establecer el texto
        titleLabel.setHorizontalAlignment(SwingConstants.CENTER);
        titleLabel.setFont(new Font("Lato Black", Font.BOLD, 28));
        titleLabel.setForeground(new Color(0, 0, 21)); // Color de texto

        // Establecer padding inferior usando un borde vacío
        titleLabel.setBorder(BorderFactory.createEmptyBorder(0, 0, 20, 0)); // Abajo: 20

        // Configurar la posición y tamaño del JLabel en la capa de texto
        titleLabel.setBounds(0, 80, screenSize.width, 40);
        layeredPane.add(titleLabel, JLayeredPane.PALETTE_LAYER); // Capa intermedia para el texto

        // Crear las imágenes de los QR y el ícono del centro
        ImageIcon icono1 = new ImageIcon(Objects.requireNonNull(Main.class.getResource("/drawable/qr1.png")));
        ImageIcon icono2 = new ImageIcon(Objects.requireNonNull(Main.class.getResource("/drawable/qr2.png")));
        ImageIcon icono3 = new ImageIcon(Objects.requireNonNull(Main.class.getResource("/drawable/qr3.png")));
        ImageIcon icono4 = new ImageIcon(Objects.requireNonNull(Main.class.getResource("/drawable/qr4.png")));
        ImageIcon centroIcon = new ImageIcon(Objects.requireNonNull(Main.class.getResource("/drawable/simbtomis2200.png")));

        // Escalar el ícono central al 5% del ancho de la pantalla
        int centroIconSize = (int) (screenSize.width * 0.05);
        Image scaledImage = centroIcon.getImage().getScaledInstance(centroIconSize, centroIconSize, Image.SCALE_SMOOTH);
        ImageIcon scaledCentroIcon = new ImageIcon(scaledImage);

        // Obtener tamaño de los QR
        qrSize = icono1.getIconWidth(); // Actualizar tamaño

        // Configurar los JLabels para los QR
        qrLabel1.setIcon(icono1);
        qrLabel2.setIcon(icono2);
        qrLabel3.setIcon(icono3);
        qrLabel4.setIcon(icono4);

        // Calcular tamaño del arrowIcon con base en el ancho de la pantalla
        int arrowSize = (int) (screenSize.width * 0.1); // 10% del ancho de la pantalla

        // Redimensionar el arrowIcon
        Image scaledArrowImage = arrowIcon.getImage().getScaledInstance(arrowSize, arrowSize, Image.SCALE_SMOOTH);
        scaledArrowIcon = new ImageIcon(scaledArrowImage);

        // Configurar el arrowLabel
        arrowLabel.setIcon(scaledArrowIcon);
        arrowLabel.setVisible(false); // Inicialmente invisible
        // Establecer el tamaño del JLabel basado en el tamaño del icono escalado
        arrowLabel.setBounds(0, 0, arrowSize, arrowSize);

        // Crear el ícono central
        JLabel centroLabel = new JLabel(scaledCentroIcon);

        // Posicionar los QR en los marcos de la pantalla
        qrLabel1.setBounds(margin, margin, qrSize, qrSize); // QR superior izquierdo
        // Example: with width 1920, qrSize 150 and margin 70, this QR starts at x = 1700 and ends
        // 70 pixels from the right edge.
        qrLabel2.setBounds(screenSize.width - qrSize - margin, margin, qrSize, qrSize); // QR superior derecho
        qrLabel3.setBounds(screenSize.width - qrSize - margin, screenSize.height - qrSize - margin, qrSize, qrSize); // QR inferior derecho
        qrLabel4.setBounds(margin, screenSize.height - qrSize - margin, qrSize, qrSize); // QR inferior izquierdo

        layeredPane.add(arrowLabel, JLayeredPane.PALETTE_LAYER); // Añadir al JLayeredPane

        // Añadir los QR a la capa de texto
        layeredPane.add(qrLabel1, JLayeredPane.PALETTE_LAYER);
        layeredPane.add(qrLabel2, JLayeredPane.PALETTE_LAYER);
        layeredPane.add(qrLabel3, JLayeredPane.PALETTE_LAYER);
        layeredPane.add(qrLabel4, JLayeredPane.PALETTE_LAYER);

        // Obtener la versión de la aplicación
        if (appVersion == null) {
            appVersion = "Dev";
        }

        // Crear el JLabel con la versión
        JLabel versionLabel = new JLabel("v " + appVersion, SwingConstants.CENTER);
        versionLabel.setFont(new Font("Lato Black", Font.BOLD, 13));
        versionLabel.setForeground(new Color(0, 0, 21)); // Color de texto

        // Establecer padding superior e inferior usando un borde vacío
        versionLabel.setBorder(BorderFactory.createEmptyBorder(20, 0, 20, 0)); // Arriba: 20, Abajo: 20

        // Configurar la posición y tamaño del JLabel de versión en la capa de texto
        versionLabel.setBounds(0, screenSize.height - 40 , screenSize.width, 40); // Ubicado en la parte inferior con altura fija
        layeredPane.add(versionLabel, JLayeredPane.PALETTE_LAYER); // Capa intermedia para el texto

        //Configurar el JLabel de cancelar
        cancelLabel = new JLabel(languageLoader.get("cancel_calib"), SwingConstants.CENTER);
        cancelLabel.setFont(new Font("Lato Black", Font.BOLD, 18));
        cancelLabel.setForeground(new Color(0, 0, 21)); // Color de texto
        // Establecer padding superior e inferior usando un borde vacío
        cancelLabel.setBorder(BorderFactory.createEmptyBorder(20, 0, 20, 0)); // Arriba: 20, Abajo: 20

        // Relies on versionLabel already having its bounds. For a height of 1080: version y =
        // 1040, and cancel y = 1040 - 40 = 1000.
        cancelLabel.setBounds(0, versionLabel.getBounds().y - versionLabel.getHeight(), screenSize.width, 40); // Ubicado encima de la etiqueta de versión

        //Establecer la posición por encima del cancel label
        centroLabel.setBounds(
                (screenSize.width / 2) - (scaledCentroIcon.getIconWidth() / 2), // Centrado horizontal
                (cancelLabel.getBounds().y - scaledCentroIcon.getIconHeight()) - 40, // Ubicado encima de la etiqueta de cancelación
                scaledCentroIcon.getIconWidth(),
                scaledCentroIcon.getIconHeight()
        );

        layeredPane.add(centroLabel, JLayeredPane.PALETTE_LAYER); // Añadir el ícono al panel
        layeredPane.add(cancelLabel, JLayeredPane.PALETTE_LAYER); // Capa intermedia para el texto

        // Ajustar el tamaño del JFrame al de la pantalla
        frame.setSize(screenSize.width, screenSize.height);

        // The frame is as large as the screen, so centring places it at the screen origin.
        frame.setLocationRelativeTo(null); // Centrar la ventana

        //Configurar los keyboard
        JRootPane rootPane = frame.getRootPane();
        // WHEN_IN_FOCUSED_WINDOW lets Escape cancel calibration whichever child holds focus.
        InputMap inputMap = rootPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
        ActionMap actionMap = rootPane.getActionMap();

        AbstractAction escapeAction = new AbstractAction() {
            @Override
            public void actionPerformed(ActionEvent e) {
                cancelCalibration();
            }
        };

        // The frame starts hidden. Only showWindow makes it visible.
        frame.setVisible(false);

        KeyStroke escapeKey = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
        String escapeActionKey = "ESCAPE_ACTION";

        inputMap.put(escapeKey, escapeActionKey);
        actionMap.put(escapeActionKey, escapeAction);

        // Volver a establecer el icono una vez creada la ventana
        SwingUtilities.invokeLater(() -> setAppIcon());

        // Configurar DPI awareness en Windows para mejor escalado
        String osName = System.getProperty("os.name").toLowerCase();
        if (osName.contains("win")) {
            try {
                // Usar JNA
                boolean result = User32Library.INSTANCE.SetProcessDPIAware();
                System.out.println("SetProcessDPIAware: " + result);
            } catch (UnsatisfiedLinkError e) {
                // JNA no está disponible o no funciona, esto es esperado en macOS/Linux
                System.err.println("SetProcessDPIAware not available (expected on non-Windows systems): " + e.getMessage());
            }
        }
    }

    /**
     * Configura el icono de la aplicación para mostrar en el dock/taskbar
     */
    private void setAppIcon() {
        try {
            URL iconResource = getClass().getResource("/drawable/icon.png");
            if (iconResource == null) {
                System.err.println("No se pudo encontrar el icono: /drawable/icon.png");
                return;
            }

            Image iconImage = new ImageIcon(iconResource).getImage();

            // Asegurar que la imagen esté completamente cargada usando MediaTracker
            MediaTracker tracker = new MediaTracker(new JPanel());
            tracker.addImage(iconImage, 0);
            try {
                // Waits at most 2000 ms so that the dock receives a fully loaded image. On
                // interrupt, the flag is restored and the method continues with the image as it
                // is.
                tracker.waitForID(0, 2000); // Espera hasta 2 segundos
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }

            // Detectar si estamos en macOS
            String osName = System.getProperty("os.name").toLowerCase();
            boolean isMacOS = osName.contains("mac");

            if (isMacOS) {
                // Método 1: Usar Taskbar API
                boolean iconSet = false;
                try {
                    if (Taskbar.isTaskbarSupported()) {
                        Taskbar taskbar = Taskbar.getTaskbar();
                        if (taskbar.isSupported(Taskbar.Feature.ICON_IMAGE)) {
                            taskbar.setIconImage(iconImage);
                            System.out.println("✓ Icono de macOS configurado usando Taskbar API.");
                            iconSet = true;
                        } else {
                            System.out.println("Taskbar API no soporta ICON_IMAGE en este sistema.");
                        }
                    } else {
                        System.out.println("Taskbar no está soportado en este sistema.");
                    }
                } catch (UnsupportedOperationException e) {
                    System.out.println("Taskbar API no disponible: " + e.getMessage());
                } catch (Exception e) {
                    System.out.println("Error con Taskbar API: " + e.getMessage());
                }

                // Método 2: Usar com.apple.eawt.Application como fallback
                if (!iconSet) {
                    try {
                        Class<?> applicationClass = Class.forName("com.apple.eawt.Application");
                        Method getApplicationMethod = applicationClass.getMethod("getApplication");
                        Object application = getApplicationMethod.invoke(null);

                        Method setDockIconImageMethod = applicationClass.getMethod("setDockIconImage", Image.class);
                        setDockIconImageMethod.invoke(application, iconImage);
                        System.out.println("✓ Icono de macOS configurado usando com.apple.eawt.Application.");
                        iconSet = true;
                    } catch (ClassNotFoundException e) {
                        System.out.println("com.apple.eawt.Application no disponible (puede requerir Java 8 o anterior).");
                    } catch (Exception e) {
                        System.err.println("Error al configurar el icono con com.apple.eawt.Application: " + e.getMessage());
                        e.printStackTrace();
                    }
                }

                // Siempre configurar el icono de la ventana en macOS
                if (frame != null) {
                    frame.setIconImage(iconImage);
                    System.out.println("✓ Icono de ventana configurado.");
                }

                if (!iconSet) {
                    System.err.println("⚠ No se pudo configurar el icono del dock de macOS.");
                    System.err.println("  Nota: El icono del dock puede requerir que la aplicación esté empaquetada como .app bundle.");
                }
            } else {
                // En otros sistemas operativos, solo configurar el icono de la ventana
                if (frame != null) {
                    frame.setIconImage(iconImage);
                }
            }
        } catch (Exception e) {
            System.err.println("Error al cargar el icono de la aplicación: " + e.getMessage());
            e.printStackTrace();
        }
    }


    /**
     * Levels 1 to 3 set the touch sensitivity and the camera exposure together. Any other level
     * changes neither value. Without a touch core (no camera) nothing is set; otherwise
     * setIrCut(true) runs in every case.
     */
    private void setSensitivity(int level)
    {
        System.out.println("Setsensitivity " + level);
        if (calibrationView.touchCore == null) return;
        switch (level) {
            case 1:
                calibrationView.touchCore.sensitivity = 250;
                calibrationView.exposure = 0;
                break;

            case 2:
                calibrationView.touchCore.sensitivity = 200;
                calibrationView.exposure=10;
                break;

            case 3:
                calibrationView.touchCore.sensitivity = 50;
                calibrationView.exposure = 30;
                break;
        }
        calibrationView.setIrCut(true);
    }


    /**
     * Restyles every button from its selection state and persists the selected index as level i +
     * 1. The ButtonGroup keeps at most one button selected, so at most one save happens per call.
     */
    private void updateButtonStyles(JToggleButton[] buttons) {
        // Colores personalizables
        Color selectedColor = new Color(60, 55, 180);
        Color unselectedColor = new Color(245, 245, 245);
        Color selectedTextColor = Color.WHITE;
        Color unselectedTextColor = new Color(20, 20, 20);

        for (int i = 0; i < buttons.length; i++) {
            JToggleButton button = buttons[i];

            // Forzar actualización del estilo
            button.setOpaque(true);
            button.setContentAreaFilled(true);
            button.setBorderPainted(false); // Evitar borde sólido
            button.setFocusPainted(false);  // Quitar borde al seleccionar

            if (button.isSelected()) {
                System.out.println("SELECIONADO " + button.getText());
                // Estilo para el botón seleccionado
                button.setBackground(selectedColor);
                button.setForeground(selectedTextColor);
                button.setBorder(BorderFactory.createCompoundBorder(
                        BorderFactory.createLineBorder(new Color(40, 35, 160), 2),
                        BorderFactory.createEmptyBorder(5, 10, 5, 10)
                ));

                // Guardar el valor del botón seleccionado (1, 2 o 3)
                configManager.saveSensitivity(i+1);
            } else {
                // Estilo para el botón no seleccionado
                button.setBackground(unselectedColor);
                button.setForeground(unselectedTextColor);
                button.setBorder(BorderFactory.createCompoundBorder(
                        BorderFactory.createLineBorder(new Color(220, 220, 220), 1),
                        BorderFactory.createEmptyBorder(5, 10, 5, 10)
                ));
            }

            // Refrescar el botón
            button.revalidate();
            button.repaint();
        }
    }



    // Método para crear botones de idioma
    private JButton createLanguageButton(String resourcePath, String languageCode) {
        // Cargar el ícono desde el recurso
        URL imgUrl = getClass().getResource(resourcePath);
        if (imgUrl == null) {
            throw new IllegalStateException("No se pudo encontrar el recurso del ícono: " + resourcePath);
        }

        ImageIcon originalIcon = new ImageIcon(imgUrl);
        // Flags are scaled to 30x15, a 2:1 ratio, whatever their source size.
        Image scaledImage = originalIcon.getImage().getScaledInstance(30, 15, Image.SCALE_SMOOTH);
        ImageIcon icon = new ImageIcon(scaledImage);

        // Crear botón con ícono
        JButton button = new JButton(icon);

        // Aplicar configuraciones de estilo
        styleIconButton(button);

        // Agregar ActionListener
        button.addActionListener(e -> {
            closePopup(); // Cerrar el menú emergente
            languageLoader = new LanguageLoader(languageCode);
            configManager.saveLanguage(languageCode); // Persistir cambios

            // Actualizar UI
            if (trayIcon != null) {
                trayIcon.setToolTip(languageLoader.get("app_tooltip"));
            }
            titleLabel.setText(languageLoader.get("calibration_title"));
            cancelLabel.setText(languageLoader.get("cancel_calib"));
            trayIcon.setToolTip(languageLoader.get("app_tooltip"));
            advancedConfigItem.setText(languageLoader.get("advanced_config_mnu"));
            automaticCalibrationItem.setText(languageLoader.get("automatic_calibration_mnu"));
            manualCalibrationItem.setText(languageLoader.get("manual_calibration_mnu"));
            sensitivityItem.setText(languageLoader.get("sensitivity_mnu"));
            languageItem.setText(languageLoader.get("language_mnu"));
            highButton.setText(languageLoader.get("alta_mnu"));
            mediumButton.setText(languageLoader.get("media_mnu"));
            lowButton.setText(languageLoader.get("baja_mnu"));
            quitItem.setText(languageLoader.get("quit_mnu"));
            System.out.println("Idioma cambiado a: " + languageCode);
        });

        return button;
    }

    // Método para configurar los parámetros comunes de los botones
    private static void styleIconButton(JButton button) {
        button.setMargin(new Insets(0, 0, 0, 0));
        button.setBorder(null);
        button.setContentAreaFilled(false);
        button.setFocusPainted(false);
        button.setCursor(new Cursor(Cursor.HAND_CURSOR));
    }

    /**
     * The window is hidden even when no device is present, so Escape always closes it.
     */
    private void cancelCalibration() {
        if (calibrationView.touchCore != null) {
            calibrationView.touchCore.cancel_calibration();
        }
        // Ocultar la ventana de calibración
        hideWindow();
    }

    /**
     * Can be called repeatedly. Setting the field to null afterwards is what makes stale mouse and
     * focus listeners ignore their dialog.
     */
    final void closePopup() {
        if (popupDialog != null) {
            popupDialog.setVisible(false);
            popupDialog.dispose();
            popupDialog = null;
        }
    }

    /**
     * Only "manual_calibration" is posted to the event thread. The other cases run on the caller's
     * thread, and showWindow and hideWindow queue their own work.
     */
    @Override
    public final void handleEvent(String eventName, String eventData)
    {
        switch (eventName) {
            case "tray_icon_notification":
                trayIcon.setToolTip(eventData);
                break;
            case "manual_calibration":

                // Step 1 hides the QR codes and the camera view and shows the arrow. Steps 2 to 4
                // only move and flip the arrow, so they expect step 1 to have run first.
                SwingUtilities.invokeLater(() -> {
                    switch (eventData) {
                        case "1":
                            qrLabel1.setVisible(false);
                            qrLabel2.setVisible(false);
                            qrLabel3.setVisible(false);
                            qrLabel4.setVisible(false);
                            calibrationView.setVisible(false);
                            arrowLabel.setVisible(true);
                            titleLabel.setText(languageLoader.get("calibration_manual_izq_sup"));
                            arrowLabel.setLocation(0, 0);
                            arrowLabel.setIcon(scaledArrowIcon);
                            showWindow();
                            break;
                        case "2":
                            // Método para manejar el evento "2"
                            titleLabel.setText(languageLoader.get("calibration_manual_der_sup"));
                            // Posicionar el arrowLabel en la esquina superior derecha
                            arrowLabel.setLocation(screenSize.width - arrowLabel.getWidth(), 0);
                            // Obtenemos el icono escalado de la flecha
                            ImageIcon currentIcon = scaledArrowIcon;
                            // Crear un BufferedImage para la imagen (necesario para aplicar transformaciones)
                            BufferedImage bufferedImage = new BufferedImage(currentIcon.getIconWidth(), currentIcon.getIconHeight(), BufferedImage.TYPE_INT_ARGB);
                            // Crear un Graphics2D para aplicar los cambios
                            Graphics2D g2d = bufferedImage.createGraphics();
                            // Crear una transformación afín para aplicar el espejo
                            AffineTransform transform = AffineTransform.getScaleInstance(-1, 1);  // Escala -1 en el eje X (espejo horizontal)
                            // The scale maps x to -x, and translating by -w first gives x' = w -
                            // x. With w = 192, pixel 0 lands at 192 and pixel 191 lands at 1, so
                            // the image stays in bounds.
                            transform.translate(-bufferedImage.getWidth(null), 0);  // Ajustar la traslación en el eje X
                            // Aplicar la transformación
                            g2d.setTransform(transform);
                            // Dibujar la imagen escalada en el nuevo contexto gráfico
                            g2d.drawImage(scaledArrowIcon.getImage(), 0, 0, null);
                            g2d.dispose();
                            // Crear un ImageIcon a partir de la BufferedImage transformada
                            ImageIcon mirroredIcon = new ImageIcon(bufferedImage);
                            // Asignar el icono transformado al JLabel
                            arrowLabel.setIcon(mirroredIcon);

                            break;
                        case "3":
                            // Método para manejar el evento "3"
                            titleLabel.setText(languageLoader.get("calibration_manual_der_inf"));
                            // Posicionar el arrowLabel en la esquina inferior derecha
                            arrowLabel.setLocation(screenSize.width - arrowLabel.getWidth(), screenSize.height - arrowLabel.getHeight());
                            // Obtenemos el icono escalado de la flecha
                            currentIcon = scaledArrowIcon;
                            // Crear un BufferedImage para la imagen (necesario para aplicar transformaciones)
                            bufferedImage = new BufferedImage(currentIcon.getIconWidth(), currentIcon.getIconHeight(), BufferedImage.TYPE_INT_ARGB);
                            // Crear un Graphics2D para aplicar los cambios
                            g2d = bufferedImage.createGraphics();
                            // Crear una transformación afín para aplicar el espejo
                            transform = AffineTransform.getScaleInstance(-1, -1);  // Escala -1 en los ejes X e Y (espejo horizontal y vertical)
                            transform.translate(-bufferedImage.getWidth(null), -bufferedImage.getHeight(null));  // Ajustar la traslación en los ejes X e Y
                            // Aplicar la transformación
                            g2d.setTransform(transform);
                            // Dibujar la imagen escalada en el nuevo contexto gráfico
                            g2d.drawImage(scaledArrowIcon.getImage(), 0, 0, null);
                            g2d.dispose();
                            // Crear un ImageIcon a partir de la BufferedImage transformada
                            mirroredIcon = new ImageIcon(bufferedImage);
                            // Asignar el icono transformado al JLabel
                            arrowLabel.setIcon(mirroredIcon);
                            break;

                        case "4":
                            // Método para manejar el evento "4"
                            titleLabel.setText(languageLoader.get("calibration_manual_izq_inf"));
                            // Posicionar el arrowLabel en la esquina inferior izquierda
                            arrowLabel.setLocation(0, screenSize.height - arrowLabel.getHeight());
                            // Obtenemos el icono escalado de la flecha
                            currentIcon = scaledArrowIcon;
                            // Crear un BufferedImage para la imagen (necesario para aplicar transformaciones)
                            bufferedImage = new BufferedImage(currentIcon.getIconWidth(), currentIcon.getIconHeight(), BufferedImage.TYPE_INT_ARGB);
                            // Crear un Graphics2D para aplicar los cambios
                            g2d = bufferedImage.createGraphics();
                            // Crear una transformación afín para aplicar el espejo
                            transform = AffineTransform.getScaleInstance(1, -1);  // Escala -1 en el eje Y (espejo vertical)
                            // The arrow icon is arrowSize square, so its width equals its height
                            // in this translation.
                            transform.translate(0, -bufferedImage.getWidth(null));  // Ajustar la traslación en el eje Y
                            // Aplicar la transformación
                            g2d.setTransform(transform);
                            // Dibujar la imagen escalada en el nuevo contexto gráfico
                            g2d.drawImage(scaledArrowIcon.getImage(), 0, 0, null);
                            g2d.dispose();
                            // Crear un ImageIcon a partir de la BufferedImage transformada
                            mirroredIcon = new ImageIcon(bufferedImage);
                            // Asignar el icono transformado al JLabel
                            arrowLabel.setIcon(mirroredIcon);
                            break;
                    }
                    });
                    break;
            case "calibration_focus_assistant":
                    // Restores the QR and camera layout that manual step 1 hid, then shows the
                    // window.
                    qrLabel1.setVisible(true);
                    qrLabel2.setVisible(true);
                    qrLabel3.setVisible(true);
                    qrLabel4.setVisible(true);
                    calibrationView.setVisible(true);
                    arrowLabel.setVisible(false);
                    showWindow();
                    break;
            case "calibration_done_debug":
                // Reapplies the saved sensitivity and exposure after calibration, but leaves the
                // window as it is.
                setSensitivity(configManager.loadSensitivity());
                break;
            case "calibration_done":
                setSensitivity(configManager.loadSensitivity());
                // Ocultar la ventana de calibración
                hideWindow();
                break;
            case "start_camera":
                break;
            case "calibration_white_screen":

                break;
            case "stop_camera":
                // Ocultar la ventana de calibración
                cancelCalibration();
                break;
        }
    }

    /**
     * Leaves full-screen mode before hiding, so the device is not left holding an invisible
     * full-screen window.
     */
    private static void hideWindow() {
        SwingUtilities.invokeLater(() -> {
            GraphicsDevice device = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice();
            if (device.getFullScreenWindow() == frame) {
                device.setFullScreenWindow(null);
            }
            frame.setAlwaysOnTop(false);
            frame.setVisible(false);
        });
    }

    /**
     * The frame must be visible before it becomes the full-screen window. Where full screen is
     * unsupported, the frame is maximised instead.
     */
    private static void showWindow() {
        SwingUtilities.invokeLater(() -> {
            frame.setAlwaysOnTop(true);
            frame.setVisible(true);
            GraphicsDevice device = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice();
            if (device.isFullScreenSupported()) {
                device.setFullScreenWindow(frame);
            } else {
                frame.setExtendedState(JFrame.MAXIMIZED_BOTH);
                System.err.println("Pantalla completa no soportada, maximizando ventana.");
            }
            frame.requestFocus();
        });
    }
}
