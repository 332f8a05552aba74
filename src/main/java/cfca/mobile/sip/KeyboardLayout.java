/*
 * Builds a password keyboard in code as one RelativeLayout shown in a popup: a numeric pad when
 * the mode is 1, otherwise a keyboard with a shuffled digit row, letter rows and a symbol layer.
 * createKeyboard derives every size from the screen width, creates the control keys, then adds
 * rows whose placement rules point at fixed view ids (100 delete, 101 done, 102 cancel, 991-1000
 * digits, 1001 onward letters, 1027 shift, 2027 onward symbols). A character key's click passes
 * its label to SipBox.insertLetter and inserts an asterisk into the box's text. shiftState,
 * changed by ShiftClickListener, picks the shift icon and, through updateKeyVisibility, which key
 * layer is shown.
 */
package cfca.mobile.sip;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import java.io.IOException;
import java.io.InputStream;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

final class KeyboardLayout
{
  // 安全键盘布局
  private RelativeLayout layout;
  // 键盘父容器
  SipBox sipBox;
  // 键盘模式
  private int keyboardMode = 1;
  // 按键背景图片
  private HashMap<String, Drawable> drawableCache = new HashMap<String, Drawable>();
  // 数字键盘和安全键盘宽度
  private int screenWidth;
  // 完成键字号
  private int doneTextSize = 1;
  // 普通按键字号
  private int keyTextSize = 3;
  // 删除键
  private ImageButton deleteButton;
  // 数字键的宽度
  private int numericKeyWidth;
  // 数字键的高度
  private int numericKeyHeight;
  /**
   * Every key view is created with this activity, and its window manager supplies the screen width
   * and the display metrics used for text sizing.
   */
  private Activity activity;
  // 按键之间的间距
  private int keyMargin = 2;
  // 安全键盘键的宽度
  private int keyWidth;
  // 安全键盘总行数
  private int rowCount = 4;
  // 安全键盘总行数时的总高度
  private int totalHeight;
  // 安全键盘特殊按键的高度
  private int specialKeyHeight;
  // 安全键盘特殊按键如转换等的宽度
  private int wideKeyWidth;
  // 键盘上完成键
  private Button doneButton;
  // 取消键所在栏的高度
  private int bottomRowHeight;
  // 安全键盘按键弹出预览图片宽度
  private int previewWidth;
  // 按键弹出预览图片高度
  private int previewHeight;
  // 按键高度
  private int keyHeight;
  // 转换键
  private ImageButton shiftButton;
  /**
   * 状态0 非大写 状态1 大写 状态2 符号
   */
  int shiftState = 0;
  // 安全键盘 字母键
  List<Button> letterButtons = new ArrayList<Button>();
  // 数字键
  private List<Button> digitButtons = new ArrayList<Button>();
  // 符号键
  private List<Button> symbolButtons = new ArrayList<Button>();
  // 按键弹出效果的视图
  private DigitView popView;

  public KeyboardLayout(Activity activity, SipBox sipBox)
  {
    // Only stores the two references; no view exists until createKeyboard runs.
    this.activity = activity;
    this.sipBox = sipBox;
  }

