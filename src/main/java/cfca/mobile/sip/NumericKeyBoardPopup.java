/*
 * A PopupWindow type for the numeric keypad. create asks KeyboardLayout for layout type 1 and
 * casts the result, so that call must return this class for type 1.
 */
package cfca.mobile.sip;

import android.app.Activity;
import android.view.View;
import android.widget.PopupWindow;

/**
 * 数字键盘popup
 */
final class NumericKeyBoardPopup extends PopupWindow {

    NumericKeyBoardPopup(View contentView, int width, int height) {
        super(contentView, width, height);
    }

    static NumericKeyBoardPopup create(Activity activity, SipBox sipBox) {
        int keyboardType = 1;
        return (NumericKeyBoardPopup) new KeyboardLayout(activity, sipBox).createKeyboard(keyboardType);
    }

}
