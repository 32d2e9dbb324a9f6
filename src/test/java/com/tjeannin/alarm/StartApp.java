package com.tjeannin.alarm;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tjeannin.alarm.activities.RedirectActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * Not part of the test suite: starts the app as Android does at launch (README). The launcher
 * activity redirects, the loaders finish, then the texts on the screen are printed and a PNG of
 * it is written to target/screen.png. -Dtablet=true asks for a tablet-sized screen; -Dadd=N taps the
 * add button N times first, as a user adding alarms would.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        // The qualifiers must be set before setUp and launch, so the activities get the tablet
        // configuration.
        if (Boolean.getBoolean("tablet")) {
            RuntimeEnvironment.setQualifiers("w1280dp-h800dp-xlarge-land");
        }
        Host.setUp();
        Host.launch(RedirectActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        Activity activity = Host.followStartedActivity().get();
        // Without -Dadd there are no taps.
        for (int i = 0; i < Integer.getInteger("add", 0); i++) {
            activity.findViewById(R.id.inventory_fab_add).performClick();
            Host.settle();
        }

        View screen = activity.getWindow().getDecorView();
        System.out.println("Screen: " + activity.getClass().getSimpleName());
        printTexts(screen);

        // The bitmap takes the decor view's size. A zero-sized view makes createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The target directory must already exist.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: target/screen.png");
    }

    /**
     * Skips hidden subtrees entirely, and TextViews with empty text.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
