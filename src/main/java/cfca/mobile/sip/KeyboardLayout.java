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
import android.view.ViewGroup;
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

/**
 * Builds the popup keyboard's views. Mode 1 gives a shuffled 3x3 digit pad plus a bottom row.
 * Other modes give the full keyboard, where letter, digit and symbol keys share positions and are
 * swapped by visibility. Keys find each other through fixed view ids, so changing an id means
 * changing every rule that names it.
 */
final class KeyboardLayout
{
  // 安全键盘布局
  private RelativeLayout layout;
  // 键盘父容器
  SipBox sipBox;
  // 键盘模式
  private int keyboardMode = 1;
  // 按键背景图片
  private HashMap<String, Drawable> drawableCache = new HashMap();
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

  public KeyboardLayout(Activity paramActivity, SipBox paramSipBox)
  {
    activity = paramActivity;
    sipBox = paramSipBox;
  }

  /**
   * 创建键盘
   * @param keyboardMode 键盘模式,1 为数字键盘,其他为安全键盘
   */
  public final PopupWindow createKeyboard(int keyboardMode)
  {
    this.keyboardMode = keyboardMode;
    // Worked for a 1080 px wide screen: key 337x168, margin 15, key area 4*(168+30)+15 = 807,
    // cancel strip 135.
    if (keyboardMode == 1) {
      // 获取屏幕宽度
      this.screenWidth = getScreenWidth();
      // 计算数字键盘键的宽度
      this.numericKeyWidth = (5 * this.screenWidth / 16);
      // 计算数字键盘键的高度
      this.numericKeyHeight = (this.numericKeyWidth / 2);
      // 计算键的外边距
      this.keyMargin = (this.screenWidth / 70);
      this.totalHeight = (this.rowCount * (this.numericKeyHeight + (this.keyMargin << 1)) + this.keyMargin);
      this.bottomRowHeight = (this.screenWidth / 8);
      // Text sizes must be measured before setupControlButtons, which applies doneTextSize to the
      // done key.
      this.doneTextSize = measureTextSize(this.numericKeyWidth, this.numericKeyHeight, false);
      this.keyTextSize = measureTextSize(this.numericKeyWidth, this.numericKeyHeight, true);
      // createBackground reads screenWidth and totalHeight, so it must come after them.
      this.layout = createBackground();

      // Creates delete (id 100) and done (id 101), which addNumberRow places, so it has to run
      // first.
      setupControlButtons();

      addNumberRow();

      addCancelButton();
      // The popup is taller than the key area by the cancel strip, which sits above the top key
      // row.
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
      this.specialKeyHeight = this.keyHeight;
      this.keyMargin = (this.keyHeight / 10);
      // Worked for 1080 px: key 108x151, wide key 162, margin 15, key area 4*(151+30)+15 = 739,
      // cancel strip 108.
      this.totalHeight = (this.rowCount * (this.keyHeight + (this.keyMargin << 1)) + this.keyMargin);
      this.bottomRowHeight = this.keyWidth;
      this.doneTextSize = measureTextSize(this.wideKeyWidth, this.wideKeyWidth, false);
      this.keyTextSize = measureTextSize(this.keyWidth, this.keyHeight, true);
      this.layout = createBackground();

      setupControlButtons();

      // The preview is built here, after keyWidth is known, because its size is fixed on this
      // first call. It starts invisible until a key is pressed.
      getPopView().setVisibility(View.INVISIBLE);

      // Rows chain upward by ABOVE rules from the bottom row, which holds the shift key (id 1027).
      // Symbol rows align to letter and digit key ids, so those keys must be in the same layout.
      addLetterRowThree();
      addLetterRowTwo();
      addLetterRowOne();
      addDigitRow();
      addSymbolRowFour();
      addSymbolRowThree();
      addSymbolRowTwo();
      addSymbolRowOne();

      // All key lists are filled by now, so this hides the symbol keys for the starting state.
      updateKeyVisibility();
      addCancelButton();
      // 把控件加入
      RelativeLayout.LayoutParams localLayoutParams5 = new RelativeLayout.LayoutParams(this.wideKeyWidth, this.specialKeyHeight);
      localLayoutParams5.setMargins(0, this.keyMargin, 0, this.keyMargin);
      localLayoutParams5.addRule(RelativeLayout.ALIGN_BOTTOM);
      localLayoutParams5.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
      // Added last so it draws on top of the keys.
      this.layout.addView(getPopView(), localLayoutParams5);

      return new SecurityKeyBoardPopup(this.layout, this.screenWidth, totalHeight + bottomRowHeight);
    }
  }

