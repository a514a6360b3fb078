package com.braroza.braroza;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import java.io.FileOutputStream;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPausedLooper;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

/**
 * The app's start on this machine, where Robolectric is its host (see README). It plays the host's
 * part and no more: it points the connection settings at the stand-in from stubs/, launches one
 * activity, runs the main looper in real time, hands a SurfaceView its surface callbacks, prints
 * each toast, then the texts and visible controls of the screen, and writes a PNG of it. It asserts
 * nothing. Properties: start.activity (MainActivity or PlayActivity), start.seconds,
 * start.type (connection type 0, 1 or 2), start.screenshot (the PNG's path).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        Loopback.settings()
                .putInt("connectiontype", Integer.getInteger("start.type", 0))
                .putString("host", "127.0.0.1").putInt("port", 4242)
                .putString("serverhost", "127.0.0.1").putInt("serverport", 4243)
                .putString("username", "user").putString("userpass", "pass").putString("deviceid", "gimbal1").apply();
        Class<? extends Activity> screen = "PlayActivity".equals(System.getProperty("start.activity"))
                ? PlayActivity.class : MainActivity.class;
        // PlayActivity asks for landscape; a phone turns for it, Robolectric's display only when told.
        if (screen == PlayActivity.class) RuntimeEnvironment.setQualifiers("+land");
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen).setup();
        Activity activity = controller.get();
        View root = activity.getWindow().getDecorView();
        SurfaceView surface = activity.findViewById(R.id.videoSurface);
        ShadowSurfaceView.FakeSurfaceHolder holder = surface == null ? null : shadowOf(surface).getFakeSurfaceHolder();
        if (holder != null) holder.emitSurfaceChanged(PixelFormat.RGBA_8888, root.getWidth(), root.getHeight());

        ShadowPausedLooper looper = (ShadowPausedLooper) shadowOf(Looper.getMainLooper());
        int toasts = 0;
        long end = System.currentTimeMillis() + 1000L * Integer.getInteger("start.seconds", 10);
        while (System.currentTimeMillis() < end) {
            Thread.sleep(10);
            ShadowSystemClock.advanceBy(10, TimeUnit.MILLISECONDS);
            looper.idle();
            List<Toast> shown = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
            for (; toasts < shown.size(); toasts++) {
                System.out.println("toast: " + ReflectionHelpers.getField(Shadow.extract(shown.get(toasts)), "text"));
            }
        }

        System.out.println("screen: " + activity.getClass().getSimpleName());
        print(root);
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        String path = System.getProperty("start.screenshot", "target/screen.png");
        try (FileOutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + path);

        if (holder != null) for (SurfaceHolder.Callback callback : holder.getCallbacks()) callback.surfaceDestroyed(holder);
        controller.pause().stop().destroy();
    }

    private static void print(View view) {
        if (!view.isShown()) return;
        String id = view.getId() == View.NO_ID ? "" : view.getResources().getResourceEntryName(view.getId());
        if (view instanceof TextView) {
            System.out.println("  " + view.getClass().getSimpleName() + " " + id + ": " + ((TextView) view).getText());
        } else if (view instanceof ImageButton || view.isClickable() && !id.isEmpty()) {
            System.out.println("  " + view.getClass().getSimpleName() + " " + id + ": " + view.getContentDescription());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
