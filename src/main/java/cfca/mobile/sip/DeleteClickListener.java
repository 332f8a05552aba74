/*
 * Handles the delete key: calls insertLetter(true, null) on the keyboard's SipBox, then removes
 * the first character of the box's text if there is one.
 */
package cfca.mobile.sip;

import android.text.Editable;
import android.view.View;

final class DeleteClickListener
    implements View.OnClickListener
{
  private KeyboardLayout keyboard;

  DeleteClickListener(KeyboardLayout keyboardLayout)
  {
    keyboard = keyboardLayout;
  }

  public final void onClick(View view)
  {
    Editable text = keyboard.sipBox.getText();
    keyboard.sipBox.insertLetter(true, null);
    if (text.length() > 0) {
      text.delete(0, 1);
    }
  }
}
