/*
 * Holds the fixed names, flags and file names used across the submitter, and works out the
 * supported y-cruncher version once by reading the "Version:" value from "Read Me.txt" and mapping
 * it onto the version line the submitter handles.
 */
package EvdeMex;

import EvdeMex.util.ReportUtil;

import java.io.BufferedReader;

public class AppInfo {
    public static final String APP_NAME = "y-cruncher HWBOT Submitter v0.9.2.64";
    public static final String VALIDATION_VERSIONS = "Validation Versions: 1.2 - 1.3 beta";
    public static final String BENCHMARK_INTEGRATION = "Benchmark Integration with: y-cruncher v0.6.6 - v0.7.1 beta";
    public static final String YCRUNCHER_PREFIX = "y-cruncher ";

    public static final boolean DEBUG_ENABLED = false;
    public static final boolean ENCRYPT_DATA_FILE = true;
    public static final String DATA_FILE_NAME = "datafile.hwbot";
    public static final String ERROR_RESPONSE_FILE_NAME = "error-response.txt";

    private static String cachedVersion;

    /**
     * Synchronized so that concurrent first calls detect only once; a null result is not cached,
     * so a failed detection is attempted again on every call.
     */
    public synchronized static String getVersion(){
        if (cachedVersion == null) {
            cachedVersion = detectVersion();
        }
        return cachedVersion;
    }

    private static String detectVersion() {
        String version;
        try(BufferedReader bfr = new BufferedReader(ReportUtil.openReader("Read Me.txt"))){
            version = ReportUtil.findValue(bfr, "Version:");
        } catch (Exception e){
            e.printStackTrace();
            // A read failure gives null and leaves the cache empty.
            return null;
        }
        // Patch releases map onto the base release they share, e.g. "0.6.7…" gives "0.6.6" and
        // "0.6.9…" gives "0.6.8"; any other prefix, 0.7.0 included, gives null.
        if (version.startsWith("0.6.6"))
            return "0.6.6";
        else if (version.startsWith("0.6.7"))
            return "0.6.6";
        else if (version.startsWith("0.6.8"))
            return "0.6.8";
        else if (version.startsWith("0.6.9"))
            return "0.6.8";
        else if (version.startsWith("0.7.1"))
            return "0.7.1";
        return null;
    }

}
