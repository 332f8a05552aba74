/*
 * Handles the shift key: moves shiftState from 0 to 1 to 2 and back to 0, changes the case of the
 * letter labels, then updates which layer is visible and the shift icon.
 */
package cfca.mobile.sip;

import android.view.View;

final class ShiftClickListener
    implements View.OnClickListener
{
  private KeyboardLayout keyboard;

  ShiftClickListener(KeyboardLayout keyboardLayout)
  {
    keyboard = keyboardLayout;
  }

  public final void onClick(View view)
  {
    if (this.keyboard.shiftState == 2) {
      keyboard.shiftState = 0;
    } else {
      this.keyboard.shiftState += 1;
    }
    for (int i = 0; i < this.keyboard.letterButtons.size(); i++)
    {
      char letter = this.keyboard.letterButtons.get(i).getText().charAt(0);
      if (this.keyboard.shiftState == 1) {
        // Subtracting 32 turns 'a' (97) into 'A' (65); state 2 leaves the labels unchanged.
        this.keyboard.letterButtons.get(i).setText(String.valueOf((char) (letter - ' ')));
      }
      if (this.keyboard.shiftState == 0) {
        this.keyboard.letterButtons.get(i).setText(String.valueOf((char) (letter + ' ')));
      }
    }
    this.keyboard.updateKeyVisibility();
    this.keyboard.refreshShiftImage();
  }
}
