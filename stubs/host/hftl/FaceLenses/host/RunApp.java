/*
 * The start: hosts FaceLenses in Robolectric. Usage: RunApp PICTURE SCREENSHOT.png
 * Runs AppHost through JUnit so that Robolectric builds its sandbox.
 */
package hftl.FaceLenses.host;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;

public final class RunApp {
    public static void main(String[] args) {
        System.setProperty("camera.picture", args[0]);
        System.setProperty("app.screenshot", args[1]);
        Result r = JUnitCore.runClasses(AppHost.class);
        r.getFailures().forEach(f -> System.err.println(f.getTestHeader() + ": " + f.getTrace()));
        System.out.println("RunApp: " + (r.wasSuccessful() ? "OK" : "FAILED") + " in " + r.getRunTime() + " ms");
        System.exit(r.wasSuccessful() ? 0 : 1);
    }
}
