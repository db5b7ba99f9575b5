/*
 * The app's start here: Robolectric is its host. It creates AvalancheApplication from the manifest,
 * launches the launcher activity and lets AndroidHost do the system's part; then it applies the
 * steps given in -Dsteps (separated by ';': type:ID=TEXT, press:ID, dialog:positive|negative|neutral,
 * tab:LABEL, menu:TITLE, wait:SECONDS), prints the texts of the front screen and writes target/screen.png.
 * Not a test: it stays out of the default test run (see the README for its command).
 */
package com.veltatia.android;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

    @Test
    public void start() throws Exception {
        AndroidHost host = new AndroidHost();
        host.launch();
        host.run(1000);
        String steps = System.getProperty("steps", "");
        for (String step : steps.split(";")) {
            if (!step.trim().isEmpty()) {
                System.out.println("== step " + step.trim());
                host.step(step.trim());
            }
        }
        System.out.println("== screen: " + host.front().getClass().getSimpleName());
        for (String text : host.texts()) {
            System.out.println(text);
        }
        host.screenshot("target/screen.png");
        System.out.println("== wrote target/screen.png");
    }
}
