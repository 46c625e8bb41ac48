// The host's part of the start command: Robolectric stands in for the device. It runs the stub server,
// fires the launcher intent, follows the started activities to the main Weex page, waits until it
// has rendered, then prints the activity stack and the visible texts and saves a screenshot.
package com.cytarex.android.bandou;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cytarex.android.bandou.activitys.GuideActivity;
import com.cytarex.android.bandou.activitys.WeexActivity;
import com.cytarex.android.bandou.activitys.WelcomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import stubs.server.StubServer;

import static org.robolectric.Shadows.shadowOf;

@RunWith(BandouTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BandouLauncher {

    private final List<Activity> stack = new ArrayList<>();
    private WeexActivity main;

    @Test
    public void start() throws Exception {
        StubServer.start();
        try {
            Application application = RuntimeEnvironment.getApplication();
            Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setComponent(new ComponentName(application, WelcomeActivity.class));
            stack.add(Robolectric.buildActivity(WelcomeActivity.class, launch).setup().get());
            // Counted steps, not the clock: Robolectric's clock only moves when the looper is driven,
            // here by 100 ms a step so delayed posts run too, while real threads get 100 ms to work.
            for (int step = 0; step < 200 && !rendered(); step++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                Intent next;
                while ((next = shadowOf(application).getNextStartedActivity()) != null) {
                    open(next);
                }
                Thread.sleep(100);
            }
            if (!rendered()) {
                throw new AssertionError("main page did not render within ~20 s");
            }
            System.out.println("Activity stack (bottom to top):");
            for (Activity activity : stack) {
                if (!activity.isFinishing()) {
                    System.out.println("  " + activity.getClass().getName());
                }
            }
            System.out.println("Visible texts of the main page:");
            printTexts(main.getWindow().getDecorView());
            System.out.println("Screenshot saved: " + screenshot(main, new File("target/screenshot-main.png")).getAbsolutePath());
        } finally {
            StubServer.stop();
        }
    }

    private void open(Intent intent) throws Exception {
        String name = intent.getComponent().getClassName();
        Class<? extends Activity> cls = Class.forName(name, true, getClass().getClassLoader()).asSubclass(Activity.class);
        System.out.println("Started: " + name + (cls == GuideActivity.class ? " (guide for a new weex version)" : ""));
        Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
        stack.add(activity);
        if (main == null && cls == WeexActivity.class && intent.getStringExtra(WeexActivity.PAGE_PARAMETER) == null) {
            main = (WeexActivity) activity;
            System.out.println("Main page loading view visible before content: "
                    + (main.findViewById(R.id.weex_waitting_layout).getVisibility() == View.VISIBLE));
        }
    }

    private boolean rendered() {
        return main != null && main.findViewById(R.id.weex_content_layout).getVisibility() == View.VISIBLE;
    }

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

    private static File screenshot(Activity activity, File file) throws Exception {
        View decor = activity.getWindow().getDecorView();
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        decor.measure(View.MeasureSpec.makeMeasureSpec(metrics.widthPixels, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(metrics.heightPixels, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, metrics.widthPixels, metrics.heightPixels);
        Bitmap bitmap = Bitmap.createBitmap(metrics.widthPixels, metrics.heightPixels, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
