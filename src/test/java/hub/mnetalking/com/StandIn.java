package hub.mnetalking.com;

import java.io.BufferedReader;
import java.io.InputStreamReader;

/**
 * Starts the stand-in server (stubs/server/standin.py) once for the test JVM, on this machine's
 * ports 80 and 443, and stops it when the JVM exits. The JVM's hosts file and trust store (set in
 * pom.xml) lead the app's host names to it.
 */
public final class StandIn {
    public static final String DATA_DIR = "target/standin-run";
    private static final String STARTED = "standin.started";

    private StandIn() {
    }

    /**
     * The flag lives in the system properties because each Robolectric sandbox has its own copy of
     * this class's statics.
     */
    public static synchronized void start() throws Exception {
        if (System.getProperty(STARTED) != null) {
            return;
        }
        ProcessBuilder builder = new ProcessBuilder("python3", "stubs/server/standin.py",
                "--data-dir", DATA_DIR, "--cert", "target/standin/standin.pem");
        builder.redirectErrorStream(true);
        final Process process = builder.start();
        final BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()));
        String line;
        while ((line = out.readLine()) != null && !line.contains("standin ready")) {
            System.out.println("standin: " + line);
        }
        if (line == null) {
            throw new IllegalStateException("the stand-in server did not start");
        }
        Thread drain = new Thread(() -> {
            try {
                while (out.readLine() != null) {
                    // keeps the pipe from filling up
                }
            } catch (Exception ignored) {
            }
        });
        drain.setDaemon(true);
        drain.start();
        Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
        System.setProperty(STARTED, "yes");
    }
}
