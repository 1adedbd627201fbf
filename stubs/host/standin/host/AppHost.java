package standin.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Binder;
import android.os.IInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSystemClock;

import cn.cyvetia.api.CacheManager;
import cn.cyvetia.api.ChatConnection;

import standin.server.Main;

/**
 * Stand-in for Android, the app's host. Robolectric makes the Application from the manifest (MainApplication,
 * whose process is the main one) and runs its onCreate; this class does the rest of the system's part of a
 * start: it makes each service the app starts or binds (one instance each, on its first start or first use of
 * its binder, which CoreService hands to ChatServiceManager), hands it its start commands, starts the
 * manifest's launcher activity and runs the main thread. Like the system it keeps the activities the app starts
 * on a stack: a started one is created and shown over the one that started it, and a finished one is destroyed and
 * its result handed to the one below. Intents that no activity of the app takes (camera, gallery, browser, dialer,
 * other apps) are not followed; they are kept in {@link #outside}. The stand-in servers run in this JVM and the app
 * is pointed at them (standin.server.Main.start()). The device's media store is MediaProvider.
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
    /** Whether an earlier test in this class loader started the app. */
    private static boolean launched;
    /** The app's activities, the one shown last. */
    private static final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    /** The intents the app started that go to other apps, in order. */
    public static final List<Intent> outside = new ArrayList<>();
    private static final Map<ActivityController<? extends Activity>, ShadowActivity.IntentForResult> requests =
            new HashMap<>();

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
        launched = true;
        Main.start();
        services.clear();
        stack.clear();
        requests.clear();
        outside.clear();
        window = null;
        final Application app = RuntimeEnvironment.getApplication();
        MediaProvider.install();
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
        show(activity);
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
            navigate();
            if (window != null && window.isDirty()) {
                // Drawing runs what views do per frame, such as a pager's or list's scroll (computeScroll).
                window.draw(screen);
            }
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
    }

    /**
     * On a device each start of the app is a new process. Robolectric runs the tests of a JVM in one class loader,
     * so after a test started the app, its singletons (a static field of the class's own type: user, chat
     * connection, location client, data repository...) would still hold that start's objects; before the next
     * test (NewProcess) they are dropped, to be made again on first use.
     */
    public static void newProcess() throws Exception {
        if (!launched) {
            return;
        }
        launched = false;
        // The event bus the app's screens and services registered with is the process's too.
        Field bus = EventBus.class.getDeclaredField("defaultInstance");
        bus.setAccessible(true);
        bus.set(null, null);
        String app = "cn/cyvetia/ph/MainApplication.class";
        Path classes = Paths.get(AppHost.class.getClassLoader().getResource(app).toURI());
        for (String part : app.split("/")) {
            classes = classes.getParent();
        }
        List<Path> files;
        try (Stream<Path> walk = Files.walk(classes)) {
            files = walk.filter(f -> f.toString().endsWith(".class")).collect(Collectors.toList());
        }
        for (Path file : files) {
            String name = classes.relativize(file).toString().replace(File.separatorChar, '.').replaceAll("\\.class$", "");
            if (!name.startsWith("cn.cyvetia.") && !name.startsWith("cn.mivolia.") && !name.startsWith("com.mivolia.")) {
                continue;
            }
            Class<?> type = Class.forName(name, false, AppHost.class.getClassLoader());
            for (Field field : type.getDeclaredFields()) {
                int modifiers = field.getModifiers();
                if (field.getType() == type && Modifier.isStatic(modifiers) && !Modifier.isFinal(modifiers)) {
                    field.setAccessible(true);
                    Object singleton = field.get(null);
                    // The process's end also ends its chat socket and its location requests.
                    if (singleton instanceof ChatConnection) {
                        ((ChatConnection) singleton).disconnect();
                    } else if (singleton instanceof CacheManager) {
                        ((CacheManager) singleton).stop();
                    }
                    field.set(null, null);
                }
            }
        }
    }

    /** Runs the main thread until the condition holds or the time is up; tells whether it holds. */
    public static boolean until(BooleanSupplier condition, long millis) throws InterruptedException {
        for (long end = System.currentTimeMillis() + millis; !condition.getAsBoolean(); ) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            run(50);
        }
        return true;
    }

    /** Runs the main thread until the activity on top is of the type; returns it, or fails when the time is up. */
    public static <T extends Activity> T shown(Class<T> type, long millis) throws InterruptedException {
        if (!until(() -> type.isInstance(top()), millis)) {
            throw new AssertionError(type.getSimpleName() + " over " + top());
        }
        return type.cast(top());
    }

    /** A finger's tap on the view: a touch down and up at its centre, dispatched through its window. */
    public static void tap(View view) throws InterruptedException {
        press(view, 0);
    }

    /** A finger held on the view past the long-press time, then lifted. */
    public static void longPress(View view) throws InterruptedException {
        press(view, ViewConfiguration.getLongPressTimeout() + 300);
    }

    private static void press(View view, long holdMillis) throws InterruptedException {
        // as a person looks before touching: the view shows, laid out (a dialog just opened is not yet)
        if (!until(() -> view.isShown() && view.getWidth() > 0 && view.getHeight() > 0, 5000)) {
            throw new AssertionError("not shown: " + view);
        }
        // and stands still: a touch on a list or page that is still scrolling stops the scroll instead
        int[] at = new int[2];
        int[] last = {Integer.MIN_VALUE, Integer.MIN_VALUE};
        until(() -> {
            view.getLocationInWindow(at);
            boolean still = at[0] == last[0] && at[1] == last[1];
            last[0] = at[0];
            last[1] = at[1];
            return still;
        }, 5000);
        float x = at[0] + view.getWidth() / 2f;
        float y = at[1] + view.getHeight() / 2f;
        View target = touched(view.getRootView(), (int) x, (int) y);
        if (target == null || !(related(target, view) || related(view, target))) {
            throw new AssertionError("a touch on " + view + " lands on " + target);
        }
        long down = SystemClock.uptimeMillis();
        view.getRootView().dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // The finger stays down for holdMillis of the device's clock while the main thread keeps turning, and what fell
        // due by then (a list's long press) runs before it lifts. A stall of a busy machine moves the clock while
        // nothing runs, so it counts as one turn at most.
        for (long held = 0, before = down, now; held < holdMillis; before = now) {
            run(20);
            now = SystemClock.uptimeMillis();
            held += Math.min(now - before, 50);
        }
        if (holdMillis > 0) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        long up = Math.max(SystemClock.uptimeMillis(), down + 50);
        view.getRootView().dispatchTouchEvent(MotionEvent.obtain(down, up, MotionEvent.ACTION_UP, x, y, 0));
        // a list's row click comes a moment after the finger lifts
        run(300);
    }

    /** The view that takes a touch at the window's point: the topmost clickable one (or list) under it, as a window hands it on. */
    private static View touched(View view, int x, int y) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        if (view.getVisibility() != View.VISIBLE || x < at[0] || y < at[1] || x >= at[0] + view.getWidth()
                || y >= at[1] + view.getHeight()) {
            return null;
        }
        for (int i = view instanceof ViewGroup ? ((ViewGroup) view).getChildCount() - 1 : -1; i >= 0; i--) {
            View child = touched(((ViewGroup) view).getChildAt(i), x, y);
            if (child != null) {
                return child;
            }
        }
        return view.isClickable() || view.isLongClickable() || view instanceof AdapterView ? view : null;
    }

    /** Whether the view is the other or lies inside it. */
    private static boolean related(View view, View other) {
        for (Object v = view; v instanceof View; v = ((View) v).getParent()) {
            if (v == other) {
                return true;
            }
        }
        return false;
    }

    /** The class names of the services running. */
    public static Set<String> running() {
        return services.keySet();
    }

    /** The activity shown on top. */
    public static Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    /** The texts the top activity's window shows. */
    public static List<String> visibleTexts() {
        return visibleTexts(window, new ArrayList<String>());
    }

    /** Does what the system does for the activities the app started and finished since the last turn. */
    private static void navigate() {
        if (stack.isEmpty()) {
            return;
        }
        ShadowActivity shadow = shadowOf(top());
        List<ShadowActivity.IntentForResult> started = new ArrayList<>();
        for (ShadowActivity.IntentForResult next; (next = shadow.getNextStartedActivityForResult()) != null; ) {
            started.add(0, next);
        }
        while (shadow.getNextStartedActivity() != null) {
            // the same starts, listed a second time without their request codes
        }
        Application app = RuntimeEnvironment.getApplication();
        for (ShadowActivity.IntentForResult start : started) {
            ResolveInfo info = app.getPackageManager().resolveActivity(start.intent, 0);
            if (info == null || !info.activityInfo.packageName.equals(app.getPackageName())) {
                System.out.println("Not followed, for another app: " + start.intent);
                outside.add(start.intent);
                continue;
            }
            Intent intent = new Intent(start.intent).setClassName(app, info.activityInfo.name);
            ActivityController<? extends Activity> below = stack.get(stack.size() - 1);
            if ((intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0
                    && below.get().getClass().getName().equals(info.activityInfo.name)) {
                below.newIntent(intent);
                continue;
            }
            try {
                ActivityController<? extends Activity> opened = Robolectric.buildActivity(
                        Class.forName(info.activityInfo.name).asSubclass(Activity.class), intent);
                below.pause();
                opened.create().start().postCreate(null).resume().visible();
                below.stop();
                requests.put(opened, start);
                show(opened);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        for (int i = stack.size() - 1; i > 0; i--) {
            ActivityController<? extends Activity> done = stack.get(i);
            if (!done.get().isFinishing()) {
                continue;
            }
            boolean shown = i == stack.size() - 1;
            stack.remove(i);
            ActivityController<? extends Activity> below = stack.get(i - 1);
            ShadowActivity.IntentForResult request = requests.remove(done);
            if (shown) {
                done.pause();
                if (request != null && request.requestCode >= 0) {
                    ShadowActivity result = shadowOf(done.get());
                    shadowOf(below.get()).receiveResult(request.intent, result.getResultCode(),
                            result.getResultIntent());
                }
                below.restart().resume();
                show(below);
            }
            done.stop().destroy();
        }
    }

    private static void show(ActivityController<? extends Activity> activity) {
        if (!stack.contains(activity)) {
            stack.add(activity);
        }
        window = activity.get().getWindow().getDecorView();
        frame = Bitmap.createBitmap(Math.max(1, window.getWidth()), Math.max(1, window.getHeight()),
                Bitmap.Config.ARGB_8888);
        screen = new Canvas(frame);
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