  /**
   * The bottom row is delete (100), one digit (991) and done (101). Digits 992–994 sit above
   * delete, 995–997 above 992 and 998–1000 above 995, each group starting at the left edge.
   */
  private void addNumberRow()
  {
    // A fresh permutation is drawn each time the pad is built, so digit positions change between
    // openings.
    int[] randomValues = shuffleDigits();

    RelativeLayout.LayoutParams localLayoutParams1 = new RelativeLayout.LayoutParams(new RelativeLayout.LayoutParams(numericKeyWidth - keyMargin, numericKeyHeight));
    localLayoutParams1.setMargins(keyMargin << 1, keyMargin, 0, keyMargin);
    localLayoutParams1.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
    localLayoutParams1.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
    layout.addView(deleteButton, localLayoutParams1);

    Button btn = createKeyButton((char) ('0' + randomValues[0]), 991);
    RelativeLayout.LayoutParams localLayoutParams3 = new RelativeLayout.LayoutParams(
      new RelativeLayout.LayoutParams(numericKeyWidth, numericKeyHeight));
    localLayoutParams3.setMargins(keyMargin << 1, keyMargin, 0, keyMargin);
    localLayoutParams3.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
    localLayoutParams3.addRule(RelativeLayout.RIGHT_OF, 100);
    this.digitButtons.add(btn);
    this.layout.addView(btn, localLayoutParams3);
    attachTouchFeedback(btn);

    RelativeLayout.LayoutParams localLayoutParams4 = new RelativeLayout.LayoutParams(new RelativeLayout.LayoutParams(
      numericKeyWidth - keyMargin, numericKeyHeight));
    localLayoutParams4.setMargins(keyMargin << 1, keyMargin, 0, keyMargin);
    localLayoutParams4.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
    localLayoutParams4.addRule(RelativeLayout.RIGHT_OF, 991);
    layout.addView(this.doneButton, localLayoutParams4);
    for (int i = 1; i < randomValues.length; i++)
    {
      char c = (char) ('0' + randomValues[i]);
      int j = 991 + i;
      Button localButton = createKeyButton(c, j);
      RelativeLayout.LayoutParams localLayoutParams5 = new RelativeLayout.LayoutParams(
          new android.widget.RelativeLayout.LayoutParams(this.numericKeyWidth, this.numericKeyHeight));
      // Upper rows use a smaller left margin than the bottom row: with a margin of 15 this is 22
      // instead of 30.
      localLayoutParams5.setMargins(keyMargin * 3 / 2, keyMargin, 0, keyMargin);
      if (i < 4)
      {
        localLayoutParams5.addRule(RelativeLayout.ABOVE, 100);
        if (i == 1) {
          localLayoutParams5.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        } else {
          localLayoutParams5.addRule(RelativeLayout.RIGHT_OF, j - 1);
        }
      } else if ((i > 3) && (i < 7))
      {
        localLayoutParams5.addRule(RelativeLayout.ABOVE, 992);
        if (i == 4) {
          localLayoutParams5.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        } else {
          localLayoutParams5.addRule(RelativeLayout.RIGHT_OF, j - 1);
        }
      } else
      {
        localLayoutParams5.addRule(RelativeLayout.ABOVE, 995);
        if (i == 7) {
          localLayoutParams5.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        } else {
          localLayoutParams5.addRule(RelativeLayout.RIGHT_OF, j - 1);
        }
      }
      this.digitButtons.add(localButton);
      this.layout.addView(localButton, localLayoutParams5);
      attachTouchFeedback(localButton);
    }
  }

  /**
   * Symbol row one takes ids from 2027. It sits above the first key of symbol row two (2037) and
   * lines up with digit key 991 + i.
   */
  private void addSymbolRowOne()
  {
    for (int i = 0; i < KeyLabels.firstSymbolRow.length; i++)
    {
      Button btn = createKeyButton(KeyLabels.firstSymbolRow[i], 2027 + i);
      RelativeLayout.LayoutParams rlLayoutParamsOne = new RelativeLayout.LayoutParams(new RelativeLayout.LayoutParams(this.keyWidth, this.keyHeight));
      rlLayoutParamsOne.setMargins(0, this.keyMargin << 1, 0, this.keyMargin);
      rlLayoutParamsOne.addRule(RelativeLayout.ABOVE, 2037);
      rlLayoutParamsOne.addRule(RelativeLayout.ALIGN_LEFT, i + 991);
      this.symbolButtons.add(btn);
      this.layout.addView(btn, rlLayoutParamsOne);
    }
  }