  /**
   * 创建键盘
   * @param keyboardMode 键盘模式,1 为数字键盘,其他为安全键盘
   */
  public final PopupWindow createKeyboard(int keyboardMode)
  {
    // The mode is stored first because setupControlButtons, measureTextSize, createKeyButton and
    // addCancelButton all branch on it.
    this.keyboardMode = keyboardMode;
    if (keyboardMode == 1) {
      // 获取屏幕宽度
      this.screenWidth = getScreenWidth();
      // 计算数字键盘键的宽度
      this.numericKeyWidth = (5 * this.screenWidth / 16);
      // 计算数字键盘键的高度
      this.numericKeyHeight = (this.numericKeyWidth / 2);
      // 计算键的外边距
      this.keyMargin = (this.screenWidth / 70);
      // Four rows, each a key plus a top and a bottom margin, plus one closing margin. For a 1080
      // px screen: key width 5*1080/16 = 337, height 168, margin 1080/70 = 15, so 4*(168+30)+15 =
      // 807.
      this.totalHeight = (this.rowCount * (this.numericKeyHeight + (this.keyMargin << 1)) + this.keyMargin);
      // Height of the cancel strip, added to totalHeight for the popup: 1080/8 = 135, so the
      // example popup is 807 + 135 = 942 px tall.
      this.bottomRowHeight = (this.screenWidth / 8);
      // Text sizes must be known before setupControlButtons and the key rows, because the done
      // button and every createKeyButton call read them.
      this.doneTextSize = measureTextSize(this.numericKeyWidth, this.numericKeyHeight, false);
      this.keyTextSize = measureTextSize(this.numericKeyWidth, this.numericKeyHeight, true);
      // The layout starts with only the background view; every key is added on top of it.
      this.layout = createBackground();

      // Control keys are created before the rows because addNumberRow places the existing delete
      // and done views rather than creating them.
      setupControlButtons();

      // Produces four rows: delete, one digit and done at the bottom, then three rows of three
      // digits above.
      addNumberRow();

      addCancelButton();
      // The popup covers the key area plus the cancel strip placed above it.
      return new NumericKeyBoardPopup(this.layout, this.screenWidth, this.totalHeight + bottomRowHeight);
    } else {
      // 获取屏幕宽度
      this.screenWidth = getScreenWidth();
      // 计算安全键盘键的宽度
      this.keyWidth = (this.screenWidth / 10);
      // 安全键盘按键的高度
      this.keyHeight = (this.keyWidth * 7 / 5);
      // 安全键盘特殊按键如转换等的宽度
      this.wideKeyWidth = (3 * this.screenWidth / 20);
      // Special keys (shift, done, the preview placeholder) share the letter key height. For 1080
      // px: key width 108, height 108*7/5 = 151, wide key 3*1080/20 = 162.
      this.specialKeyHeight = this.keyHeight;
      // The margin is a tenth of the key height, 15 px in that example, so totalHeight =
      // 4*(151+30)+15 = 739.
      this.keyMargin = (this.keyHeight / 10);
      this.totalHeight = (this.rowCount * (this.keyHeight + (this.keyMargin << 1)) + this.keyMargin);
      // The cancel strip is one key width tall, 108 px in the example.
      this.bottomRowHeight = this.keyWidth;
      // The done label is fitted to a square whose side is the wide key width.
      this.doneTextSize = measureTextSize(this.wideKeyWidth, this.wideKeyWidth, false);
      this.keyTextSize = measureTextSize(this.keyWidth, this.keyHeight, true);
      this.layout = createBackground();

      // Must come before the rows: addLetterRowThree places the shift and done views made here,
      // addLetterRowTwo the delete view, and refreshShiftImage inside needs wideKeyWidth.
      setupControlButtons();

      // The preview is built here, after keyWidth is known, because its size is fixed on this
      // first call. It starts invisible until a key is pressed.
      getPopView().setVisibility(View.INVISIBLE);

      // Letter rows chain upward from the bottom: row three sits on the parent bottom, row two
      // above the shift key (1027), row one above 1011, and the digit row above 1001.
      addLetterRowThree();
      addLetterRowTwo();
      addLetterRowOne();
      addDigitRow();
      // Symbol rows take no cells of their own; they align their left edges with digit and letter
      // ids, so each symbol key covers a digit or letter key and only one layer is shown at a
      // time.
      addSymbolRowFour();
      addSymbolRowThree();
      addSymbolRowTwo();
      addSymbolRowOne();

      // Applies the current shiftState, so with the initial state 0 the symbol layer starts
      // hidden.
      updateKeyVisibility();
      // In this mode the cancel strip stands above digit key 991, the top row.
      addCancelButton();
      // 把控件加入
      RelativeLayout.LayoutParams popViewParams = new RelativeLayout.LayoutParams(this.wideKeyWidth, this.specialKeyHeight);
      popViewParams.setMargins(0, this.keyMargin, 0, this.keyMargin);
      popViewParams.addRule(RelativeLayout.ALIGN_BOTTOM);
      popViewParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
      // Added last, so the preview is drawn over the keys; these initial params are replaced on
      // each key press by the touch listener set in createKeyButton.
      this.layout.addView(getPopView(), popViewParams);

      // Height is 739 + 108 = 847 px in the 1080 px example.
      return new SecurityKeyBoardPopup(this.layout, this.screenWidth, totalHeight + bottomRowHeight);
    }
  }

