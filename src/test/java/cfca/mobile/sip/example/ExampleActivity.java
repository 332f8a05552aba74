/*
 * Minimal host activity that configures a SipBox in onCreate, lays it out above a TextView and
 * acts as its delegator. Only afterClickDown does work: it calls getValue and shows either the two
 * Base64 strings or the CodeException's code and message.
 */
package cfca.mobile.sip.example;

import android.app.Activity;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

import cfca.mobile.exception.CodeException;
import cfca.mobile.sip.CFCASipDelegator;
import cfca.mobile.sip.SipBox;
import cfca.mobile.sip.SipResult;

import java.security.SecureRandom;

/**
 * Example: what an app writes to use SipBox. After Done it shows the encrypted result, or the error.
 */
public class ExampleActivity extends Activity implements CFCASipDelegator {

    SipBox sipBox;
    TextView resultView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sipBox = new SipBox(this);
        // The app's server issues the random key: Base64 of 16 random bytes.
        byte[] randomKey = new byte[16];
        new SecureRandom().nextBytes(randomKey);
        // getValue refuses with code -7 if this is never set.
        sipBox.setRandomKey_S(android.util.Base64.encodeToString(randomKey, android.util.Base64.NO_WRAP));
        // Allows letters and digits only, 6 to 8 characters long; input outside these limits makes
        // getValue throw instead of returning a result.
        sipBox.setPasswordRegularExpression("[a-zA-Z0-9]+");
        sipBox.setPasswordMinLength(6);
        sipBox.setPasswordMaxLength(8);
        sipBox.setSipDelegator(this);

        resultView = new TextView(this);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(sipBox);
        layout.addView(resultView);
        setContentView(layout);
    }

    public void beforeKeyboardShow(SipBox box, int keyboardHeight) {
    }

    public void afterKeyboardHidden(SipBox box, int keyboardHeight) {
    }

    public void afterClickDown(SipBox box) {
        try {
            // getValue runs only after Done, so the full typed password is validated and encrypted
            // at once.
            SipResult result = box.getValue();
            resultView.setText("encrypted password: " + result.getEncryptedPassword()
                    + "\nencrypted iv: " + result.getEncryptedIv());
        } catch (CodeException e) {
            resultView.setText("error " + e.getCode() + ": " + e.getMessage());
        }
    }
}