  private void addSymbolRowTwo()
  {
    for (int i = 0; i < KeyLabels.secondSymbolRow.length; i++)
    {
      Button localButton = createKeyButton(KeyLabels.secondSymbolRow[i], 2037 + i);
      RelativeLayout.LayoutParams localLayoutParams = new RelativeLayout.LayoutParams(
        new android.widget.RelativeLayout.LayoutParams(this.keyWidth, this.keyHeight));
      // Aligned left with letter key 1001 + i, then pushed right by half a key (54 px for a 108 px
      // key).
      localLayoutParams.setMargins(this.keyWidth / 2, this.keyMargin, -this.keyWidth / 2, this.keyMargin);
      // 2046 is the id of symbol row three's first key.
      localLayoutParams.addRule(RelativeLayout.ABOVE, 2046);
      localLayoutParams.addRule(RelativeLayout.ALIGN_LEFT, i + 1001);
      this.symbolButtons.add(localButton);
      this.layout.addView(localButton, localLayoutParams);
    }
  }

  private void addSymbolRowThree()
  {
    for (int i = 0; i < KeyLabels.thirdSymbolRow.length; i++)
    {
      Button localButton = createKeyButton(KeyLabels.thirdSymbolRow[i], 2046 + i);
      RelativeLayout.LayoutParams localLayoutParams = new RelativeLayout.LayoutParams(
        new android.widget.RelativeLayout.LayoutParams(this.keyWidth, this.keyHeight));
      localLayoutParams.setMargins(0, this.keyMargin, 0, this.keyMargin);
      localLayoutParams.addRule(RelativeLayout.ABOVE, 2055);
      // Lines up with letter key 1012 + i, one key to the right of row two's key i.
      localLayoutParams.addRule(RelativeLayout.ALIGN_LEFT, 1011 + i + 1);
      this.symbolButtons.add(localButton);
      this.layout.addView(localButton, localLayoutParams);
    }
  }

  private void addSymbolRowFour()
  {
    for (int i = 0; i < KeyLabels.fourthSymbolRow.length; i++)
    {
      Button localButton = createKeyButton(KeyLabels.fourthSymbolRow[i], 2055 + i);
      RelativeLayout.LayoutParams localLayoutParams = new RelativeLayout.LayoutParams(
        new android.widget.RelativeLayout.LayoutParams(this.keyWidth, this.keyHeight));
      localLayoutParams.setMargins(0, this.keyMargin, 0, this.keyMargin);
      // This row shares the bottom line with letter row three and the shift key.
      localLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
      // 1021 + i is letter row three's key i + 1, because that row starts at 1020.
      localLayoutParams.addRule(RelativeLayout.ALIGN_LEFT, 1021 + i);
      this.layout.addView(localButton, localLayoutParams);
      this.symbolButtons.add(localButton);
    }
  }