  private void addNumberRow()
  {
    // One permutation of 0-9 labels every key: index 0 goes to the bottom row, indexes 1-9 fill
    // three rows of three above it.
    int[] randomValues = shuffleDigits();

    RelativeLayout.LayoutParams deleteParams = new RelativeLayout.LayoutParams(numericKeyWidth - keyMargin, numericKeyHeight);
    deleteParams.setMargins(keyMargin << 1, keyMargin, 0, keyMargin);
    deleteParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
    deleteParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
    // Delete (id 100) takes the bottom-left cell and is one margin narrower than a digit key; done
    // below gets the same reduced width.
    layout.addView(deleteButton, deleteParams);

    // randomValues[i] is shown on the key with id 991 + i, so ids run 991-1000 and later rules can
    // chain by id - 1; a value of 7 gives the label '0' + 7 = '7'.
    Button btn = createKeyButton((char) ('0' + randomValues[0]), 991);
    RelativeLayout.LayoutParams firstDigitParams = new RelativeLayout.LayoutParams(numericKeyWidth, numericKeyHeight);
    firstDigitParams.setMargins(keyMargin << 1, keyMargin, 0, keyMargin);
    firstDigitParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
    firstDigitParams.addRule(RelativeLayout.RIGHT_OF, 100);
    this.digitButtons.add(btn);
    this.layout.addView(btn, firstDigitParams);
    attachTouchFeedback(btn);

    RelativeLayout.LayoutParams doneParams = new RelativeLayout.LayoutParams(numericKeyWidth - keyMargin, numericKeyHeight);
    doneParams.setMargins(keyMargin << 1, keyMargin, 0, keyMargin);
    doneParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
    // Done sits right of the bottom digit (991), closing the bottom row.
    doneParams.addRule(RelativeLayout.RIGHT_OF, 991);
    layout.addView(this.doneButton, doneParams);
    for (int i = 1; i < randomValues.length; i++)
    {
      char digit = (char) ('0' + randomValues[i]);
      int id = 991 + i;
      Button button = createKeyButton(digit, id);
      RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(this.numericKeyWidth, this.numericKeyHeight);
      // Upper rows use a gap of one and a half margins instead of the bottom row's double margin:
      // 15*3/2 = 22 px on a 1080 px screen.
      params.setMargins(keyMargin * 3 / 2, keyMargin, 0, keyMargin);
      // i 1-3 (ids 992-994) stand above delete, i 4-6 (995-997) above 992, and i 7-9 (998-1000)
      // above 995; each row's first key hugs the left edge and the rest chain right of id - 1.
      if (i < 4)
      {
        params.addRule(RelativeLayout.ABOVE, 100);
        if (i == 1) {
          params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        } else {
          params.addRule(RelativeLayout.RIGHT_OF, id - 1);
        }
      } else if ((i > 3) && (i < 7))
      {
        params.addRule(RelativeLayout.ABOVE, 992);
        if (i == 4) {
          params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        } else {
          params.addRule(RelativeLayout.RIGHT_OF, id - 1);
        }
      } else
      {
        params.addRule(RelativeLayout.ABOVE, 995);
        if (i == 7) {
          params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        } else {
          params.addRule(RelativeLayout.RIGHT_OF, id - 1);
        }
      }
      this.digitButtons.add(button);
      this.layout.addView(button, params);
      // In this mode createKeyButton sets no preview listener, so this background swap is the
      // digit keys' only touch handling.
      attachTouchFeedback(button);
    }
  }

  private void addSymbolRowOne()
  {
    // Ids start at 2027 and the row lies over the digit row: key i aligns its left edge with digit
    // id 991 + i and stands above symbol row two's first key (2037), with the same double top
    // margin as addDigitRow.
    for (int i = 0; i < KeyLabels.firstSymbolRow.length; i++)
    {
      Button btn = createKeyButton(KeyLabels.firstSymbolRow[i], 2027 + i);
      RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(this.keyWidth, this.keyHeight);
      params.setMargins(0, this.keyMargin << 1, 0, this.keyMargin);
      params.addRule(RelativeLayout.ABOVE, 2037);
      params.addRule(RelativeLayout.ALIGN_LEFT, i + 991);
      this.symbolButtons.add(btn);
      this.layout.addView(btn, params);
    }
  }

  private void addSymbolRowTwo()
  {
    // Ids start at 2037 and key i aligns with letter id 1001 + i; a left margin of half a key with
    // an equal negative right margin moves each key half a key right, 54 px for a 108 px key.
    for (int i = 0; i < KeyLabels.secondSymbolRow.length; i++)
    {
      Button button = createKeyButton(KeyLabels.secondSymbolRow[i], 2037 + i);
      RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(this.keyWidth, this.keyHeight);
      params.setMargins(this.keyWidth / 2, this.keyMargin, -this.keyWidth / 2, this.keyMargin);
      params.addRule(RelativeLayout.ABOVE, 2046);
      params.addRule(RelativeLayout.ALIGN_LEFT, i + 1001);
      this.symbolButtons.add(button);
      this.layout.addView(button, params);
    }
  }

  private void addSymbolRowThree()
  {
    // Ids start at 2046; key i aligns with letter id 1012 + i, so the row starts under the second
    // key of letter row two, and stands above symbol row four's first key (2055).
    for (int i = 0; i < KeyLabels.thirdSymbolRow.length; i++)
    {
      Button button = createKeyButton(KeyLabels.thirdSymbolRow[i], 2046 + i);
      RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(this.keyWidth, this.keyHeight);
      params.setMargins(0, this.keyMargin, 0, this.keyMargin);
      params.addRule(RelativeLayout.ABOVE, 2055);
      params.addRule(RelativeLayout.ALIGN_LEFT, 1011 + i + 1);
      this.symbolButtons.add(button);
      this.layout.addView(button, params);
    }
  }

