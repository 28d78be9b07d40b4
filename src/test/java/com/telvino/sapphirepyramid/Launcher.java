package com.telvino.sapphirepyramid;

import com.telvino.sapphirepyramid.activities.InitialHelpActivity;
import com.telvino.sapphirepyramid.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * The README's start command: starts the game from its launcher twice over the same app data, as
 * a new player would (answering "later" to an update question), printing the screens in order
 * and writing a PNG of each to target/screens.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class Launcher {

    @Test
    public void start() {
        AppHost host = new AppHost().saveScreensTo(new File("target/screens"));
        startAsPlayer(host);
        host.finishAll();
        startAsPlayer(host);
        System.out.println("Screens in order:");
        for (String screen : host.screens) System.out.println("  " + screen);
        System.out.println("PNGs in " + new File("target/screens").getAbsolutePath());
    }

    /** Starts from the launcher and plays along until the main menu has settled. */
    static void startAsPlayer(AppHost host) {
        String later = host.app.getString(R.string.option_later);
        host.launch();
        host.waitUntil(() -> {
            if (host.top() instanceof InitialHelpActivity) host.tap(R.id.help_activity_main_view);
            else if (host.dialog() != null && AppHost.findText(host.dialog().getWindow().getDecorView(), "Personalized ads") != null)
                host.tapText("Personalized ads");
            else if (host.dialog() != null && AppHost.findText(host.dialog().getWindow().getDecorView(), later) != null)
                host.tapText(later);
            return host.top() instanceof MainActivity;
        }, 60000);
        host.pass(3000);
    }
}
