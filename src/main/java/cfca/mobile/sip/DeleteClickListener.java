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

  public final void onClick(View paramView)
  {
    // insertLetter hears every delete, even on an empty field. Removing the first "*" is enough,
    // since all visible characters match.
    Editable localEditable = keyboard.sipBox.getText();
    keyboard.sipBox.insertLetter(true, null);
    if (localEditable.length() > 0) {
      localEditable.delete(0, 1);
    }
  }
}
