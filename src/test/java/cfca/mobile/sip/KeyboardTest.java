/*
 * Robolectric tests of the popup keyboard that SipBox opens on touch: key layout and shuffling,
 * the length limit, delete, the shift cycle, key preview, and the ways the popup closes. The box
 * sits after a plain EditText so focus can move away, and a recording delegator appends each
 * callback to events, so tests can assert which callbacks fired and in what order. Key ids used
 * throughout are 991-1000 for digits, 1001-1026 for letters, 1027 for shift, 2027 onward for
 * symbols, 100 for delete, 101 for done and 102 for cancel.
 */
package cfca.mobile.sip;

import static cfca.mobile.sip.SipBoxDriver.*;
import static org.junit.Assert.*;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

@RunWith(RobolectricTestRunner.class)
public class KeyboardTest {

    private Activity activity;
    private SipBox box;
    private EditText other;
    private final List<String> events = new ArrayList<>();

    @Before
    public void createBox() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        box = new SipBox(activity);
        other = new EditText(activity);
        LinearLayout layout = new LinearLayout(activity);
        layout.addView(other);
        layout.addView(box);
        activity.setContentView(layout);
        box.setSipDelegator(new CFCASipDelegator() {
            public void beforeKeyboardShow(SipBox sipBox, int height) {
                events.add("show " + height);
            }

            public void afterKeyboardHidden(SipBox sipBox, int height) {
                events.add("hidden " + height);
            }

            public void afterClickDown(SipBox sipBox) {
                events.add("done");
            }
        });
    }

    /**
     * Concatenates the button captions for ids from through to, in id order.
     */
    private static String labels(PopupWindow popup, int from, int to) {
        StringBuilder labels = new StringBuilder();
        for (int id = from; id <= to; id++) {
            labels.append(((Button) popup.getContentView().findViewById(id)).getText());
        }
        return labels.toString();
    }

    /**
     * Keys are shuffled, so captions are sorted before being compared with the full set.
     */
    private static String sorted(String s) {
        char[] chars = s.toCharArray();
        Arrays.sort(chars);
        return new String(chars);
    }

    @Test
    public void touchOpensFullKeyboardWithDigitsAndLetters() {
        PopupWindow popup = touch(box);
        assertTrue(popup instanceof SecurityKeyBoardPopup);
        assertTrue(popup.isShowing());
        // beforeKeyboardShow receives the popup's own height.
        assertEquals("show " + popup.getHeight(), events.get(events.size() - 1));
        assertEquals("0123456789", sorted(labels(popup, 991, 1000)));
        assertEquals("abcdefghijklmnopqrstuvwxyz", sorted(labels(popup, 1001, 1026)));
    }

    @Test
    public void numericPadTypesDeletesAndIsShuffledEachBuild() throws Exception {
        box.setKeyBoardType(1);
        PopupWindow popup = touch(box);
        assertTrue(popup instanceof NumericKeyBoardPopup);
        assertEquals("0123456789", sorted(labels(popup, 991, 1000)));
        type(popup, "907");
        // Delete drops the last digit, so 907 becomes 90, and the box shows one asterisk per kept
        // character.
        click(popup, 100);
        assertEquals("90", password(box));
        assertEquals("**", box.getText().toString());
        // Done closes the popup and fires afterClickDown.
        click(popup, 101);
        assertFalse(popup.isShowing());
        assertEquals("done", events.get(events.size() - 1));

        Set<String> orders = new TreeSet<>();
        // This relies on the shuffle producing at least two different digit orders in three
        // builds.
        for (int i = 0; i < 3; i++) {
            orders.add(labels(NumericKeyBoardPopup.create(activity, box), 991, 1000));
        }
        assertTrue(orders.size() > 1);
    }

    @Test
    public void typingStopsAtMaxLength() throws Exception {
        PopupWindow popup = touch(box);
        // With no maximum set, ten typed characters stop at eight.
        type(popup, "a1b2c3d4e5");
        assertEquals("********", box.getText().toString());
        assertEquals("a1b2c3d4", password(box));

        box.clearText();
        box.setPasswordMaxLength(3);
        // After the maximum is lowered to 3, the fourth character is ignored.
        type(popup, "xyzw");
        assertEquals("***", box.getText().toString());
        assertEquals("xyz", password(box));
    }

    @Test
    public void deleteRemovesLastCharacterAndLeavesEmptyBox() throws Exception {
        PopupWindow popup = touch(box);
        // Delete on an empty box does nothing, and the stored password stays null rather than
        // empty.
        click(popup, 100);
        assertEquals("", box.getText().toString());
        assertNull(password(box));
        type(popup, "qw");
        click(popup, 100);
        assertEquals("*", box.getText().toString());
        assertEquals("q", password(box));
    }

    @Test
    public void shiftCyclesUpperSymbolsAndLower() throws Exception {
        PopupWindow popup = touch(box);
        ImageButton shift = popup.getContentView().findViewById(1027);
        BitmapDrawable lower = (BitmapDrawable) shift.getDrawable();

        // Shift cycles from lower to upper to symbols and back to lower; typing between presses
        // shows that each mode's keys go into the password unchanged, giving Q@q.
        click(popup, 1027);
        assertEquals("ABCDEFGHIJKLMNOPQRSTUVWXYZ", sorted(labels(popup, 1001, 1026)));
        type(popup, "Q");
        BitmapDrawable upper = (BitmapDrawable) shift.getDrawable();

        click(popup, 1027);
        // In symbol mode the digit and letter keys are hidden, not removed.
        assertEquals(View.INVISIBLE, popup.getContentView().findViewById(991).getVisibility());
        assertEquals(View.INVISIBLE, popup.getContentView().findViewById(1001).getVisibility());
        StringBuilder symbols = new StringBuilder();
        // The 32 symbols sit in 33 ids, so one id finds no view and is skipped.
        for (int id = 2027; id <= 2059; id++) {
            View key = popup.getContentView().findViewById(id);
            if (key != null) {
                assertEquals(View.VISIBLE, key.getVisibility());
                symbols.append(((Button) key).getText());
            }
        }
        // The captions in id order equal the four KeyLabels symbol rows joined.
        assertEquals("!\"#$%&'()*+,-./:;<=>?@[\\]^_`{|}~", symbols.toString());
        type(popup, "@");
        BitmapDrawable symbol = (BitmapDrawable) shift.getDrawable();

        click(popup, 1027);
        assertEquals("abcdefghijklmnopqrstuvwxyz", sorted(labels(popup, 1001, 1026)));
        type(popup, "q");
        assertEquals("Q@q", password(box));
        // The shift icon differs in each mode and returns to the lowercase bitmap after a full
        // cycle.
        assertFalse(lower.getBitmap().sameAs(upper.getBitmap()));
        assertFalse(upper.getBitmap().sameAs(symbol.getBitmap()));
        assertTrue(lower.getBitmap().sameAs(((BitmapDrawable) shift.getDrawable()).getBitmap()));
    }

    @Test
    public void pressingKeyShowsPreviewUntilReleased() throws Exception {
        PopupWindow popup = touch(box);
        ViewGroup content = (ViewGroup) popup.getContentView();
        // The preview is the DigitView among the popup's direct children; if there are several,
        // the last one found wins.
        DigitView preview = null;
        for (int i = 0; i < content.getChildCount(); i++) {
            if (content.getChildAt(i) instanceof DigitView) {
                preview = (DigitView) content.getChildAt(i);
            }
        }
        Field text = DigitView.class.getDeclaredField("text");
        text.setAccessible(true);
        View key = key(popup, 'g');
        long now = SystemClock.uptimeMillis();
        // A press shows the preview with the pressed key's caption, read from DigitView's private
        // text field; release hides it.
        key.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        assertEquals(View.VISIBLE, preview.getVisibility());
        assertEquals("g", text.get(preview));
        key.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
        assertEquals(View.INVISIBLE, preview.getVisibility());
    }

    @Test
    public void doneHidesThenReportsHeightAndClick() {
        PopupWindow popup = touch(box);
        // Cleared so that only the callbacks caused by Done are checked.
        events.clear();
        click(popup, 101);
        assertFalse(popup.isShowing());
        // afterKeyboardHidden, with the popup height, comes before afterClickDown.
        assertEquals(List.of("hidden " + popup.getHeight(), "done"), events);
    }

    @Test
    public void cancelBackKeyAndFocusLossHideWithoutDone() {
        PopupWindow popup = touch(box);
        click(popup, 102);
        assertFalse(popup.isShowing());

        // Touching again reshows the same popup instance, since the first reference is showing
        // again.
        touch(box);
        assertTrue(popup.isShowing());
        // The box consumes Back and closes the keyboard.
        assertTrue(box.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertFalse(popup.isShowing());

        touch(box);
        other.requestFocus();
        assertFalse(popup.isShowing());
        // Cancel, Back and focus loss each close the keyboard without afterClickDown.
        assertFalse(events.contains("done"));
    }
}
