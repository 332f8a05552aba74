/*
 * Handles the done key by calling hideSecurityKeyBoard and then clickDoneButton on the keyboard's
 * SipBox.
 */
package cfca.mobile.sip;

import android.view.View;

final class DoneClickListener
    implements View.OnClickListener
{
  private KeyboardLayout keyboard;

  DoneClickListener(KeyboardLayout keyboardLayout)
  {
    keyboard = keyboardLayout;
  }

  public final void onClick(View view)
  {
    this.keyboard.sipBox.hideSecurityKeyBoard();
    this.keyboard.sipBox.clickDoneButton();
  }
}
