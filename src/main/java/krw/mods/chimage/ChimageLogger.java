/*
 * Prints "[Chimage]"-tagged lines to standard output, and error lines to standard error. Verbose
 * lines print only while ClientConfig.verbose is true.
 */
package krw.mods.chimage;

public class ChimageLogger {
    public static void log(String message) {
        System.out.println("[Chimage] " + message);
    }

    public static void verboseLog(String message) {
        if (ClientConfig.verbose) {
            System.out.println("[Chimage] " + message);
        }
    }

    public static void errorLog(String message) {
        System.err.println("[Chimage ERROR] " + message);
    }
}
