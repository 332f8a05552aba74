/*
 * Drives ExampleActivity end to end: an eight-character password yields the encrypted result text,
 * and after clearText a three-character one yields the length error.
 */
package cfca.mobile.sip.example;

import static cfca.mobile.sip.SipBoxDriver.*;
import static org.junit.Assert.*;

import android.widget.PopupWindow;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ExampleActivityTest {

    @Test
    public void typedPasswordShowsEncryptedResultAndShortOneItsError() {
        ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();

        PopupWindow popup = touch(activity.sipBox);
        type(popup, "pass1234");
        click(popup, 101);
        String shown = activity.resultView.getText().toString();
        System.out.println(shown);
        // 171 Base64 characters plus one '=' make 172 characters, the encoding of 128 bytes: 43
        // groups of four for 42 full triples and two leftover bytes.
        assertTrue(shown.matches("encrypted password: [A-Za-z0-9+/]+=*\nencrypted iv: [A-Za-z0-9+/]{171}="));

        activity.sipBox.clearText();
        popup = touch(activity.sipBox);
        type(popup, "abc");
        click(popup, 101);
        System.out.println(activity.resultView.getText());
        // Code -7 and the 6-to-8 message follow from the limits set in onCreate.
        assertEquals("error -7: 口令长度应在6到8之间", activity.resultView.getText().toString());
    }
}
