/*
 * A PopupWindow type for the full security keyboard, built by KeyboardLayout with layout type 0
 * and cast back. Its static string segment is joined into the public key by SipBox.getValue.
 */
package cfca.mobile.sip;

import android.app.Activity;
import android.view.View;
import android.widget.PopupWindow;

/**
 * 安全键盘popup
 */
final class SecurityKeyBoardPopup extends PopupWindow {

    static String publicKeyTail = "fGdJ7XMzhMCsTk9o+E4vGM1m4X9OnLmCTD/YqA+DzN7qduLxfm9kL";

    SecurityKeyBoardPopup(View contentView, int width, int height) {
        super(contentView, width, height);
    }

    static SecurityKeyBoardPopup create(Activity activity, SipBox sipBox) {
        int keyboardType = 0;
        return (SecurityKeyBoardPopup) new KeyboardLayout(activity, sipBox).createKeyboard(keyboardType);
    }

}