  private void addSymbolRowFour()
  {
    // Ids start at 2055; the row sits on the parent bottom and key i aligns with letter id 1021 +
    // i, from the second key of letter row three onward.
    for (int i = 0; i < KeyLabels.fourthSymbolRow.length; i++)
    {
      Button button = createKeyButton(KeyLabels.fourthSymbolRow[i], 2055 + i);
      RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(this.keyWidth, this.keyHeight);
      params.setMargins(0, this.keyMargin, 0, this.keyMargin);
      params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
      params.addRule(RelativeLayout.ALIGN_LEFT, 1021 + i);
      this.layout.addView(button, params);
      this.symbolButtons.add(button);
    }
  }

  private void addDigitRow()
  {
    // A fresh shuffle on every build, so digit positions differ from those of the numeric pad and
    // from any earlier build.
    int[] randomValues = shuffleDigits();
    for (int i = 0; i < 10; i++)
    {
      int digit = randomValues[i];
      int id = 991 + i;
      Button button = createKeyButton((char) ('0' + digit), id);
      RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(this.keyWidth, this.keyHeight);
      params.setMargins(0, this.keyMargin << 1, 0, this.keyMargin);
      // The row stands above letter key 1001 with a double top margin; its first key (991) hugs
      // the left edge and the rest chain right of id - 1.
      params.addRule(RelativeLayout.ABOVE, 1001);
      if (i == 0) {
        params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
      } else {
        params.addRule(RelativeLayout.RIGHT_OF, id - 1);
      }
      this.digitButtons.add(button);
      this.layout.addView(button, params);
    }
  }

  /**
   * Letter keys start at id 1001, each right of the previous one. The row sits above row
   * two's first key, 1011.
   */
  private void addLetterRowOne()
  {
    for (int i = 0; i < KeyLabels.firstLetterRow.length; i++)
    {
      int id = 1001 + i;
      Button button = createKeyButton(KeyLabels.firstLetterRow[i], id);
      RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(this.keyWidth, this.keyHeight);
      params.setMargins(0, this.keyMargin, 0, this.keyMargin);
      params.addRule(RelativeLayout.ABOVE, 1011);
      if (i == 0) {
        params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
      } else {
        params.addRule(RelativeLayout.RIGHT_OF, id - 1);
      }
      this.layout.addView(button, params);
      // letterButtons fills in call order, so it holds row three, then row two, then row one.
      this.letterButtons.add(button);
    }
  }

  private void addLetterRowTwo()
  {
    // Ids start at 1011 and the row stands above the shift key (1027), first key on the left edge,
    // the rest chained right of id - 1.
    for (int i = 0; i < KeyLabels.secondLetterRow.length; i++)
    {
      int id = 1011 + i;
      Button button = createKeyButton(KeyLabels.secondLetterRow[i], id);
      RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(this.keyWidth, this.keyHeight);
      params.setMargins(0, this.keyMargin, 0, this.keyMargin);
      params.addRule(RelativeLayout.ABOVE, 1027);
      if (i == 0) {
        params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
      } else {
        params.addRule(RelativeLayout.RIGHT_OF, id - 1);
      }
      this.layout.addView(button, params);
      this.letterButtons.add(button);
    }
    // Delete takes one letter-key cell right of id 1019, in the same band as this row.
    RelativeLayout.LayoutParams deleteParams = new RelativeLayout.LayoutParams(this.keyWidth, this.keyHeight);
    deleteParams.addRule(RelativeLayout.ABOVE, 1027);
    deleteParams.addRule(RelativeLayout.RIGHT_OF, 1019);
    deleteParams.setMargins(0, this.keyMargin, 0, this.keyMargin);
    this.layout.addView(this.deleteButton, deleteParams);
  }

  private void addLetterRowThree()
  {
    // Shift (1027) takes the bottom-left corner at the wide key width; letter keys from id 1020
    // follow right of it.
    RelativeLayout.LayoutParams shiftParams = new RelativeLayout.LayoutParams(this.wideKeyWidth, this.specialKeyHeight);
    shiftParams.setMargins(0, this.keyMargin, 0, this.keyMargin);
    shiftParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
    shiftParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
    this.layout.addView(this.shiftButton, shiftParams);
    for (int i = 0; i < KeyLabels.thirdLetterRow.length; i++)
    {
      int id = 1020 + i;
      Button button = createKeyButton(KeyLabels.thirdLetterRow[i], id);
      RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(this.keyWidth, this.keyHeight);
      params.setMargins(0, this.keyMargin, 0, this.keyMargin);
      params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
      if (i == 0) {
        params.addRule(RelativeLayout.RIGHT_OF, 1027);
      } else {
        params.addRule(RelativeLayout.RIGHT_OF, id - 1);
      }
      this.layout.addView(button, params);
      this.letterButtons.add(button);
    }
    // Done is as wide as shift and sits right of letter id 1026, on the parent bottom.
    RelativeLayout.LayoutParams doneParams = new RelativeLayout.LayoutParams(this.wideKeyWidth, this.specialKeyHeight);
    doneParams.setMargins(0, this.keyMargin, 0, this.keyMargin);
    doneParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
    doneParams.addRule(RelativeLayout.RIGHT_OF, 1026);
    this.layout.addView(this.doneButton, doneParams);
  }

