/*
 * Maps a USB camera's vendor and product IDs to its position in ffmpeg's video device list. The
 * IDs are first resolved to a friendly name through CameraIdentifier. Then ffmpeg is run with the
 * msmf format to list its devices, and the quoted name from each "(video)" line is collected in
 * printed order. The position of the first exact match is returned, every failure path returns -1,
 * and main prints the result as the index for VideoCapture.
 */
package org.telvavia;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class OpenCVCameraFinder {

    /**
     * Obtiene el nombre amigable de la cámara usando CameraIdentifier.
     * @param vendorId El ID del vendedor en formato hexadecimal (e.g., "EB1A").
     * @param productId El ID del producto en formato hexadecimal (e.g., "013C").
     * @return El FriendlyName de la cámara o null si no se encuentra.
     */
    private static String findCameraFriendlyNameByVidPid(String vendorId, String productId) {
        try {
            List<CameraIdentifier.CameraInfo> cameras = CameraIdentifier.getCamerasInfo();
            for (CameraIdentifier.CameraInfo camera : cameras) {
                // IDs compare case-insensitively, so "eb1a" matches "EB1A", and the first matching
                // camera's name wins.
                if (camera.vendorId.equalsIgnoreCase(vendorId) && camera.productId.equalsIgnoreCase(productId)) {
                    return camera.friendlyName;
                }
            }
        } catch (Exception e) {
            // Any failure in the lookup falls through to null, which the caller turns into -1.
            System.err.println("Error al obtener información de la cámara con PowerShell: " + e.getMessage());
        }
        return null;
    }

    public static int findCameraIndexByVidPid(String ffmpegPath, String vendorId, String productId) {
        String cameraNameToFind = findCameraFriendlyNameByVidPid(vendorId, productId);

        if (cameraNameToFind == null) {
            System.err.println("No se pudo encontrar el nombre amigable para VID=" + vendorId + " y PID=" + productId);
            return -1;
        }

        List<String> detectedCameras = new ArrayList<>();
        
        try {
            ProcessBuilder processBuilder = new ProcessBuilder(ffmpegPath, "-f", "msmf", "-list_devices", "true", "-i", "dummy");
            // ffmpeg prints its device list on the error stream, so merging the two streams lets a
            // single reader see it and keeps that pipe from filling.
            processBuilder.redirectErrorStream(true);
            Process process = processBuilder.start();

            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line;
            Pattern pattern = Pattern.compile("\"([^\"]+)\" \\(video\\)");

            System.out.println("\nPaso 2: Salida de FFmpeg (buscando cámaras en orden de DirectShow):");
            while ((line = reader.readLine()) != null) {
                System.out.println(line);
                if (line.contains("(video)")) {
                    // Intento 1: Capturar entre el primer y el último par de comillas.
                    if (line.trim().startsWith("\"")) {
                        int firstQuote = line.indexOf("\"");
                        int lastQuote = line.lastIndexOf("\"");
                        // For a line such as "USB Cam" (video) this keeps USB Cam, and any quotes
                        // inside the name are kept too.
                        String name = line.substring(firstQuote + 1, lastQuote);
                        detectedCameras.add(name);
                    } else {
                        // Intento 2: Usar el patrón regex
                        Matcher matcher = pattern.matcher(line);
                        // Used when text comes before the quote, as in [x] "Cam A" (video), which
                        // yields Cam A. A line whose quoted part is not directly followed by
                        // (video) adds nothing.
                        if (matcher.find()) {
                            String name = matcher.group(1);
                            detectedCameras.add(name);
                        }
                    }
                }
            }
            
            // Output is read to the end before waiting, so ffmpeg cannot stall on a full pipe, and
            // its exit status is not used.
            process.waitFor();

        } catch (Exception e) {
            System.err.println("Error al ejecutar FFmpeg. Asegúrate de que la ruta '" + ffmpegPath + "' es correcta y FFmpeg funciona.");
            e.printStackTrace();
            return -1;
        }

        System.out.println("\nPaso 3: Cámaras detectadas por FFmpeg en orden:");
        for (int i = 0; i < detectedCameras.size(); i++) {
            System.out.println("Índice " + i + ": " + detectedCameras.get(i));
        }
        
        // --- Búsqueda del Índice ---
        
        for (int i = 0; i < detectedCameras.size(); i++) {
            // The comparison is exact and case-sensitive. With detected ["Integrated", "USB Cam"]
            // and the name "USB Cam", the result is 1, and a duplicated name yields its lowest
            // index.
            if (detectedCameras.get(i).equals(cameraNameToFind)) {
                System.out.println("\n¡ÉXITO! La cámara '" + cameraNameToFind + "' se encontró en el índice de OpenCV: " + i);
                return i;
            }
        }

        // Also reached when ffmpeg listed no video devices at all.
        System.err.println("La cámara '" + cameraNameToFind + "' fue encontrada por PowerShell, pero no en la lista de FFmpeg/DirectShow.");
        return -1;
    }

    public static void main(String[] args) {
        // --- Datos de entrada del usuario ---
        String pathToFFMPEG = "ffmpeg"; 
        // IDs are bare hex digits with no 0x prefix, as the comparison expects.
        String myVID = "EB1A";
        String myPID = "013C";

        // --- Ejecución ---
        int index = findCameraIndexByVidPid(pathToFFMPEG, myVID, myPID);

        if (index != -1) {
            System.out.println("\nEl índice final a usar en new VideoCapture() es: " + index);
        } else {
            System.out.println("\nNo se pudo determinar el índice de la cámara.");
        }
    }
}
