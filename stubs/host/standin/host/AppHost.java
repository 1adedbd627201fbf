package standin.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Binder;
import android.os.IInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSystemClock;

import standin.server.Main;

/**
 * Stand-in for Android, the app's host. Robolectric makes the Application from the manifest (MainApplication,
 * whose process is the main one) and runs its onCreate; this class does the rest of the system's part of a
 * start: it makes each service the app starts or binds (one instance each, on its first start or first use of
 * its binder, which CoreService hands to ChatServiceManager), hands it its start commands, starts the
 * manifest's launcher activity and runs the main thread. The stand-in servers run in this JVM and the app is
 * pointed at them (standin.server.Main.start()).
 * <p>
 * Run: {@code mvn -B test -Dtest=AppHost}. It prints the texts the window shows and draws the window into
 * target/app-window.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppHost {
    private static final Map<String, Service> services = new HashMap<>();
    private static int startId;
    /** The launched activity's window, drawn like a device's screen after each turn of the main thread. */
    private static View window;
    private static Bitmap frame;
    private static Canvas screen;

    @Test
    public void start() throws Exception {
        launch();
        System.out.println("Services running: " + services.keySet());
        System.out.println("The window shows:");
        for (String text : visibleTexts(window, new ArrayList<String>())) {
            System.out.println("  " + text);
        }
        File png = new File("target/app-window.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            frame.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("A picture of the window: " + png.getAbsolutePath());
    }

    /**
     * Starts the stand-in servers and the app after its Application: the services it asked for, then the
     * launcher activity. The app's clock runs with the real one from here on.
     */
    public static ActivityController<? extends Activity> launch() throws Exception {
        Main.start();
        services.clear();
        window = null;
        final Application app = RuntimeEnvironment.getApplication();
        Thread clock = new Thread("host clock") {
            @Override
            public void run() {
                // As on a device, time passes while the main thread works, so an animation that posts itself
                // until its Scroller is finished ends; the clock stops when the next test makes its own app.
                for (long last = System.nanoTime(), now; RuntimeEnvironment.getApplication() == app; last = now) {
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        return;
                    }
                    now = System.nanoTime();
                    ShadowSystemClock.advanceBy(Duration.ofNanos(now - last));
                }
            }
        };
        clock.setDaemon(true);
        clock.start();
        for (ServiceInfo info : app.getPackageManager().getPackageInfo(app.getPackageName(),
                PackageManager.GET_SERVICES).services) {
            final ComponentName name = new ComponentName(app.getPackageName(), info.name);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent().setComponent(name), name,
                    new Binder() {
                        @Override
                        public IInterface queryLocalInterface(String descriptor) {
                            return service(name).onBind(new Intent().setComponent(name)).queryLocalInterface(descriptor);
                        }
                    });
        }
        run(100);
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<? extends Activity> activity = Robolectric.buildActivity(
                Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class), launcher).setup();
        window = activity.get().getWindow().getDecorView();
        frame = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        screen = new Canvas(frame);
        run(2000);
        return activity;
    }

    /**
     * Runs the main thread for about the given time, draws the window when it changed, and hands each service
     * start the app asks for to that service.
     */
    public static void run(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        do {
            for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
                service(intent.getComponent()).onStartCommand(intent, 0, ++startId);
            }
            shadowOf(Looper.getMainLooper()).idle();
            if (window != null && window.isDirty()) {
                // Drawing runs what views do per frame, such as a pager's or list's scroll (computeScroll).
                window.draw(screen);
            }
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
    }

    private static Service service(ComponentName name) {
        Service service = services.get(name.getClassName());
        if (service == null) {
            try {
                service = Robolectric.buildService(Class.forName(name.getClassName()).asSubclass(Service.class),
                        new Intent().setComponent(name)).create().get();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            services.put(name.getClassName(), service);
        }
        return service;
    }

    /** The texts of the views that are shown and not scrolled out of the window, in the order they are laid out. */
    public static List<String> visibleTexts(View view, List<String> texts) {
        if (view instanceof TextView && view.isShown() && view.getGlobalVisibleRect(new Rect())
                && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                visibleTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
        return texts;
    }
}
