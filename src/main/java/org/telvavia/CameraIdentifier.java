/*
 * Lists present cameras by running a PowerShell Get-PnpDevice query and parsing each line it
 * prints into a CameraInfo. getCamerasInfo starts the process and reads its standard output line
 * by line. It splits each line at its last '|' into friendly name and instance id, then pulls the
 * four hex digits after VID_ and PID_ out of the id. Both ids are upper-cased, so eb1a and EB1A
 * come out equal.
 */
package org.telvavia;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Pregunta a PowerShell por las cámaras presentes, con su nombre amigable, VID y PID.
 */
public class CameraIdentifier {

    // Una línea por dispositivo: FriendlyName|InstanceId (e.g., USB\VID_EB1A&PID_013C&MI_00\6&1A2B)
    private static final String QUERY = "Get-PnpDevice -PresentOnly -Class Camera,Image | "
            + "ForEach-Object { $_.FriendlyName + '|' + $_.InstanceId }";
    /**
     * Only the first four hex digits after the prefix are captured; an id with fewer digits does
     * not match.
     */
    private static final Pattern VID_PATTERN = Pattern.compile("VID_([0-9A-Fa-f]{4})");
    private static final Pattern PID_PATTERN = Pattern.compile("PID_([0-9A-Fa-f]{4})");

    public static class CameraInfo {
        public final String vendorId;
        public final String productId;
        public final String friendlyName;

        CameraInfo(String vendorId, String productId, String friendlyName) {
            this.vendorId = vendorId;
            this.productId = productId;
            this.friendlyName = friendlyName;
        }
    }

    /**
     * Los dispositivos sin VID/PID en su InstanceId (cámaras virtuales) se omiten.
     */
    public static List<CameraInfo> getCamerasInfo() throws Exception {
        List<CameraInfo> cameras = new ArrayList<>();
        Process process = new ProcessBuilder("powershell", "-NoProfile", "-Command", QUERY).start();
        BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
        String line;
        while ((line = reader.readLine()) != null) {
            // The last '|' is taken, so a friendly name that contains '|' stays whole; lines
            // without any '|' are skipped.
            int separator = line.lastIndexOf('|');
            if (separator < 0) {
                continue;
            }
            String instanceId = line.substring(separator + 1);
            Matcher vid = VID_PATTERN.matcher(instanceId);
            Matcher pid = PID_PATTERN.matcher(instanceId);
            // Both must be found in the id, or the device is left out of the list.
            if (vid.find() && pid.find()) {
                cameras.add(new CameraInfo(vid.group(1).toUpperCase(), pid.group(1).toUpperCase(), line.substring(0, separator).trim()));
            }
        }
        // Waits for PowerShell to exit once its output is drained; the exit code is not read, so a
        // failing query yields fewer or no cameras.
        process.waitFor();
        return cameras;
    }
}
