/*
 * Stands in for the phone the app runs on: under Robolectric it launches the app, runs its started
 * services, opens its started activities, completes its DownloadManager requests and shows its
 * screens. It plays the device's part and no more.
 */
package za.co.lannelor.stubs.device;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.DownloadManager;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.ThreadPoolExecutor;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Stands in for the phone the app runs on. Under Robolectric, startService, startActivity and
 * DownloadManager only record what was asked; this driver plays the device's part and no more:
 * it launches the manifest's launcher activity, runs started services (an IntentService's
 * onHandleIntent on a worker thread while the main looper is idled), opens started activities of
 * this app in the order they were started, completes DownloadManager requests (telling observers
 * of content://downloads/my_downloads as their bytes change) and tells the app with
 * ACTION_DOWNLOAD_COMPLETE.
 * It prints each screen that comes up and can save a PNG of the current one.
 */
public class Phone {

    /** Simulated time the phone lets pass, after the last piece of work, for delayed main-looper tasks. */
    private static final long HORIZON_MS = 10_000;
    /** Frames drawn at most while waiting for delayed tasks, should a view never stop asking for more. */
    private static final int MAX_FRAMES = 5_000;

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private final Set<Long> downloadsDone = new HashSet<>();
    private final List<Intent> otherApps = new ArrayList<>();
    private final List<Intent> servicesRun = new ArrayList<>();
    private boolean failDownloads;
    private boolean holdDownloads;
    private int changesSeen;
    private Bitmap frame;
    private String lastScreen = "";

    /** A phone with its shared storage mounted (Robolectric starts with it removed). */
    public Phone() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        clicksOn();
    }

    /**
     * Clicks work on a fresh start: ButterKnife's click listener turns clicks off until a runnable
     * it posts has run, and an earlier test's looper may have been reset with that still queued.
     */
    private static void clicksOn() {
        try {
            Field f = Class.forName("butterknife.internal.DebouncingOnClickListener").getDeclaredField("enabled");
            f.setAccessible(true);
            f.setBoolean(null, true);
        } catch (ReflectiveOperationException e) {
            // no ButterKnife on the class path
        }
    }

    /** Starts the manifest's launcher activity (MAIN/LAUNCHER of this package). */
    public Activity launch() {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(main, 0);
        if (found.isEmpty()) {
            throw new IllegalStateException("no MAIN/LAUNCHER activity in the manifest");
        }
        main.setComponent(new ComponentName(app.getPackageName(), found.get(0).activityInfo.name));
        main.setPackage(null);
        main.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        open(main);
        return current();
    }

    /** The activity on top, or null when none is left. */
    public Activity current() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    /** Intents no activity of this app answers (another app would open them), in order. */
    public List<Intent> otherAppIntents() {
        return otherApps;
    }

    /** The services the phone has run, in order. */
    public List<Intent> servicesRun() {
        return servicesRun;
    }

    /** While set, downloads end as failed instead of being fetched. */
    public void failDownloads(boolean fail) {
        failDownloads = fail;
    }

    /** While set, downloads stay running: none is completed until released. */
    public void holdDownloads(boolean hold) {
        holdDownloads = hold;
    }

    /**
     * Runs until nothing is left: idles the main looper, runs started services, opens started
     * activities, completes downloads, and lets delayed main-looper tasks come due (up to
     * HORIZON_MS of simulated time after the last work). Prints the screen when it changed.
     */
    public void runUntilIdle() {
        long quietSince = SystemClock.uptimeMillis();
        boolean waited = false;
        int frames = 0;
        while (true) {
            idleMain();
            if (step()) {
                quietSince = SystemClock.uptimeMillis();
                waited = false;
                frames = 0;
                continue;
            }
            if (backgroundBusy()) {
                pause(10);
                continue;
            }
            if (!waited) {
                waited = true;
                if (lateArrivals()) {
                    waited = false;
                    continue;
                }
            }
            render();
            Duration next = shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime();
            long now = SystemClock.uptimeMillis();
            // Delayed tasks due more than HORIZON_MS after the last work stay queued, where a
            // device's clock would reach them. A view that keeps redrawing stops after MAX_FRAMES
            // frames.
            if (next.isZero() || next.toMillis() > quietSince + HORIZON_MS || ++frames > MAX_FRAMES) {
                break;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.max(0, next.toMillis() - now)));
        }
        printScreen();
    }

    /** One round of device work; true when something was done. */
    private boolean step() {
        Intent service = shadowOf(app).getNextStartedService();
        if (service != null) {
            runService(service);
            return true;
        }
        // Robolectric hands started activities back newest first; the device opens them in order.
        List<Intent> activities = new ArrayList<>();
        for (Intent activity; (activity = shadowOf(app).getNextStartedActivity()) != null; ) {
            activities.add(0, activity);
        }
        for (Intent activity : activities) {
            open(activity);
        }
        if (!activities.isEmpty()) {
            return true;
        }
        // Downloads complete all at once in a single round, not as their bytes arrive on a device.
        return finishFinished() || deliverChanges() || (!holdDownloads && completeDownloads());
    }

    /**
     * Tells content observers of a change as the device does: a change to a uri also reaches the
     * observers of the uris under it (Robolectric tells only those of the uri and above it).
     */
    private boolean deliverChanges() {
        List<ShadowContentResolver.NotifiedUri> changes = shadowOf(app.getContentResolver()).getNotifiedUris();
        boolean did = false;
        try {
            Field observers = ShadowContentResolver.class.getDeclaredField("contentObservers");
            observers.setAccessible(true);
            for (; changesSeen < changes.size(); changesSeen++) {
                Uri changed = changes.get(changesSeen).uri;
                for (Object entry : (List<?>) observers.get(null)) {
                    Field uri = entry.getClass().getField("uri");
                    Field observer = entry.getClass().getField("observer");
                    uri.setAccessible(true);
                    observer.setAccessible(true);
                    Uri watched = (Uri) uri.get(entry);
                    if (Objects.equals(changed.getAuthority(), watched.getAuthority())
                            && watched.getPath().startsWith(changed.getPath() + "/")) {
                        ((ContentObserver) observer.get(entry)).dispatchChange(false, changed);
                        did = true;
                    }
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("content observers not reachable", e);
        }
        return did;
    }

    private void idleMain() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** True while an AsyncTask or a support loader's task is still at work off the main thread. */
    private static boolean backgroundBusy() {
        List<Executor> pools = new ArrayList<>();
        pools.add(AsyncTask.THREAD_POOL_EXECUTOR);
        try {
            Field f = Class.forName("android.support.v4.content.ModernAsyncTask").getField("THREAD_POOL_EXECUTOR");
            f.setAccessible(true);
            pools.add((Executor) f.get(null));
        } catch (ReflectiveOperationException e) {
            // no support loaders on the class path
        }
        for (Executor pool : pools) {
            ThreadPoolExecutor p = (ThreadPoolExecutor) pool;
            if (p.getActiveCount() > 0 || !p.getQueue().isEmpty()) {
                return true;
            }
        }
        return false;
    }

    /** Gives other threads (image loads, network callbacks) a moment to post to the main looper. */
    private static boolean lateArrivals() {
        for (int i = 0; i < 10; i++) {
            pause(10);
            if (!shadowOf(Looper.getMainLooper()).isIdle()) {
                return true;
            }
        }
        return false;
    }

    private static void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Opens an activity of this app as the device would: pause the top, start the new one, stop
     * the old; finished activities and, for FLAG_ACTIVITY_CLEAR_TASK, the whole old task go.
     */
    @SuppressWarnings("unchecked")
    private void open(Intent intent) {
        // Every open builds a new instance of the activity. Launch modes and flags other than
        // FLAG_ACTIVITY_CLEAR_TASK, such as FLAG_ACTIVITY_CLEAR_TOP or FLAG_ACTIVITY_SINGLE_TOP,
        // are not honoured as a device would honour them.
        ComponentName component = intent.getComponent();
        if (component != null && !app.getPackageName().equals(component.getPackageName())) {
            component = null; // an activity of another app
        } else if (component == null) {
            ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
            if (info != null && app.getPackageName().equals(info.activityInfo.packageName)) {
                component = new ComponentName(info.activityInfo.packageName, info.activityInfo.name);
            }
        }
        if (component == null) {
            // Nothing opens for another app's intent: it is only recorded, and this app's top
            // activity is never paused, as it would be on a device.
            otherApps.add(intent);
            System.out.println("[phone] for another app: " + intent + " data=" + intent.getData());
            return;
        }
        Class<? extends Activity> cls;
        try {
            cls = (Class<? extends Activity>) Class.forName(component.getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("activity class missing: " + component, e);
        }
        ActivityController<? extends Activity> below = stack.isEmpty() ? null : stack.get(stack.size() - 1);
        if (below != null) {
            printScreen(); // the last state of the screen being left
            below.pause();
        }
        System.out.println("[phone] open " + cls.getSimpleName() + " " + intent);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).create();
        // an activity that finishes in onCreate is never shown
        boolean shown = !controller.get().isFinishing();
        if (shown) {
            controller.start().postCreate(null).resume().visible();
            stack.add(controller);
        } else {
            controller.destroy();
        }
        boolean clearTask = (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0;
        if (below != null) {
            if (shown || clearTask || below.get().isFinishing()) {
                below.stop();
            } else {
                below.resume();
            }
        }
        for (ActivityController<? extends Activity> old : new ArrayList<>(stack)) {
            if (old != controller && (clearTask || old.get().isFinishing())) {
                stack.remove(old);
                old.destroy();
            }
        }
        if (shown) {
            idleMain();
            printScreen();
        }
    }

    /** Destroys finished activities; when the top one went, the one below comes back. */
    private boolean finishFinished() {
        boolean did = false;
        for (int i = stack.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> c = stack.get(i);
            if (!c.get().isFinishing()) {
                continue;
            }
            boolean top = i == stack.size() - 1;
            stack.remove(i);
            did = true;
            if (!top) {
                c.destroy();
                continue;
            }
            c.pause();
            if (!stack.isEmpty()) {
                // With no activity left nothing comes up, where a device would show its home
                // screen.
                stack.get(stack.size() - 1).restart().resume(); // restart() also starts it (sdk > 27)
            }
            c.stop().destroy();
            printScreen();
        }
        return did;
    }

    /** Runs a started service; an IntentService's onHandleIntent runs on a worker thread. */
    @SuppressWarnings("unchecked")
    private void runService(Intent intent) {
        ComponentName component = intent.getComponent();
        if (component == null) {
            ResolveInfo info = app.getPackageManager().resolveService(intent, 0);
            if (info == null) {
                System.out.println("[phone] no service for " + intent);
                return;
            }
            component = new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name);
        }
        Class<? extends Service> cls;
        try {
            cls = (Class<? extends Service>) Class.forName(component.getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("service class missing: " + component, e);
        }
        System.out.println("[phone] service " + cls.getSimpleName() + " " + intent.getExtras());
        servicesRun.add(intent);
        ServiceController<? extends Service> controller = Robolectric.buildService(cls, intent).create();
        Service service = controller.get();
        if (!(service instanceof IntentService)) {
            // A service that is not an IntentService gets this one onStartCommand and is never
            // stopped or destroyed here, even if it calls stopSelf.
            controller.startCommand(0, 1);
            return;
        }
        Throwable[] failure = new Throwable[1];
        // onHandleIntent is called directly, skipping onStartCommand and the IntentService's own
        // worker. The caller blocks, idling the main looper, until it returns, and a crash is
        // rethrown to the test instead of ending the app.
        Thread worker = new Thread(() -> {
            try {
                Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(service, intent);
            } catch (java.lang.reflect.InvocationTargetException e) {
                failure[0] = e.getCause();
            } catch (Throwable e) {
                failure[0] = e;
            }
        }, "IntentService[" + cls.getSimpleName() + "]");
        worker.start();
        while (worker.isAlive()) {
            idleMain();
            try {
                worker.join(5);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }
        idleMain();
        // The IntentService is destroyed after one intent, where a device keeps it running for
        // intents queued meanwhile.
        controller.destroy();
        if (failure[0] != null) {
            throw new RuntimeException(cls.getSimpleName() + " crashed", failure[0]);
        }
    }

    /**
     * Shows each held download part way: fetches its file and reports the given share of its
     * bytes as downloaded so far, the download still running, then runs until idle.
     */
    public void downloadsPartWay(int percent) {
        DownloadManager dm = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        try (Cursor c = dm.query(new DownloadManager.Query())) {
            while (c.moveToNext()) {
                long id = c.getLong(c.getColumnIndex(DownloadManager.COLUMN_ID));
                ShadowDownloadManager.ShadowRequest r = shadowOf(shadowOf(dm).getRequest(id));
                if (ended(r)) {
                    continue;
                }
                // The whole file is fetched first, and only the reported byte count is partial.
                long size = fetch(r.getUri(), r.getDestination());
                r.setTotalSize(size);
                r.setBytesSoFar(size * percent / 100);
                r.setStatus(DownloadManager.STATUS_RUNNING);
                downloadChanged(id);
            }
        }
        runUntilIdle();
    }

    /**
     * Tells the observers of content://downloads/my_downloads that a download changed, from
     * another thread, as the device's download provider does.
     */
    private void downloadChanged(long id) {
        Thread provider = new Thread(() -> app.getContentResolver().notifyChange(
                Uri.parse("content://downloads/my_downloads/" + id), null), "DownloadProvider");
        provider.start();
        try {
            // The caller waits for the notifying thread, unlike a device's download provider,
            // which runs apart from the app.
            provider.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Completes every pending download not yet done: fetches it into its destination, or fails it. */
    private boolean completeDownloads() {
        DownloadManager dm = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        ShadowDownloadManager shadow = shadowOf(dm);
        List<Long> ids = new ArrayList<>();
        try (Cursor c = dm.query(new DownloadManager.Query())) {
            while (c.moveToNext()) {
                ids.add(c.getLong(c.getColumnIndex(DownloadManager.COLUMN_ID)));
            }
        }
        boolean did = false;
        for (long id : ids) {
            // Each download id is tried only once, so a failed download is never retried later, as
            // a device's download manager may do after network errors.
            if (!downloadsDone.add(id)) {
                continue;
            }
            DownloadManager.Request request = shadow.getRequest(id);
            if (request == null) {
                continue;
            }
            ShadowDownloadManager.ShadowRequest r = shadowOf(request);
            if (ended(r)) {
                continue;
            }
            // The fetch runs on this thread and blocks the test until the body has been copied.
            long size = failDownloads ? -1 : fetch(r.getUri(), r.getDestination());
            if (size >= 0) {
                r.setTotalSize(size);
                r.setBytesSoFar(size);
                r.setStatus(DownloadManager.STATUS_SUCCESSFUL);
            } else {
                r.setStatus(DownloadManager.STATUS_FAILED);
            }
            downloadChanged(id);
            System.out.println("[phone] download " + id + " " + r.getUri() + " -> " + r.getDestination()
                    + (size >= 0 ? " (" + size + " bytes)" : " FAILED"));
            Intent done = new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
            done.setPackage(app.getPackageName());
            done.putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id);
            app.sendBroadcast(done);
            did = true;
        }
        return did;
    }

    /** True when the download ended already, or is held paused by the device. */
    private static boolean ended(ShadowDownloadManager.ShadowRequest r) {
        int status = r.getStatus();
        // A paused download is skipped for good, where a device resumes it once its condition
        // clears.
        return status == DownloadManager.STATUS_PAUSED || status == DownloadManager.STATUS_FAILED
                || status == DownloadManager.STATUS_SUCCESSFUL;
    }

    /** Copies the uri's body into the destination file; the byte count, or -1 when it fails. */
    private static long fetch(Uri from, Uri to) {
        if (from == null || to == null) {
            return -1;
        }
        File file = new File(to.getPath());
        File dir = file.getParentFile();
        if (dir != null) {
            dir.mkdirs();
        }
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(from.toString()).openConnection();
            try {
                // Only a 200 answer counts, and any other status fails the download at once.
                if (connection.getResponseCode() != 200) {
                    return -1;
                }
                long total = 0;
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                    byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        out.write(buffer, 0, n);
                        total += n;
                    }
                }
                return total;
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            System.out.println("[phone] download failed: " + e);
            return -1;
        }
    }

    /** The current screen: its activity, title and the texts visible on it. */
    public String screen() {
        Activity activity = current();
        if (activity == null) {
            return "(no screen)";
        }
        StringBuilder text = new StringBuilder(activity.getClass().getSimpleName())
                .append(" \"").append(activity.getTitle()).append('"');
        for (String s : texts(activity)) {
            text.append("\n  | ").append(s);
        }
        return text.toString();
    }

    /** The texts of the TextViews and Buttons shown on the activity, in view order. */
    public static List<String> texts(Activity activity) {
        return texts(activity.getWindow().getDecorView());
    }

    /** The texts of the visible TextViews and Buttons in the view and under it, in view order. */
    public static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        collect(view, out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) {
                out.add(text.toString());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), out);
            }
        }
    }

    /** Prints the current screen when it differs from the last one printed. */
    public void printScreen() {
        String now = screen();
        if (!now.equals(lastScreen)) {
            lastScreen = now;
            System.out.println("[phone] screen: " + now);
        }
    }

    /**
     * Draws the current window, as the display does each frame: views that animate by drawing
     * (a drawer sliding shut, a scroller settling) go on only when drawn.
     */
    private void render() {
        Activity activity = current();
        if (activity == null) {
            return;
        }
        View decor = activity.getWindow().getDecorView();
        if (decor.getWidth() == 0 || decor.getHeight() == 0) {
            return;
        }
        if (frame == null || frame.getWidth() != decor.getWidth() || frame.getHeight() != decor.getHeight()) {
            frame = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        }
        // The frame is drawn offscreen only to move drawing-driven animations on, and nothing is
        // displayed.
        decor.draw(new Canvas(frame));
    }

    /** Presses the home key: the app's top screen is paused and stopped, the app in the background. */
    public void home() {
        stack.get(stack.size() - 1).pause().stop();
    }

    /** Brings the app back from the background: its top screen is started and resumed again. */
    public void returnToApp() {
        stack.get(stack.size() - 1).restart().resume(); // restart() also starts it (sdk > 27)
    }

    /** Presses the back key on the current screen and runs until idle. */
    public void pressBack() {
        // onBackPressed is called directly, so the window's key dispatch, onKeyDown and onKeyUp
        // never see a back key as they would on a device.
        current().onBackPressed();
        runUntilIdle();
    }

    /** Draws the current activity's window into a PNG (needs @GraphicsMode(NATIVE) for real pixels). */
    public void saveScreenshot(File file) throws IOException {
        View decor = current().getWindow().getDecorView();
        // A window that was never laid out is measured and laid out at the display's full size
        // before it is drawn.
        if (decor.getWidth() == 0 || decor.getHeight() == 0) {
            android.util.DisplayMetrics m = app.getResources().getDisplayMetrics();
            decor.measure(View.MeasureSpec.makeMeasureSpec(m.widthPixels, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(m.heightPixels, View.MeasureSpec.EXACTLY));
            decor.layout(0, 0, m.widthPixels, m.heightPixels);
        }
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File dir = file.getParentFile();
        if (dir != null) {
            dir.mkdirs();
        }
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
