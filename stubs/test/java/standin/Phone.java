package standin;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.AdapterView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the phone around the app under Robolectric (the host here): its settings (Bluetooth
 * LE present, coarse location granted, GPS on), the tap on the launcher icon, the services the app
 * asks to start, time passing, and a finger on the screen. Used by the launcher and the tests.
 */
public final class Phone {

    private Phone() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The phone's part before the app's screen opens; without Bluetooth LE the feature is absent. */
    public static void setUp(boolean bluetoothLe) {
        DeviceStandIn.reset();
        shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, bluetoothLe);
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager locationManager = app().getSystemService(LocationManager.class);
        shadowOf(locationManager).setLocationEnabled(true);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    /** Opens the app's launcher activity from the manifest, as a tap on its icon does. */
    @SuppressWarnings("unchecked")
    public static ActivityController<Activity> tapIcon() throws ClassNotFoundException {
        Intent launch = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        Class<? extends Activity> activity = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        return (ActivityController<Activity>) Robolectric.buildActivity(activity, launch).setup();
    }

    /** Creates and starts each service the app asked for, as the system would. */
    @SuppressWarnings("unchecked")
    public static List<Service> startServices() throws ClassNotFoundException {
        List<Service> services = new ArrayList<>();
        Intent intent;
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            Class<? extends Service> service = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            services.add(Robolectric.buildService(service, intent).create().startCommand(0, 1).get());
        }
        return services;
    }

    /** Lets ms pass, on the clock and on the main looper as well as for the app's own threads. */
    public static void run(long ms) {
        for (long passed = 0; passed < ms; passed += 10) {
            SystemClock.sleep(0);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The root views of every window on screen, the activity's and the dialogs' alike. */
    public static List<View> windows() {
        List<View> views = ReflectionHelpers.getField(WindowManagerGlobal.getInstance(), "mViews");
        return new ArrayList<>(views);
    }

    /** Every shown text view, in every window, top window last. */
    public static List<TextView> texts() {
        List<TextView> texts = new ArrayList<>();
        for (View root : windows()) {
            collect(root, texts);
        }
        return texts;
    }

    private static void collect(View view, List<TextView> texts) {
        if (view.getVisibility() != View.VISIBLE || view.getAlpha() == 0) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add((TextView) view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    public static TextView find(String text) {
        return find(text, 1);
    }

    /** The nth (from 1) shown text view with this text, in the top-most window that has one; null if none. */
    public static TextView find(String text, int nth) {
        TextView found = null;
        for (View root : windows()) {
            List<TextView> texts = new ArrayList<>();
            collect(root, texts);
            int seen = 0;
            for (TextView view : texts) {
                if (view.getText().toString().equals(text) && ++seen == nth) {
                    found = view;
                    break;
                }
            }
        }
        return found;
    }

    /** Taps a view: a list row is chosen through its list, anything else is clicked. */
    public static void tap(View view) {
        View child = view;
        for (View parent = parent(view); parent != null; child = parent, parent = parent(parent)) {
            if (parent instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) parent;
                int position = list.getPositionForView(child);
                list.performItemClick(child, position, list.getItemIdAtPosition(position));
                run(50);
                return;
            }
        }
        view.performClick();
        run(50);
    }

    /** Taps the nth shown text; fails when nothing on screen shows it. */
    public static void tap(String text, int nth) {
        TextView view = find(text, nth);
        if (view == null) {
            throw new AssertionError("nothing on screen shows \"" + text + "\"; shown: " + shown());
        }
        tap(view);
    }

    /** Holds a finger on a list row until the list reacts. */
    public static void tap(String text) {
        tap(text, 1);
    }

    public static void longPress(String text) {
        TextView view = find(text);
        View child = view;
        for (View parent = parent(view); parent != null; child = parent, parent = parent(parent)) {
            if (parent instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) parent;
                int position = list.getPositionForView(child);
                list.getOnItemLongClickListener().onItemLongClick(list, child, position, list.getItemIdAtPosition(position));
                run(50);
                return;
            }
        }
        throw new AssertionError("\"" + text + "\" is not a list row");
    }

    /** A tap at (x, y) in a 0..1000 space over the view, as on a drawn control. */
    public static void touch(View view, int x, int y) {
        float px = view.getWidth() * x / 1000f;
        float py = view.getHeight() * y / 1000f;
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, px, py, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, px, py, 0));
        run(50);
    }

    public static String shown() {
        StringBuilder builder = new StringBuilder();
        for (TextView view : texts()) {
            builder.append(builder.length() > 0 ? " | " : "").append(view.getText());
        }
        return builder.toString();
    }

    private static View parent(View view) {
        return view.getParent() instanceof View ? (View) view.getParent() : null;
    }
}
