/*
 * Brings one screen of the app to a settled state under Robolectric, then captures it. The media
 * server starts first, and both audio services are built up front so that binding to them hands
 * back their real binders. The activity then runs its full lifecycle, and for about six seconds
 * queued start intents are delivered to the kept service instances. After that the decor view is
 * laid out at 480x800, its visible texts are printed depth-first and it is drawn to a PNG. The
 * services map and bound set are shared by the binding setup and the start loop, so a start intent
 * reaches the same instance the activity is bound to.
 */
package com.normerio.billieeilishbestsongs;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import mediaserver.MediaServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command, not a test: launches the launcher activity named by -Dscreen (default
 * Audio594721) in Robolectric with the stand-in media server running, lets the main looper run,
 * prints the window's visible texts and writes target/SCREEN.png. See README.md.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartScreen {

    @Test
    public void start() throws Exception {
        MediaServer.start();
        String screen = System.getProperty("screen", "Audio594721");
        // The class is looked up in this class's own package. A -Dscreen that names no class
        // throws ClassNotFoundException, and one that is not an Activity throws ClassCastException
        // from asSubclass.
        Class<? extends Activity> type = Class.forName(getClass().getPackage().getName() + "." + screen)
                .asSubclass(Activity.class);
        Application app = RuntimeEnvironment.getApplication();
        // Registered before buildActivity(...).setup() runs the activity's lifecycle, so a bind
        // made during that lifecycle already finds a binder.
        bindable(app, new Intent("com.normerio.billieeilishbestsongs.audio.action.START", null, app, AudioService.class));
        bindable(app, new Intent("com.normerio.billieeilishbestsongs.AudioCache.action.START", null, app,
                AudioCacheService.class));
        Activity activity = Robolectric.buildActivity(type).setup().get();
        // Each of the 60 rounds delivers started services and drains the main looper, then sleeps
        // 100 ms, which gives work on other threads about six seconds.
        for (int i = 0; i < 60; i++) {
            runStartedServices(app);
            Thread.sleep(100);
        }
        View root = activity.getWindow().getDecorView();
        // EXACTLY specs force 480x800 whatever the views ask for, matching the bitmap below so the
        // drawing fills it.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        System.out.println("== " + screen + " shows:");
        print(root);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target", screen + ".png");
        // Creates target when it is missing. The false result when it already exists is ignored.
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== picture: " + png.getAbsolutePath());
    }

    /** Android's part in binding: the bind intent reaches the service's real binder. */
    private void bindable(Application app, Intent intent) throws Exception {
        // The instance is also kept and marked bound, so later start intents for this class reach
        // it instead of a fresh build.
        Service service = Robolectric.buildService(serviceClass(intent), intent).create().get();
        services.put(service.getClass(), service);
        bound.add(service.getClass());
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(),
                service.onBind(intent));
    }

    /** Android's part in starting services: each started intent reaches its (kept) service instance. */
    private void runStartedServices(Application app) throws Exception {
        // Idling first lets the main looper run whatever queues start requests before the queue is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            Class<? extends Service> type = serviceClass(intent);
            Service service = services.get(type);
            // Rebuilds only when no instance is kept, or when it stopped itself and is not bound.
            // A bound service keeps its instance even after stopSelf.
            if (service == null || shadowOf(service).isStoppedBySelf() && !bound.contains(type)) {
                service = Robolectric.buildService(type, intent).create().get();
                services.put(type, service);
            }
            // The startId field begins at 0 and is pre-incremented, so ids start at 1 and rise by
            // one across all services.
            service.onStartCommand(intent, 0, ++startId);
            // Idling after each delivery runs the work that onStartCommand posts; intents it
            // queues are picked up by the same loop.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static Class<? extends Service> serviceClass(Intent intent) throws Exception {
        // Needs an explicit component: getComponent() gives null for an implicit intent.
        return Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
    }

    /**
     * Keyed by service class, so at most one instance per class is kept and a rebuild replaces it.
     */
    private final Map<Class<?>, Service> services = new HashMap<>();
    private final Set<Class<?>> bound = new HashSet<>();
    private int startId;

    /**
     * A view that is not VISIBLE is skipped together with its whole subtree. Empty texts are
     * skipped too, and the order is depth-first by child index.
     */
    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