  final void refreshShiftImage()
  {
    // Picks the image for shiftState 0, 1 or 2; any other value keeps the state 0 image.
    String path = "/picture/cfca_key_shift_fn.png";
    if (this.shiftState == 1) {
      path = "/picture/cfca_key_shift_fa.png";
    }
    if (this.shiftState == 2) {
      path = "/picture/cfca_key_shift_sy.png";
    }
    InputStream stream = SipBox.class.getResourceAsStream(path);
    Bitmap bitmap = BitmapFactory.decodeStream(stream);

    float width = bitmap.getWidth();
    float height = bitmap.getHeight();
    // Scales to 90% of the wide key width, keeping the aspect ratio: for a 162 px key and a 100x50
    // image, 145.8 x 72.9, truncated to 145 x 72.
    float scaledWidth = this.wideKeyWidth * 0.9F;
    float scaledHeight = scaledWidth / width * height;
    Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, (int) scaledWidth, (int) scaledHeight, true);
    // The stream is closed after decoding; a close failure is only logged, so the new image is
    // still set.
    try
    {
      stream.close();
    }
    catch (IOException e)
    {
      Log.e("cfca_sip", "关闭流出错getDelButtonBitmap()：" + e.getMessage(), e);
    }
    this.shiftButton.setImageBitmap(scaledBitmap);
  }

  private void setupControlButtons()
  {
    // Only mode 0 gets a shift key, built with id 1027, the anchor used by letter rows two and
    // three.
    if (this.keyboardMode == 0)
    {
      this.shiftButton = new ImageButton(this.activity);
      this.shiftButton.setId(1027);
      this.shiftButton.setBackgroundDrawable(loadDrawable("/picture/cfca_grey.png"));
      refreshShiftImage();
      this.shiftButton.setPadding(0, 0, 0, 0);
    }
    // Delete always has id 100, the anchor the upper numeric rows stack above.
    this.deleteButton = new ImageButton(this.activity);
    this.deleteButton.setId(100);
    this.deleteButton.setBackgroundDrawable(loadDrawable("/picture/cfca_grey.png"));
    InputStream stream = SipBox.class.getResourceAsStream("/picture/cfca_delbtn.png");
    Bitmap bitmap = BitmapFactory.decodeStream(stream);
    float width = bitmap.getWidth();
    float height = bitmap.getHeight();
    float scaledWidth;
    // The icon is 70% of a letter key wide in mode 0, else 35% of a numeric key: on a 1080 px
    // screen 75.6 or 117.95, truncated to 75 or 117, with height kept in proportion.
    if (this.keyboardMode == 0) {
      scaledWidth = this.keyWidth * 0.7F;
    } else {
      scaledWidth = this.numericKeyWidth * 0.35F;
    }
    float scaledHeight = scaledWidth / width * height;
    Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, (int) scaledWidth, (int) scaledHeight, true);
    try
    {
      stream.close();
    }
    catch (IOException e)
    {
      Log.e("cfca_sip", "关闭流出错setDelButtonImage()：" + e.getMessage(), e);
    }
    this.deleteButton.setImageBitmap(scaledBitmap);

    this.doneButton = new Button(this.activity);
    // doneTextSize was measured in createKeyboard before this call.
    this.doneButton.setTextSize(this.doneTextSize);
    this.doneButton.setText("完成");
    this.doneButton.setId(101);
    this.doneButton.setTextColor(Color.WHITE);
    this.doneButton.setBackgroundDrawable(loadDrawable("/picture/cfca_grey.png"));
    this.doneButton.setTypeface(null, Typeface.BOLD);

    this.deleteButton.setPadding(0, 0, 0, 0);
    this.doneButton.setPadding(0, 0, 0, 0);
    // Click listeners carry the behaviour; the touch listeners added next only swap backgrounds.
    this.doneButton.setOnClickListener(new DoneClickListener(this));
    attachTouchFeedback(this.doneButton);
    this.deleteButton.setOnClickListener(new DeleteClickListener(this));
    attachTouchFeedback(this.deleteButton);
    if (this.keyboardMode == 0)
    {
      this.shiftButton.setOnClickListener(new ShiftClickListener(this));
      attachTouchFeedback(this.shiftButton);
    }
  }

  private void attachTouchFeedback(final View key)
  {
    // Control keys switch between the grey and key-down images, other keys between keybtnbg and
    // its pressed image; each touch decodes a new Drawable through loadDrawable, not the cache.
    if ((key == this.deleteButton) || (key == this.doneButton) || (key == this.shiftButton)) {
      key.setOnTouchListener(new View.OnTouchListener()
      {
        public final boolean onTouch(View view, MotionEvent event)
        {
          switch (event.getAction())
          {
          case MotionEvent.ACTION_DOWN:
            view.setBackgroundDrawable(loadDrawable("/picture/cfca_key_down.png"));
            break;
          case MotionEvent.ACTION_UP:
            view.setBackgroundDrawable(loadDrawable("/picture/cfca_grey.png"));
            break;
          case MotionEvent.ACTION_CANCEL:
            view.setBackgroundDrawable(loadDrawable("/picture/cfca_grey.png"));
          }
          // Returning false leaves the event unconsumed, so the view's click listener still fires.
          return false;
        }
      });
    } else {
      key.setOnTouchListener(new View.OnTouchListener()
      {
        public final boolean onTouch(View view, MotionEvent event)
        {
          switch (event.getAction())
          {
          case MotionEvent.ACTION_DOWN:
            view.setBackgroundDrawable(loadDrawable("/picture/cfca_keybtnbg_pressed.png"));
            break;
          case MotionEvent.ACTION_UP:
            view.setBackgroundDrawable(loadDrawable("/picture/cfca_keybtnbg.png"));
            break;
          case MotionEvent.ACTION_CANCEL:
            view.setBackgroundDrawable(loadDrawable("/picture/cfca_keybtnbg.png"));
            break;
          }
          return false;
        }
      });
    }
  }

  private int measureTextSize(int width, int height, boolean keyText)
  {
    // The sample is '完成' for done, '9' for numeric keys and 'W' for the others, measured in pixels
    // at growing sizes against the cell divided by a factor.
    Display display = this.activity.getWindowManager().getDefaultDisplay();
    DisplayMetrics metrics = new DisplayMetrics();
    display.getMetrics(metrics);
    float scaledDensity = metrics.scaledDensity;
    Rect bounds = new Rect();
    Paint paint = new Paint();
    String sample = "完成";
    if (keyText)
    {
      if (this.keyboardMode == 1) {
        sample = "9";
      } else {
        sample = "W";
      }
    }
    float factor;
    // Larger factors give smaller text: a 151 px key with factor 2.0 allows glyphs about 75 px
    // tall and 54 px wide.
    if (this.keyboardMode == 0) {
      factor = keyText ? 2.0F : 1.5F;
    } else {
      factor = keyText ? 3.4F : 2.4F;
    }
    int size = 3;
    // -top is the glyph height above the baseline. The empty Rect lets the first pass enter at
    // size 3. The loop exits one past the first size whose bounds exceed the limit, so size - 1
    // is that size.
    while ((-bounds.top <= height / factor) && (bounds.right <= width / factor))
    {
      paint.setTextSize(size);
      paint.getTextBounds(sample, 0, sample.length(), bounds);
      size++;
    }
    // Dividing the pixel size by scaledDensity gives sp, the unit TextView.setTextSize assumes by
    // default: 60 px at density 3 gives 20.
    return (int) ((size - 1) / scaledDensity);
  }

  /**
   * Adds a full-width strip above the top key row (991 in mode 0, 998 otherwise), with the cancel
   * key at its right edge. The popup height already includes bottomRowHeight for this strip.
   */
  private void addCancelButton()
  {
    // The strip background spans the full width; in mode 0 it has no margins, otherwise one margin
    // above and below.
    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(this.screenWidth, this.bottomRowHeight);
    if (this.keyboardMode == 0) {
      params.addRule(RelativeLayout.ABOVE, 991);
    } else {
      params.setMargins(0, this.keyMargin, 0, this.keyMargin);
      params.addRule(RelativeLayout.ABOVE, 998);
    }
    params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
    View background = new View(this.activity);
    background.setBackgroundDrawable(getCachedDrawable("/picture/cfca_cancelkeybg.png"));
    this.layout.addView(background, params);
    if (this.keyboardMode == 0)
    {
      // The cancel key has the strip's height and is keyHeight wide in mode 0, numericKeyHeight
      // otherwise (151 x 108 px in the 1080 px example), on the right edge.
      params = new RelativeLayout.LayoutParams(this.keyHeight, this.bottomRowHeight);
      params.addRule(RelativeLayout.ABOVE, 991);
    }
    else
    {
      params = new RelativeLayout.LayoutParams(this.numericKeyHeight, this.bottomRowHeight);
      params.setMargins(0, this.keyMargin, 0, this.keyMargin);
      params.addRule(RelativeLayout.ABOVE, 998);
    }
    params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
    final Button cancelButton = new Button(this.activity);
    cancelButton.setId(102);
    cancelButton.setBackgroundDrawable(getCachedDrawable("/picture/cfca_cancelkey.png"));

    this.layout.addView(cancelButton, params);
    cancelButton.setOnClickListener(new View.OnClickListener()
    {
      public final void onClick(View view) {
        // Calls only hideSecurityKeyBoard, without the clickDoneButton call the done key makes.
        sipBox.hideSecurityKeyBoard();
      }
    });
    cancelButton.setOnTouchListener(new View.OnTouchListener()
    {
      public final boolean onTouch(View view, MotionEvent event)
      {
        switch (event.getAction())
        {
        case MotionEvent.ACTION_DOWN:
          cancelButton.setBackgroundDrawable(getCachedDrawable("/picture/cfca_cancelkey_pressed.png"));
          break;
        case MotionEvent.ACTION_UP:
          cancelButton.setBackgroundDrawable(getCachedDrawable("/picture/cfca_cancelkey.png"));
          break;
        case MotionEvent.ACTION_CANCEL:
          cancelButton.setBackgroundDrawable(getCachedDrawable("/picture/cfca_cancelkey.png"));
        }
        // Backgrounds come from the cache here, so the normal and pressed images are decoded once
        // each.
        return false;
      }
    });
  }

  private int getScreenWidth()
  {
    // Width of the default display in pixels; every key dimension is derived from it.
    return this.activity.getWindowManager().getDefaultDisplay().getWidth();
  }

  private RelativeLayout createBackground()
  {
    // The background covers only the key area (screenWidth x totalHeight) at the bottom; the
    // cancel strip draws its own background in the popup's extra bottomRowHeight.
    final RelativeLayout keyboardLayout = new RelativeLayout(this.activity);
    View background = new View(this.activity);
    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(this.screenWidth, this.totalHeight);
    params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
    params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
    background.setBackgroundDrawable(getCachedDrawable("/picture/cfca_keyboardbg.png"));
    keyboardLayout.addView(background, params);
    return keyboardLayout;
  }

  public final DigitView getPopView()
  {
    // Built on the first call and reused after that, so the size fixed then also serves later key
    // presses.
    if (this.popView == null)
    {
      this.popView = new DigitView(this.activity);
      InputStream stream = SipBox.class.getResourceAsStream("/picture/cfca_btnpop.png");
      Bitmap bitmap = BitmapFactory.decodeStream(stream);
      float width = bitmap.getWidth();
      float height = bitmap.getHeight();
      // The preview is two letter keys wide and keeps the image's ratio: a 108 px key gives 216,
      // and a 100x150 image then gives a height of 324.
      this.previewWidth = this.keyWidth << 1;
      this.previewHeight = (int) (this.previewWidth / width * height);
      try
      {
        stream.close();
      }
      catch (IOException e)
      {
        Log.e("cfca_sip", "关闭流出错getPopImageView()：" + e.getMessage(), e);
      }
      BitmapDrawable drawable = new BitmapDrawable(bitmap);
      this.popView.setImageDrawable(drawable);
    }
    return this.popView;
  }

  static Drawable loadDrawable(String path)
  {
    // Class.getResourceAsStream with a leading '/' resolves the path from the classpath root; each
    // call decodes a new Drawable, and a close failure is only logged.
    InputStream stream = SipBox.class.getResourceAsStream(path);
    Bitmap bitmap = BitmapFactory.decodeStream(stream);
    BitmapDrawable drawable = new BitmapDrawable(bitmap);
    try
    {
      stream.close();
    }
    catch (IOException e)
    {
      Log.e("cfca_sip", "关闭流出错:readImageDrawable():" + e.getMessage(), e);
    }
    return drawable;
  }

  private Button createKeyButton(char label, int id)
  {
    // Every character key is built here; its click listener is the only path from a key press to
    // the SipBox.
    Button button = new Button(this.activity);
    button.setText(String.valueOf(label));
    button.setId(id);
    button.setTextSize(this.keyTextSize);
    button.setTextColor(Color.BLACK);
    // Material themes show button text in capitals and raise buttons over the preview.
    button.setAllCaps(false);
    button.setStateListAnimator(null);
    button.setOnClickListener(new View.OnClickListener()
    {
      public final void onClick(View view)
      {
        Editable text = sipBox.getText();
        // Input stops once the box text reaches getPasswordMaxLength; the label goes to
        // insertLetter, while the text itself only gains an asterisk at the selection start.
        if (text.length() < sipBox.getPasswordMaxLength())
        {
          sipBox.insertLetter(false, ((Button) view).getText().toString());
          text.insert(sipBox.getSelectionStart(), "*");
        }
      }
    });
    // Only mode 0 keys get the enlarged preview; numeric keys get attachTouchFeedback from
    // addNumberRow instead.
    if (this.keyboardMode == 0) {
      button.setOnTouchListener(new View.OnTouchListener()
      {
        public final boolean onTouch(View view, MotionEvent event)
        {
          if (event.getAction() == MotionEvent.ACTION_DOWN)
          {
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(previewWidth, previewHeight);
            params.addRule(RelativeLayout.ALIGN_BOTTOM, view.getId());
            // 行尾按键的预览靠右,行首按键的预览靠左,其余居中于按键上方
            if ((view.getId() == 1000) || (view.getId() == 1010)
              || (view.getId() == 2027 + KeyLabels.firstSymbolRow.length - 1)
              || (view.getId() == 2037 + KeyLabels.secondSymbolRow.length - 1))
            {
              params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
              params.setMargins(0, 0, 0, 0);
            }
            else if ((view.getId() == 991) || (view.getId() == 1001)
              || (view.getId() == 1011) || (view.getId() == 2027)
              || (view.getId() == 2037))
            {
              params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
              params.setMargins(0, 0, 0, 0);
            }
            else
            {
              // Middle keys: the preview moves left of the key by (previewWidth - keyWidth) *
              // 10/19, with the same right margin; for 216 and 108 px that is 1080/19 = 56 px.
              params.addRule(RelativeLayout.ALIGN_LEFT, view.getId());
              params.setMargins(-(previewWidth - keyWidth) * 10 / 19, 0, (previewWidth - keyWidth) * 10 / 19, 0);
            }
            getPopView().setLayoutParams(params);

            getPopView().setVisibility(View.VISIBLE);
            // The preview shows the key's current label, so after shift it shows the capital
            // letter.
            getPopView().setDigit(((Button) view).getText().toString());
          }
          else if ((event.getAction() == MotionEvent.ACTION_UP) ||
          ((event.getAction() == MotionEvent.ACTION_MOVE)
            && ((event.getX() > view.getWidth())
            || (event.getY() > view.getHeight())
            || (event.getX() < 0.0F)
            || (event.getY() < 0.0F))))
          {
            // A move counts as leaving the key when x or y, in the view's own coordinates, falls
            // below 0 or past its width or height.
            getPopView().setVisibility(View.INVISIBLE);
          }
          // Returning false lets the button still handle the click that inserts the character.
          return false;
        }
      });
    }
    // Every character key starts with the same cached Drawable instance.
    button.setBackgroundDrawable(getCachedDrawable("/picture/cfca_keybtnbg.png"));
    button.setTypeface(null, Typeface.BOLD);
    button.setPadding(0, 0, 0, 0);
    return button;
  }

  final Drawable getCachedDrawable(String path)
  {
    // Loads on the first request for a path and returns the stored Drawable after that, so all
    // callers of one path share an instance.
    if (this.drawableCache.get(path) == null) {
      this.drawableCache.put(path, loadDrawable(path));
    }
    return this.drawableCache.get(path);
  }

  private int[] shuffleDigits()
  {
    // Starts from 0-9 in order; swaps only exchange entries, so the result is always a permutation
    // with each digit once.
    int[] digits = new int[10];
    for (int i = 0; i < 10; i++) {
      digits[i] = i;
    }

    SecureRandom random = new SecureRandom();
    for (int index = 0; index < digits.length; index++)
    {
      // Each position swaps with a position drawn from 0-9, possibly itself: index 0 drawing 7
      // turns 0..9 into 7,1,2,3,4,5,6,0,8,9.
      int randomIndex = random.nextInt(digits.length);

      int temp = digits[index];
      digits[index] = digits[randomIndex];
      digits[randomIndex] = temp;
    }

    return digits;
  }

  /**
   * State 2 shows symbols and hides digits and letters; any other state does the reverse.
   * INVISIBLE keeps hidden keys in the layout so rules anchored to their ids still place
   * the visible ones.
   */
  final void updateKeyVisibility()
  {
    int symbolVisibility = View.INVISIBLE;
    int letterVisibility = View.VISIBLE;
    if (this.shiftState == 2)
    {
      symbolVisibility = View.VISIBLE;
      letterVisibility = View.INVISIBLE;
    }
    for (int i = 0; i < this.symbolButtons.size(); i++) {
      this.symbolButtons.get(i).setVisibility(symbolVisibility);
    }
    // Digit keys take the letter visibility, so the symbol layer replaces both the digit row and
    // the letter rows.
    for (int i = 0; i < this.digitButtons.size(); i++) {
      this.digitButtons.get(i).setVisibility(letterVisibility);
    }
    for (int i = 0; i < this.letterButtons.size(); i++) {
      this.letterButtons.get(i).setVisibility(letterVisibility);
    }
  }
}
