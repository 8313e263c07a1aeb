/*
 * Builds MainActivity through setup and prints the toggle text and the level meter, each spinner's
 * entries with the selected one in brackets, each slider's progress against its maximum, and the
 * banner stub's stored request. It then renders the whole window into a PNG. NATIVE graphics mode
 * is what makes drawing produce real pixels. Nothing is asserted.
 */
package com.obvaro.smartmicrophone;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.SeekBar;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start: opens MainActivity under Robolectric with the manifest's App (create, start,
 * resume), prints what the screen holds and writes target/screen.png. Run it with
 * mvn -B test -Dtest=ScreenLauncher
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScreenLauncher {

    @Test
    public void launch() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        System.out.println("play toggle: " + activity.playToggle.getText());
        System.out.println("level meter: " + activity.levelBar.getProgress());
        for (Spinner spinner : new Spinner[]{activity.inputSpinner, activity.outputSpinner}) {
            StringBuilder choices = new StringBuilder();
            for (int i = 0; i < spinner.getCount(); i++) {
                choices.append(i == spinner.getSelectedItemPosition() ? " [" : " ").append(spinner.getItemAtPosition(i)).append(i == spinner.getSelectedItemPosition() ? "]" : "");
            }
            // getResourceEntryName turns each view's id back into its layout name, so each line is
            // labelled by id rather than by position.
            System.out.println(activity.getResources().getResourceEntryName(spinner.getId()) + ":" + choices);
        }
        for (SeekBar bar : new SeekBar[]{activity.volumeBar, activity.eq1Bar, activity.eq2Bar, activity.eq3Bar, activity.eq4Bar, activity.eq5Bar}) {
            System.out.println(activity.getResources().getResourceEntryName(bar.getId()) + ": " + bar.getProgress() + " of " + bar.getMax());
        }
        System.out.println("banner request: " + activity.adView.request);

        View screen = activity.getWindow().getDecorView();
        // The decor view has already been measured and laid out by setup; a zero width or height
        // would make createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The relative path resolves against the working directory, and the target folder must
        // already exist or FileOutputStream throws.
        File png = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality argument 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: " + png.getAbsolutePath());
    }
}
