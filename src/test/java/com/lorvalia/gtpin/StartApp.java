package com.lorvalia.gtpin;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * The start: runs the app in its host, Robolectric, on a card folder (-Dcard=DIR, target/card by
 * default, kept between runs; -Dcard=none for no card). Not run by the test command:
 * mvn -B -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        String card = System.getProperty("card", "target/card");
        final AppHost host = new AppHost("none".equals(card) ? null : new File(card).getAbsoluteFile());
        // GTFIDOApp.closeApp() ends the process: for the start that is the app closing.
        final boolean[] shown = {false};
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            if (!shown[0]) {
                System.out.println("[the app closed]");
            }
        }));
        host.broadcast(Intent.ACTION_MEDIA_MOUNTED);
        host.launch();
        System.out.println(host.texts());
        File png = new File("target/screen.png").getAbsoluteFile();
        host.screenshot(png);
        System.out.println("screenshot: " + png);
        shown[0] = true;
    }
}