  /**
   * Ten shuffled digits run across the top (ids 991–1000), above letter row one. The preview edge
   * checks on 991 and 1000 rely on this row.
   */
  private void addDigitRow()
  {
    int[] randomValues = shuffleDigits();
    for (int i = 0; i < 10; i++)
    {
      int j = randomValues[i];
      int k = 991 + i;
      Button localButton = createKeyButton((char) ('0' + j), k);
      RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
          new RelativeLayout.LayoutParams(this.keyWidth, this.keyHeight));
      params.setMargins(0, this.keyMargin << 1, 0, this.keyMargin);
      params.addRule(RelativeLayout.ABOVE, 1001);
      if (i == 0) {
        params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
      } else {
        params.addRule(RelativeLayout.RIGHT_OF, k - 1);
      }
      this.digitButtons.add(localButton);
      this.layout.addView(localButton, params);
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
      int j = 1001 + i;
      Button localButton = createKeyButton(KeyLabels.firstLetterRow[i], j);
      RelativeLayout.LayoutParams localLayoutParams = new RelativeLayout.LayoutParams(
          new RelativeLayout.LayoutParams(this.keyWidth, this.keyHeight));
      localLayoutParams.setMargins(0, this.keyMargin, 0, this.keyMargin);
      localLayoutParams.addRule(RelativeLayout.ABOVE, 1011);
      if (i == 0) {
        localLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
      } else {
        localLayoutParams.addRule(RelativeLayout.RIGHT_OF, j - 1);
      }
      this.layout.addView(localButton, localLayoutParams);
      this.letterButtons.add(localButton);
    }
  }

  private void addLetterRowTwo()
  {
    for (int i = 0; i < KeyLabels.secondLetterRow.length; i++)
    {
      int j = 1011 + i;
      Button localButton = createKeyButton(KeyLabels.secondLetterRow[i], j);
      RelativeLayout.LayoutParams localLayoutParams1 = new RelativeLayout.LayoutParams(
          new RelativeLayout.LayoutParams(this.keyWidth, this.keyHeight));
      localLayoutParams1.setMargins(0, this.keyMargin, 0, this.keyMargin);
      // Rests above the shift key (1027) at the bottom left.
      localLayoutParams1.addRule(RelativeLayout.ABOVE, 1027);
      if (i == 0) {
        localLayoutParams1.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
      } else {
        localLayoutParams1.addRule(RelativeLayout.RIGHT_OF, j - 1);
      }
      this.layout.addView(localButton, localLayoutParams1);
      this.letterButtons.add(localButton);
    }
    RelativeLayout.LayoutParams localLayoutParams2 = new RelativeLayout.LayoutParams(
        new android.widget.RelativeLayout.LayoutParams(this.keyWidth, this.keyHeight));
    localLayoutParams2.addRule(RelativeLayout.ABOVE, 1027);
    // Delete sits right of key 1019, the ninth key of a row starting at 1011.
    localLayoutParams2.addRule(RelativeLayout.RIGHT_OF, 1019);
    localLayoutParams2.setMargins(0, this.keyMargin, 0, this.keyMargin);
    this.layout.addView(this.deleteButton, localLayoutParams2);
  }

  /**
   * Bottom row: shift at the left edge, then letters from id 1020 starting right of shift, then
   * done right of key 1026.
   */
  private void addLetterRowThree()
  {
    RelativeLayout.LayoutParams localLayoutParams1 = new RelativeLayout.LayoutParams(
        new android.widget.RelativeLayout.LayoutParams(this.wideKeyWidth, this.specialKeyHeight));
    localLayoutParams1.setMargins(0, this.keyMargin, 0, this.keyMargin);
    localLayoutParams1.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
    localLayoutParams1.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
    this.layout.addView(this.shiftButton, localLayoutParams1);
    for (int i = 0; i < KeyLabels.thirdLetterRow.length; i++)
    {
      int j = 1020 + i;
      Button localButton = createKeyButton(KeyLabels.thirdLetterRow[i], j);
      RelativeLayout.LayoutParams localLayoutParams2 = new RelativeLayout.LayoutParams(
          new android.widget.RelativeLayout.LayoutParams(this.keyWidth, this.keyHeight));
      localLayoutParams2.setMargins(0, this.keyMargin, 0, this.keyMargin);
      localLayoutParams2.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
      if (i == 0) {
        // The first letter follows the shift key (1027).
        localLayoutParams2.addRule(RelativeLayout.RIGHT_OF, 1027);
      } else {
        localLayoutParams2.addRule(RelativeLayout.RIGHT_OF, j - 1);
      }
      this.layout.addView(localButton, localLayoutParams2);
      this.letterButtons.add(localButton);
    }
    RelativeLayout.LayoutParams localLayoutParams3 = new RelativeLayout.LayoutParams(
        new android.widget.RelativeLayout.LayoutParams(this.wideKeyWidth, this.specialKeyHeight));
    localLayoutParams3.setMargins(0, this.keyMargin, 0, this.keyMargin);
    localLayoutParams3.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
    localLayoutParams3.addRule(RelativeLayout.RIGHT_OF, 1026);
    this.layout.addView(this.doneButton, localLayoutParams3);
  }

  /**
   * Picks the shift image for states 0, 1 and 2 and scales it to 90% of the wide key's width,
   * keeping the aspect ratio. For a 162 px key, a 100x50 bitmap becomes 145x72, since fractions
   * are cut off.
   */
  final void refreshShiftImage()
  {
    String str1 = "/picture/cfca_key_shift_fn.png";
    if (this.shiftState == 1) {
      str1 = "/picture/cfca_key_shift_fa.png";
    }
    if (this.shiftState == 2) {
      str1 = "/picture/cfca_key_shift_sy.png";
    }
    // The leading "/" makes the path absolute, resolved through SipBox's class loader.
    InputStream localInputStream = SipBox.class.getResourceAsStream(str1);
    Bitmap localBitmap = BitmapFactory.decodeStream(localInputStream);

    float f1 = localBitmap.getWidth();
    float f2 = localBitmap.getHeight();
    float f3 = this.wideKeyWidth * 0.9F;
    float f4 = f3 / f1 * f2;
    Bitmap localBitmap2 = Bitmap.createScaledBitmap(localBitmap, Float.valueOf(f3).intValue(), Float.valueOf(f4).intValue(), true);
    try
    {
      localInputStream.close();
    }
    catch (IOException localIOException)
    {
      Log.e("cfca_sip", "关闭流出错getDelButtonBitmap()：" + localIOException.getMessage(), localIOException);
    }
    this.shiftButton.setImageBitmap(localBitmap2);
  }

  /**
   * Ids 100 (delete), 101 (done) and 1027 (shift) are named by layout rules elsewhere. The shift
   * key exists only in mode 0. keyWidth or numericKeyWidth, and doneTextSize, must be set before
   * this runs.
   */
  private void setupControlButtons()
  {
    if (this.keyboardMode == 0)
    {
      this.shiftButton = new ImageButton(this.activity);
      this.shiftButton.setId(1027);
      this.shiftButton.setBackgroundDrawable(loadDrawable("/picture/cfca_grey.png"));
      refreshShiftImage();
      this.shiftButton.setPadding(0, 0, 0, 0);
    }
    this.deleteButton = new ImageButton(this.activity);
    this.deleteButton.setId(100);
    this.deleteButton.setBackgroundDrawable(loadDrawable("/picture/cfca_grey.png"));
    Object localObject = SipBox.class.getResourceAsStream("/picture/cfca_delbtn.png");
    Bitmap localBitmap = BitmapFactory.decodeStream((InputStream)localObject);
    float f1 = localBitmap.getWidth();
    float f2 = localBitmap.getHeight();
    float f3;
    // The delete icon is 70% of a key in mode 0 and 35% of a digit key otherwise, with its height
    // kept to scale.
    if (this.keyboardMode == 0) {
      f3 = this.keyWidth * 0.7F;
    } else {
      f3 = this.numericKeyWidth * 0.35F;
    }
    float f4 = f3 / f1 * f2;
    Bitmap localBitmap2 = Bitmap.createScaledBitmap(localBitmap, Float.valueOf(f3).intValue(), Float.valueOf(f4).intValue(), true);
    try
    {
      ((InputStream)localObject).close();
    }
    catch (IOException localIOException2)
    {
      Log.e("cfca_sip", "关闭流出错setDelButtonImage()：" + localIOException2.getMessage(), localIOException2);
    }
    this.deleteButton.setImageBitmap(localBitmap2);

    this.doneButton = new Button(this.activity);
    this.doneButton.setTextSize(this.doneTextSize);
    this.doneButton.setText("完成");
    this.doneButton.setId(101);
    this.doneButton.setTextColor(Color.WHITE);
    this.doneButton.setBackgroundDrawable(loadDrawable("/picture/cfca_grey.png"));
    this.doneButton.setTypeface(null, Typeface.BOLD);

    this.deleteButton.setPadding(0, 0, 0, 0);
    this.doneButton.setPadding(0, 0, 0, 0);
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

  /**
   * Control keys swap between the pressed and grey images; other keys use the key background.
   * Returning false leaves the event to the click listener. A view holds one touch listener, so
   * this replaces any set earlier.
   */
  private void attachTouchFeedback(final View paramView)
  {
    if ((paramView == this.deleteButton) || (paramView == this.doneButton) || (paramView == this.shiftButton)) {
      paramView.setOnTouchListener(new View.OnTouchListener()
      {
        public final boolean onTouch(View paramView, MotionEvent paramMotionEvent)
        {
          switch (paramMotionEvent.getAction())
          {
          case MotionEvent.ACTION_DOWN:
            paramView.setBackgroundDrawable(KeyboardLayout.this.loadDrawable("/picture/cfca_key_down.png"));
            break;
          case MotionEvent.ACTION_UP:
            paramView.setBackgroundDrawable(KeyboardLayout.this.loadDrawable("/picture/cfca_grey.png"));
            break;
          case MotionEvent.ACTION_CANCEL:
            paramView.setBackgroundDrawable(KeyboardLayout.this.loadDrawable("/picture/cfca_grey.png"));
          }
          return false;
        }
      });
    } else {
      paramView.setOnTouchListener(new View.OnTouchListener()
      {
        public final boolean onTouch(View paramView, MotionEvent paramMotionEvent)
        {
          switch (paramMotionEvent.getAction())
          {
          case MotionEvent.ACTION_DOWN:
            paramView.setBackgroundDrawable(KeyboardLayout.this.loadDrawable("/picture/cfca_keybtnbg_pressed.png"));
            break;
          case MotionEvent.ACTION_UP:
            paramView.setBackgroundDrawable(KeyboardLayout.this.loadDrawable("/picture/cfca_keybtnbg.png"));
            break;
          case MotionEvent.ACTION_CANCEL:
            paramView.setBackgroundDrawable(KeyboardLayout.this.loadDrawable("/picture/cfca_keybtnbg.png"));
            break;
          }
          return false;
        }
      });
    }
  }

  /**
   * Finds the text size at which a sample glyph ("9", "W" or "完成") outgrows the box divided by a
   * factor, and returns it in sp. Example: a 168 px tall digit key with factor 3.4 allows about 49
   * px of glyph height; a pixel size of 60 at scaledDensity 3 gives 20.
   */
  private int measureTextSize(int paramInt1, int paramInt2, boolean paramBoolean)
  {
    Display localDisplay = this.activity.getWindowManager().getDefaultDisplay();
    DisplayMetrics localDisplayMetrics = new DisplayMetrics();
    localDisplay.getMetrics(localDisplayMetrics);
    float f = localDisplayMetrics.scaledDensity;
    Rect localRect = new Rect();
    Paint localPaint = new Paint();
    String str = "完成";
    if (paramBoolean)
    {
      if (this.keyboardMode == 1) {
        str = "9";
      } else {
        str = "W";
      }
    }
    float localObject;
    // Mode 0 uses the full-keyboard factors; every other mode uses the digit-pad ones.
    if (this.keyboardMode == 0) {
      localObject = paramBoolean ? 2.0F : 1.5F;
    } else {
      localObject = paramBoolean ? 3.4F : 2.4F;
    }
    int i = 3;
    // -top is the glyph height above the baseline. The empty Rect lets the first pass enter at
    // size 3. The loop exits one past the first size whose bounds exceed the limit, so i - 1 is
    // that size.
    while ((-localRect.top <= paramInt2 / (float)localObject) && (localRect.right <= paramInt1 / (float)localObject))
    {
      localPaint.setTextSize(i);
      localPaint.getTextBounds(str, 0, str.length(), localRect);
      i++;
    }
    // Converted from px to sp because setTextSize(int) takes sp.
    int j = (int) ((i - 1) / f);
    return j;
  }

  /**
   * Adds a full-width strip above the top key row (991 in mode 0, 998 otherwise), with the cancel
   * key at its right edge. The popup height already includes
   * bottomRowHeight for this strip.
   */
  private void addCancelButton()
  {
    Object localObject = new RelativeLayout.LayoutParams(this.screenWidth, this.bottomRowHeight);
    if (this.keyboardMode == 0) {
      ((RelativeLayout.LayoutParams)localObject).addRule(RelativeLayout.ABOVE, 991);
    } else {
      ((RelativeLayout.LayoutParams)localObject).setMargins(0, this.keyMargin, 0, this.keyMargin);
      ((RelativeLayout.LayoutParams)localObject).addRule(RelativeLayout.ABOVE, 998);
    }
    ((RelativeLayout.LayoutParams)localObject).addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
    View localView = new View(this.activity);
    localView.setBackgroundDrawable(getCachedDrawable("/picture/cfca_cancelkeybg.png"));
    this.layout.addView(localView, (ViewGroup.LayoutParams)localObject);
    if (this.keyboardMode == 0)
    {
      localObject = new RelativeLayout.LayoutParams(this.keyHeight, this.bottomRowHeight);
      ((RelativeLayout.LayoutParams)localObject).addRule(RelativeLayout.ABOVE, 991);
    }
    else
    {
      localObject = new RelativeLayout.LayoutParams(this.numericKeyHeight, this.bottomRowHeight);
      ((RelativeLayout.LayoutParams)localObject).setMargins(0, this.keyMargin, 0, this.keyMargin);
      ((RelativeLayout.LayoutParams)localObject).addRule(RelativeLayout.ABOVE, 998);
    }
    ((RelativeLayout.LayoutParams)localObject).addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
    final Button cancelButton = new Button(this.activity);
    cancelButton.setId(102);
    cancelButton.setBackgroundDrawable(getCachedDrawable("/picture/cfca_cancelkey.png"));

    this.layout.addView(cancelButton, (ViewGroup.LayoutParams)localObject);
    cancelButton.setOnClickListener(new View.OnClickListener()
    {
      public final void onClick(View paramAnonymousView) {
        // Cancel hides the keyboard without calling clickDoneButton.
        sipBox.hideSecurityKeyBoard();
      }
    });
    cancelButton.setOnTouchListener(new View.OnTouchListener()
    {
      public final boolean onTouch(View paramAnonymousView, MotionEvent paramAnonymousMotionEvent)
      {
        switch (paramAnonymousMotionEvent.getAction())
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
        return false;
      }
    });
  }

  /**
   * Width in pixels of the default display; every key size is derived from it.
   */
  private int getScreenWidth()
  {
    DisplayMetrics localDisplayMetrics = new DisplayMetrics();
    Display localDisplay = this.activity.getWindowManager().getDefaultDisplay();
    localDisplay.getMetrics(localDisplayMetrics);
    return this.activity.getWindowManager().getDefaultDisplay().getWidth();
  }

  /**
   * The background is added first so the keys draw over it. It covers the key area only, not the
   * cancel strip.
   */
  private RelativeLayout createBackground()
  {
    final RelativeLayout localRelativeLayout = new RelativeLayout(this.activity);
    View localView = new View(this.activity);
    RelativeLayout.LayoutParams localLayoutParams = new RelativeLayout.LayoutParams(
      new RelativeLayout.LayoutParams(this.screenWidth, this.totalHeight));
    localLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
    localLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
    localView.setBackgroundDrawable(getCachedDrawable("/picture/cfca_keyboardbg.png"));
    localRelativeLayout.addView(localView, localLayoutParams);
    return localRelativeLayout;
  }

  /**
   * Built once per instance. previewWidth and previewHeight are fixed on the first call, so
   * keyWidth must be set by then. Example: a 108 px key gives a 216 px wide preview, and a 100x120
   * bitmap makes it 259 px tall.
   */
  public final DigitView getPopView()
  {
    if (this.popView == null)
    {
      this.popView = new DigitView(this.activity);
      Object localObject = SipBox.class.getResourceAsStream("/picture/cfca_btnpop.png");
      Bitmap localBitmap = BitmapFactory.decodeStream((InputStream)localObject);
      float f1 = localBitmap.getWidth();
      float f2 = localBitmap.getHeight();
      this.previewWidth = Float.valueOf(this.keyWidth << 1).intValue();
      this.previewHeight = Float.valueOf(this.previewWidth / f1 * f2).intValue();
      try
      {
        ((InputStream)localObject).close();
      }
      catch (IOException localIOException)
      {
        Log.e("cfca_sip", "关闭流出错getPopImageView()：" + localIOException.getMessage(), localIOException);
      }
      BitmapDrawable localBitmapDrawable = new BitmapDrawable(localBitmap);
      this.popView.setImageDrawable(localBitmapDrawable);
    }
    return this.popView;
  }

  /**
   * Decodes a new drawable on every call; getCachedDrawable keeps one per path.
   */
  static Drawable loadDrawable(String paramString)
  {
    InputStream localInputStream = SipBox.class.getResourceAsStream(paramString);
    Bitmap localBitmap = BitmapFactory.decodeStream(localInputStream);
    BitmapDrawable localBitmapDrawable = new BitmapDrawable(localBitmap);
    try
    {
      localInputStream.close();
    }
    catch (IOException localIOException)
    {
      Log.e("cfca_sip", "关闭流出错:readImageDrawable():" + localIOException.getMessage(), localIOException);
    }
    return localBitmapDrawable;
  }

  /**
   * In mode 0, keys also get the preview touch listener; the digit pad adds attachTouchFeedback
   * afterwards instead.
   */
  private Button createKeyButton(char paramChar, int paramInt)
  {
    Button localButton = new Button(this.activity);
    localButton.setText(new StringBuilder(String.valueOf(paramChar)).toString());
    localButton.setId(paramInt);
    localButton.setTextSize(this.keyTextSize);
    localButton.setTextColor(Color.BLACK);
    // Material themes show button text in capitals and raise buttons over the preview.
    localButton.setAllCaps(false);
    localButton.setStateListAnimator(null);
    localButton.setOnClickListener(new View.OnClickListener()
    {
      public final void onClick(View paramAnonymousView)
      {
        Editable localEditable = sipBox.getText();
        // The length check counts the masked characters already shown, so input stops at
        // getPasswordMaxLength.
        if (localEditable.length() < sipBox.getPasswordMaxLength())
        {
          // The key's text goes to insertLetter; the visible field gets only "*".
          sipBox.insertLetter(false, ((Button) paramAnonymousView).getText().toString());
          localEditable.insert(sipBox.getSelectionStart(), "*");
        }
      }
    });
    if (this.keyboardMode == 0) {
      localButton.setOnTouchListener(new View.OnTouchListener()
      {
        public final boolean onTouch(View paramAnonymousView, MotionEvent paramAnonymousMotionEvent)
        {
          if (paramAnonymousMotionEvent.getAction() == MotionEvent.ACTION_DOWN)
          {
            RelativeLayout.LayoutParams localLayoutParams = new RelativeLayout.LayoutParams(previewWidth, previewHeight);
            localLayoutParams.addRule(RelativeLayout.ALIGN_BOTTOM, paramAnonymousView.getId());
            // 行尾按键的预览靠右,行首按键的预览靠左,其余居中于按键上方
            if ((paramAnonymousView.getId() == 1000) || (paramAnonymousView.getId() == 1010)
              || (paramAnonymousView.getId() == 2027 + KeyLabels.firstSymbolRow.length - 1)
              || (paramAnonymousView.getId() == 2037 + KeyLabels.secondSymbolRow.length - 1))
            {
              localLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
              localLayoutParams.setMargins(0, 0, 0, 0);
            }
            else if ((paramAnonymousView.getId() == 991) || (paramAnonymousView.getId() == 1001)
              || (paramAnonymousView.getId() == 1011) || (paramAnonymousView.getId() == 2027)
              || (paramAnonymousView.getId() == 2037))
            {
              localLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
              localLayoutParams.setMargins(0, 0, 0, 0);
            }
            else
            {
              localLayoutParams.addRule(RelativeLayout.ALIGN_LEFT, paramAnonymousView.getId());
              // Middle keys align with the key's left edge, then shift left by (previewWidth -
              // keyWidth) * 10 / 19. With 216 and 108 that is 56 px, about half the extra width.
              localLayoutParams.setMargins(-(previewWidth - keyWidth) * 10 / 19, 0, (previewWidth - keyWidth) * 10 / 19, 0);
            }
            getPopView().setLayoutParams(localLayoutParams);

            getPopView().setVisibility(View.VISIBLE);
            getPopView().setDigit(((Button) paramAnonymousView).getText().toString());
          }
          else if ((paramAnonymousMotionEvent.getAction() == MotionEvent.ACTION_UP) ||
          ((paramAnonymousMotionEvent.getAction() == MotionEvent.ACTION_MOVE)
            && ((paramAnonymousMotionEvent.getX() > paramAnonymousView.getWidth())
            || (paramAnonymousMotionEvent.getY() > paramAnonymousView.getHeight())
            || (paramAnonymousMotionEvent.getX() < 0.0F)
            || (paramAnonymousMotionEvent.getY() < 0.0F))))
          {
            // The preview hides on release or when the finger leaves the key's bounds.
            getPopView().setVisibility(View.INVISIBLE);
          }
          // Returns false so the click listener still inserts the character.
          return false;
        }
      });
    }
    localButton.setBackgroundDrawable(getCachedDrawable("/picture/cfca_keybtnbg.png"));
    localButton.setTypeface(null, Typeface.BOLD);
    localButton.setPadding(0, 0, 0, 0);
    return localButton;
  }

  /**
   * Keeps one Drawable per path, shared by every view that uses it.
   */
  final Drawable getCachedDrawable(String paramString)
  {
    if (this.drawableCache.get(paramString) == null) {
      this.drawableCache.put(paramString, loadDrawable(paramString));
    }
    return this.drawableCache.get(paramString);
  }

  /**
   * Only swaps are made, so the result is always a permutation of 0–9, with positions drawn from
   * SecureRandom. Each call returns a new array.
   */
  private int[] shuffleDigits()
  {
    int[] digits = new int[10];
    for (int i = 0; i < 10; i++) {
      digits[i] = i;
    }

    int[] shuffled = digits;
    SecureRandom random = new SecureRandom();
    for (int index = 0; index < shuffled.length; index++)
    {
      int randomIndex = random.nextInt(shuffled.length);

      int temp = shuffled[index];
      shuffled[index] = shuffled[randomIndex];
      shuffled[randomIndex] = temp;
    }

    return shuffled;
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
    for (int i = 0; i < this.digitButtons.size(); i++) {
      this.digitButtons.get(i).setVisibility(letterVisibility);
    }
    Button button;
    for (int i = 0; i < this.letterButtons.size(); i++)
    {
      button = this.letterButtons.get(i);
      button.setVisibility(letterVisibility);
    }
  }
}
