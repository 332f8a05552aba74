/*
 * Test helpers that operate a SipBox through its real views. touch sends one ACTION_DOWN and
 * returns the popup Robolectric last saw shown, type and key find keys by caption, and password
 * reads the stored password through reflection. Because keys are shuffled, tests must type by
 * caption rather than by fixed id.
 */
package cfca.mobile.sip;

import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.PopupWindow;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;

/**
 * Drives a SipBox as a user does: touches it and clicks the popup keyboard's keys by their view ids.
 */
public final class SipBoxDriver {

    private SipBoxDriver() {
    }

    /** Touches the box and returns the popup keyboard that it shows. */
    public static PopupWindow touch(SipBox box) {
        long now = SystemClock.uptimeMillis();
        box.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        // Relies on the box showing its popup on ACTION_DOWN alone; no ACTION_UP is sent.
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    /** Clicks, for each character, the visible key that shows it (digits 991-1000, letters 1001-1026, symbols from 2027). */
    public static void type(PopupWindow popup, String characters) {
        for (char c : characters.toCharArray()) {
            key(popup, c).performClick();
        }
    }

    public static Button key(PopupWindow popup, char c) {
        for (int id = 991; id <= 2059; id++) {
            View view = popup.getContentView().findViewById(id);
            // isShown is false when the key or an ancestor is not visible, so keys hidden by the
            // current shift mode never match.
            if (view instanceof Button && view.isShown() && ((Button) view).getText().toString().equals(String.valueOf(c))) {
                return (Button) view;
            }
        }
        throw new AssertionError("no visible key " + c);
    }

    public static void click(PopupWindow popup, int id) {
        popup.getContentView().findViewById(id).performClick();
    }

    /** The password that the box keeps encrypted in memory. */
    static String password(SipBox box) throws Exception {
        // Calls the private decryptPassword by name, so renaming it breaks these tests.
        Method decrypt = SipBox.class.getDeclaredMethod("decryptPassword");
        decrypt.setAccessible(true);
        return (String) decrypt.invoke(box);
    }
}
