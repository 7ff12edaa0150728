package standin;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;

/**
 * Starts the app under Robolectric as a phone would (see Phone), with the device stand-ins in
 * range, lets it run about 2 s, writes target/screen.png and prints the page title and the texts
 * shown. Optional -Dsteps="a;b;..." does what a user does, in order: "tap:TEXT[:N]" taps the (Nth)
 * shown text, "press:TEXT" holds a list row, "click:ID" clicks the view with that id name,
 * "touch:ID:X:Y" taps a drawn control at X,Y of 1000, "back" presses Back, "wait:MS" waits. Run by
 * its own command (see README); plain test runs leave it out.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

    @Test
    public void start() throws Exception {
        Phone.setUp(true);
        Activity activity = Phone.tapIcon().get();
        Phone.startServices();
        Phone.run(2000);
        int toasts = 0;
        for (String step : System.getProperty("steps", "").split(";")) {
            if (step.isBlank()) {
                continue;
            }
            System.out.println("> " + step);
            String[] parts = step.split(":");
            switch (parts[0]) {
                case "tap":
                    Phone.tap(parts[1], parts.length > 2 ? Integer.parseInt(parts[2]) : 1);
                    break;
                case "press":
                    Phone.longPress(parts[1]);
                    break;
                case "click":
                    Phone.tap(view(activity, parts[1]));
                    break;
                case "touch":
                    Phone.touch(view(activity, parts[1]), Integer.parseInt(parts[2]), Integer.parseInt(parts[3]));
                    break;
                case "back":
                    activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                    activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
                    break;
                case "wait":
                    Phone.run(Long.parseLong(parts[1]));
                    break;
                default:
                    throw new IllegalArgumentException("unknown step " + step);
            }
            Phone.run(500);
            System.out.println("  shown: " + Phone.shown());
            if (ShadowToast.shownToastCount() > toasts) {
                toasts = ShadowToast.shownToastCount();
                System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
            }
        }

        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        TextView title = activity.findViewById(id(activity, "activity_main_title"));
        System.out.println("Title: " + title.getText());
        System.out.println("Shown: " + Phone.shown());
        System.out.println("Screen: target/screen.png");
    }

    /** The view with this id name in the top-most window that holds one. */
    private static View view(Activity activity, String idName) {
        View found = null;
        for (View root : Phone.windows()) {
            View view = root.findViewById(id(activity, idName));
            found = view != null ? view : found;
        }
        if (found == null) {
            throw new IllegalArgumentException("no view " + idName + " on screen");
        }
        return found;
    }

    private static int id(Activity activity, String name) {
        return activity.getResources().getIdentifier(name, "id", activity.getPackageName());
    }
}
