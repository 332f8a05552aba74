/*
 * An EditText for passwords that replaces the system soft keyboard with a popup keyboard and
 * stores what is typed only as encrypted bytes. A touch or a focus gain hides the input method,
 * builds the popup once by keyBoardType and shows it at the bottom. The popup feeds keys through
 * insertLetter, which decrypts the stored bytes with this instance's iv and salt, edits the
 * plaintext and encrypts it again. getValue needs setRandomKey_S first; it checks length and
 * pattern, encrypts the password with keys built from the random key and iv, and RSA-encrypts the
 * iv.
 */
package cfca.mobile.sip;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.PopupWindow;

import cfca.mobile.exception.CodeException;
import cfca.mobile.util.Base64;

import java.util.regex.Pattern;

/**
 * 口令控件
 */
public class SipBox extends EditText {

    /**
     * 口令控件能够输入的字符的最小长度
     */
    private int passwordMinLength = 6;

    /**
     * 口令控件能够输入的字符的最大长度
     */
    private int passwordMaxLength = 8;

    /**
     * 口令输出类型
     */
    private int outputValueType = 1;

    /**
     * 口令正则表达式
     */
    private String passwordRegularExpression = ".*";

    /**
     * 随机数字符串（Base64编码）
     */
    private String randomKey;

    /**
     * 随机数字符串（base64解码后的字节数组）
     */
    private byte[] randomKeyBytes;

    /**
     * iv值
     */
    private byte[] iv;

    /**
     * salt值
     */
    private byte[] salt;

    /**
     * 随机数和iv值各自后4字节合并而成的值
     */
    private byte[] combinedKey;

    /**
     * 明文经iv值和salt值加密后的密文。
     */
    private byte[] encryptedInput;

    /**
     * 公钥(拼接后的完整公钥)
     */
    private byte[] publicKey = null;

    /**
     * 键盘的类型(0:安全键盘，其他值:数字键盘)
     */
    private int keyBoardType = 0;

    /**
     * 系统当前的活动上下文
     */
    private Activity activity;

    /**
     * 安全键盘的Popup
     */
    private PopupWindow popupWindow;

    /**
     * 口令控件的代理
     */
    private CFCASipDelegator sipDelegator;

    /**
     * 公钥的前半部分
     */
    private String publicKeyPrefix = "MIGJAoGBALRegp5sozLBgWtW4VPHRMApW8pWC3i6cA";

    /**
     * 用于显示光标的Handler
     */
    static Handler handler = new Handler() {
        // Handler() binds to the Looper of the thread that runs this static initializer. A message
        // with what 1 carries a SipBox in obj and makes its cursor visible. This lets
        // FlashCursorThread change the view without touching it from its own thread.
        @Override
        public final void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    SipBox sipBox = (SipBox) msg.obj;
                    sipBox.setCursorVisible(true);
                    break;
            }
            super.handleMessage(msg);
        }
    };

    /**
     * 构造器
     */
    public SipBox(Activity activity) {
        // The view is built on the application context, while the Activity is kept for system
        // services, the window manager and popup creation.
        super(activity.getApplicationContext());
        this.activity = activity;
        this.setInputType(InputType.TYPE_CLASS_TEXT);
        this.setOnTouchListener(new TouchListener());
        this.setOnFocusChangeListener(new FocusListener());
        this.setLongClickable(false);
    }

    /**
     * 构造器
     */
    public SipBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Listeners and the input type are set only for an Activity context. Otherwise activity
        // stays null, onCreateInputConnection returns early, and no touch or focus ever opens the
        // popup.
        if (context instanceof Activity) {
            this.activity = (Activity) context;
            this.setInputType(InputType.TYPE_CLASS_TEXT);
            this.setOnTouchListener(new TouchListener());
            this.setOnFocusChangeListener(new FocusListener());
        }
        this.setLongClickable(false);
    }

    /**
     * 返回 口令输出值类型
     *
     * @return 口令值类型：1（默认值）或2
     */
    public int getOutputValueType() {
        return this.outputValueType;
    }

    /**
     * 返回 口令输出值类型
     *
     * @return 口令值类型：1（默认值）或2
     */
    public int getOutPutValueType() {
        return this.outputValueType;
    }

    /**
     * 设置 口令输出类型
     *
     * @param outputValueType 口令值类型：1（默认值）或2
     */
    public void setOutputValueType(int outputValueType) {
        this.outputValueType = outputValueType;
    }

    /**
     * 返回 口令控件密钥信息
     */
    public byte[] getPublicKey() {
        return this.publicKey;
    }

    /**
     * 设置 口令控件密钥信息
     */
    public void setPublicKey(byte[] key) {
        this.publicKey = key;
    }

    /**
     * 返回 口令能够输入的字符的最小长度
     */
    public int getPasswordMinLength() {
        return this.passwordMinLength;
    }

    /**
     * 设置 口令能够输入的字符的最小长度
     */
    public void setPasswordMinLength(int passwordMinLength) {
        this.passwordMinLength = passwordMinLength;
    }

    /**
     * 返回 口令能够输入的字符的最大长度
     */
    public int getPasswordMaxLength() {
        return this.passwordMaxLength;
    }

    /**
     * 设置 口令能够输入的字符的最大长度
     */
    public void setPasswordMaxLength(int passwordMaxLength) {
        // This replaces every existing input filter with a single LengthFilter, so the field
        // cannot grow past the maximum and any filters set earlier are lost.
        this.passwordMaxLength = passwordMaxLength;
        final InputFilter[] filterArray = new InputFilter[1];
        // 设置口令的最大长度
        filterArray[0] = new InputFilter.LengthFilter(passwordMaxLength);
        // 赋予过滤属性
        this.setFilters(filterArray);
    }

    /**
     * 返回 键盘类型
     *
     * @return 键盘的类型(0:安全键盘，其他值:数字键盘)
     */
    public int getKeyBoardType() {
        return this.keyBoardType;
    }

    /**
     * 设置 键盘类型
     *
     * @param keyBoardType 键盘的类型(0:安全键盘，其他值:数字键盘)
     */
    public void setKeyBoardType(int keyBoardType) {
        this.keyBoardType = keyBoardType;
    }

    /**
     * 返回 口令正则表达式
     */
    public String getPasswordRegularExpression() {
        return this.passwordRegularExpression;
    }

    /**
     * 设置 口令正则表达式
     */
    public void setPasswordRegularExpression(String passwordRegularExpression) {
        this.passwordRegularExpression = passwordRegularExpression;
    }

    /**
     * 返回 随机数
     */
    public String getRandomKey_S() {
        return this.randomKey;
    }

    /**
     * 设置 随机数
     */
    public void setRandomKey_S(String randomKey) {
        this.randomKey = randomKey;
        // combineKeys reads bytes 12 to 15 of the decoded result and getValue takes its first 12,
        // so the Base64 value must decode to at least 16 bytes.
        this.randomKeyBytes = Base64.decode(this.randomKey);
    }

    /**
     * 返回 口令控件的版本号
     *
     * @return String 版本号
     */
    public static String getVersion() {
        return "1.8.1.1";
    }

    /**
     * 返回  安全口令控件代理
     */
    public CFCASipDelegator getSipDelegator() {
        return this.sipDelegator;
    }

    /**
     * 设置  安全口令控件代理
     */
    public void setSipDelegator(CFCASipDelegator sipDelegator) {
        this.sipDelegator = sipDelegator;
    }

    /**
     * 清空文本框及已输入的口令
     */
    public void clearText() {
        Editable text = this.getText();
        int length = this.getText().toString().length();
        // encryptedInput and iv are reset but salt is kept, so the next keystroke starts a fresh
        // 16-byte iv from getIv.
        this.encryptedInput = null;
        this.iv = null;
        if (text.length() > 0) {
            text.delete(0, length);
        }
    }

    /**
     * 重写系统onCreateInputConnection方法,并且隐藏系统软键盘
     */
    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        InputConnection inputConnection = super.onCreateInputConnection(outAttrs);

        if (this.activity == null) {
            return inputConnection;
        }

        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm == null) {
            return inputConnection;
        }

        // The connection is still returned to the framework. Each time one is created the system
        // soft keyboard is hidden, leaving the popup as the way to type.
        imm.hideSoftInputFromWindow(this.getWindowToken(), 0);
        return inputConnection;
    }

    /**
     * 删除Popup
     */
    public void hideSecurityKeyBoard() {
        if (this.popupWindow != null) {
            // The delegate hears the popup height only if the popup was showing, so repeated calls
            // notify once. dismiss is still called every time.
            if (this.sipDelegator != null && this.popupWindow.isShowing()) {
                this.sipDelegator.afterKeyboardHidden(this, this.popupWindow.getHeight());
            }
            this.popupWindow.dismiss();
        }
    }

    /**
     * 代码调用“完成”按钮点击的方法
     */
    public void clickDoneButton() {
        if (this.sipDelegator != null) {
            this.sipDelegator.afterClickDown(this);
        }
    }

    /**
     * 添加字符，clear为true时删除最后一个字符
     */
    final void insertLetter(boolean clear, String letter) {
        try {
            // Each keystroke round-trips through the cipher: the current password is decrypted,
            // edited and encrypted again with the same iv and salt. With clear true, "abc" becomes
            // "ab" and letter is ignored. Removing the last character leaves an empty string, so
            // encryptedInput becomes null. A CodeException is only logged and leaves
            // encryptedInput unchanged.
            String oldPassword = this.decryptPassword();
            if (clear) {
                if (oldPassword != null && oldPassword.length() > 0) {
                    oldPassword = oldPassword.substring(0, oldPassword.length() - 1);
                }
            } else {
                if (oldPassword == null) {
                    oldPassword = letter;
                } else {
                    oldPassword += letter;
                }
            }
            if (oldPassword == null || oldPassword.length() == 0) {
                this.encryptedInput = null;
                return;
            }
            // The first stored character is what creates the iv and salt through the lazy getters.
            this.encryptedInput = SIPUtil.desedeEncrypt(this.getIv(), this.getSalt(), oldPassword.getBytes());
        } catch (CodeException e) {
            Log.e("cfca_sip", "解密密码出错insertLetterToPassword()" + e.getMessage(), e);
        }
    }

    private byte[] getIv() {
        // The iv is created lazily as 16 random bytes and kept until clearText drops it.
        // Encryption and decryption of encryptedInput need the same iv, and getValue RSA-encrypts
        // this same array.
        if (this.iv == null) {
            this.iv = SIPUtil.getRandomBytes(16);
        }
        return this.iv;
    }

    private byte[] getSalt() {
        // The salt is 8 random bytes created once per instance; clearText never resets it.
        if (this.salt == null) {
            this.salt = SIPUtil.getRandomBytes(8);
        }
        return this.salt;
    }


    /**
     * 合并密钥算法
     */
    private byte[] combineKeys() {
        // Bytes 12 to 15 of the iv and of the decoded random key are passed to SIPUtil.concat,
        // random key first. This needs iv to be non-null already, which getValue ensures by
        // calling getIv before combineKeys.
        byte[] ivTail = {//
                this.iv[12], this.iv[13], this.iv[14], this.iv[15]//
        };
        byte[] randomKeyTail = {//
                this.randomKeyBytes[12], this.randomKeyBytes[13], this.randomKeyBytes[14], this.randomKeyBytes[15]//
        };
        this.combinedKey = SIPUtil.concat(randomKeyTail, ivTail);
        return this.combinedKey;
    }

    /**
     * 解密用户输入密码
     */
    private String decryptPassword() throws CodeException {
        // Returns null, not an empty string, when nothing is stored; insertLetter and getValue
        // both treat null as "no password".
        if (this.encryptedInput != null && this.encryptedInput.length > 0) {
            byte[] decrypted = SIPUtil.desedeDecrypt(this.getIv(), this.getSalt(), this.encryptedInput);
            return new String(decrypted);
        }
        return null;
    }

    /**
     * 返回口令控件最终生成的密文
     *
     * @return SipResult
     */
    public SipResult getValue() throws CodeException {

        // The checks run in order: random key, then visible text, then decrypted length, then
        // pattern, then output type. The visible text only has to be non-empty; the length and
        // pattern rules apply to the decrypted password.
        String inputText = this.getText().toString();

        if (this.randomKey == null || this.randomKey.length() <= 0) {
            throw new CodeException("-7", "随机参数不合法");
        }
        if (inputText == null || inputText.length() <= 0) {
            throw new CodeException("-7", "口令参数不合法");
        }

        String password = this.decryptPassword();
        // Both bounds are inclusive. With the defaults 6 and 8, passwords of 6, 7 or 8 characters
        // pass and 5 or 9 fail.
        if (password == null || password.length() < this.passwordMinLength || password.length() > this.passwordMaxLength) {
            throw new CodeException("-7", "口令长度应在" + this.passwordMinLength + "到" + this.passwordMaxLength + "之间");
        }

        // Pattern.matches requires the whole password to match. The default ".*" accepts any
        // password without line terminators, because "." does not match them.
        if (!Pattern.matches(this.passwordRegularExpression, password)) {
            throw new CodeException("-7", "口令不符合正则表达式");
        }

        // The iv head and the random-key head are joined as the first argument of both
        // desedeEncrypt calls below. The second argument is the eight bytes from combineKeys.
        byte[] ivHead = SIPUtil.firstBytes(this.getIv(), 12);
        // publicKey is rebuilt on every call from publicKeyPrefix, the static tail in
        // SecurityKeyBoardPopup and this literal. Any value given to setPublicKey is overwritten
        // before use.
        this.publicKey = Base64.decode(this.publicKeyPrefix + SecurityKeyBoardPopup.publicKeyTail + "X5HIdsn2Q0a7vlSF3DRBqPjaI/qgdTzq9rIsSQxtkqVzW36rvpaN5iBs3IqREEOdfGFAvDAi2Cm4jeI6GrmCjAgMBAAE=");
        byte[] randomKeyHead = SIPUtil.firstBytes(this.randomKeyBytes, 12);
        String resultString;
        // Type 1 runs the password through SIPUtil.convertPassword and Base64-encodes it before
        // encrypting. Type 2 encrypts getBytes() in the platform default charset. Any other type
        // throws only after all input checks have passed.
        if (this.outputValueType == 1) {
            // 口令类型1：先转换口令并Base64编码，再加密
            byte[] convertedPassword = SIPUtil.convertPassword(password);
            byte[] encryptedPassword = SIPUtil.desedeEncrypt(SIPUtil.concat(randomKeyHead, ivHead), this.combineKeys(), Base64.encode(convertedPassword));
            resultString = new String(Base64.encode(encryptedPassword));
        } else if (this.outputValueType == 2) {
            // 口令类型2：直接加密口令字节
            byte[] passwordBytes = password.getBytes();
            byte[] encryptedBytes = SIPUtil.desedeEncrypt(SIPUtil.concat(randomKeyHead, ivHead), this.combineKeys(), passwordBytes);
            resultString = new String(Base64.encode(encryptedBytes));
        } else {
            // 获取口令密文类型数据错误。
            throw new CodeException("-7", "口令输出格式错误");
        }

        // The iv goes with the ciphertext, RSA-encrypted under the assembled public key. Both
        // values reach SipResult as Base64 strings.
        byte[] encryptedIv = SIPUtil.rsaEncrypt(this.publicKey, this.getIv());
        String out = new String(Base64.encode(encryptedIv));
        SipResult result = new SipResult();
        result.setEncryptedPassword(resultString);
        result.setEncryptedIv(out);
        return result;
    }

    /**
     * byte[]数组转换为String
     */
    public String bytesToString(byte[] bytes) {
        StringBuffer buffer = new StringBuffer("");
        for (int j : bytes) {
            buffer.append((char) (j & 0xFF));
        }
        return buffer.toString();
    }

    /**
     * 监听返回键，安全键盘显示时按返回键隐藏键盘
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is used up only while the popup is showing; otherwise default handling
        // applies.
        if (keyCode == KeyEvent.KEYCODE_BACK && this.popupWindow != null && this.popupWindow.isShowing()) {
            this.hideSecurityKeyBoard();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * 触屏事件
     */
    private final class TouchListener implements View.OnTouchListener {

        private SipBox sipBox;

        private TouchListener() {
            this.sipBox = SipBox.this;
        }

        public final boolean onTouch(View v, MotionEvent event) {
            // The input type is TYPE_NULL while this handler runs and is set back to
            // TYPE_CLASS_TEXT at its end, so the forwarded touch event is handled while the field
            // reports no text input type.
            this.sipBox.setInputType(InputType.TYPE_NULL);
            // 安全键盘未显示时，隐藏输入法并弹出安全键盘
            if (this.sipBox.popupWindow == null || !this.sipBox.popupWindow.isShowing()) {
                // 取回焦点
                this.sipBox.requestFocus();
                // 重现光标
                this.sipBox.setCursorVisible(true);
                // 删除键盘
                this.sipBox.hideSecurityKeyBoard();

                InputMethodManager imm = (InputMethodManager) this.sipBox.activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.hideSoftInputFromWindow(this.sipBox.getWindowToken(), 0);
                }

                // The popup is built once per SipBox and then reused. keyBoardType is read only
                // when the popup is built here or in FocusListener, so changing it after the first
                // show has no effect.
                if (this.sipBox.popupWindow == null) {
                    // 新建键盘
                    if (this.sipBox.keyBoardType == 0) {
                        this.sipBox.popupWindow = SecurityKeyBoardPopup.create(this.sipBox.activity, this.sipBox);
                    } else {
                        this.sipBox.popupWindow = NumericKeyBoardPopup.create(this.sipBox.activity, this.sipBox);
                    }
                }

                int[] location = new int[2];
                getRootView().getLocationOnScreen(location);
                final int rootTopY = location[1];

                // With no window token the root view is not attached, so showing and the delegate
                // call are skipped, but the cursor thread below still starts.
                if (getRootView().getWindowToken() != null) {

                    if (this.sipBox.sipDelegator != null) {
                        this.sipBox.sipDelegator.beforeKeyboardShow(this.sipBox, this.sipBox.popupWindow.getHeight());
                    }

                    // This is the offset passed with Gravity.BOTTOM. For example, a display height
                    // of 1920, a root top of 72 and a root height of 1800 give 1800 + 72 - 1920 =
                    // -48.
                    int validateYPoint = getRootView().getHeight() + rootTopY
                            - this.sipBox.activity.getWindowManager().getDefaultDisplay().getHeight();
                    this.sipBox.popupWindow.showAtLocation(this.sipBox.getRootView(), Gravity.BOTTOM, 0, validateYPoint);
                }

                // The cursor is hidden here, and the first handler message soon makes it visible
                // again. The thread sends ten such messages, one every 400 ms.
                sipBox.setCursorVisible(false);
                Thread t = new Thread(new FlashCursorThread(0));
                t.start();
            }
            // After forwarding the event, the caret is forced to the end to match insertLetter,
            // which only appends or drops the last character.
            this.sipBox.onTouchEvent(event);
            this.sipBox.setSelection(this.sipBox.getText().length());
            this.sipBox.setInputType(InputType.TYPE_CLASS_TEXT);
            return true;
        }

    }

    /**
     * 获取焦点事件
     */
    private final class FocusListener implements View.OnFocusChangeListener {

        private SipBox sipBox;

        private FocusListener() {
            this.sipBox = SipBox.this;
        }

        /**
         * Losing focus hides the popup. Gaining it repeats the touch path, so focus that arrives
         * without a tap, such as from requestFocus or key navigation, also shows the keyboard.
         */
        public final void onFocusChange(View v, boolean hasFocus) {

            if (!hasFocus) {
                this.sipBox.hideSecurityKeyBoard();
            } else {
                if (this.sipBox.popupWindow == null || !this.sipBox.popupWindow.isShowing()) {
                    // 取回焦点
                    this.sipBox.requestFocus();
                    // 重现光标
                    this.sipBox.setCursorVisible(true);
                    // 删除键盘
                    this.sipBox.hideSecurityKeyBoard();

                    InputMethodManager imm = (InputMethodManager) this.sipBox.activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm != null) {
                        imm.hideSoftInputFromWindow(this.sipBox.getWindowToken(), 0);
                    }

                    if (this.sipBox.popupWindow == null) {
                        // 新建键盘
                        if (this.sipBox.keyBoardType == 0) {
                            this.sipBox.popupWindow = SecurityKeyBoardPopup.create(this.sipBox.activity, this.sipBox);
                        } else {
                            this.sipBox.popupWindow = NumericKeyBoardPopup.create(this.sipBox.activity, this.sipBox);
                        }
                    }

                    int[] location = new int[2];
                    getRootView().getLocationOnScreen(location);
                    final int rootTopY = location[1];
                    if (getRootView().getWindowToken() != null) {
                        if (this.sipBox.sipDelegator != null) {
                            this.sipBox.sipDelegator.beforeKeyboardShow(this.sipBox, this.sipBox.popupWindow.getHeight());
                        }

                        int validateYPoint = getRootView().getHeight() + rootTopY
                                - this.sipBox.activity.getWindowManager().getDefaultDisplay().getHeight();
                        this.sipBox.popupWindow.showAtLocation(this.sipBox.getRootView(), Gravity.BOTTOM, 0, validateYPoint);
                    }

                    sipBox.setCursorVisible(false);
                    Thread t = new Thread(new FlashCursorThread(0));
                    t.start();
                }
            }
        }
    }

    /**
     * Runs off the UI thread and only posts messages to the shared static handler, which alone
     * touches the view. Counting starts at the constructor value, so 0 gives ten posts.
     */
    private final class FlashCursorThread implements Runnable {
        private int times;

        public FlashCursorThread(int times) {
            this.times = times;
        }

        public final void run() {
            while (this.times < 10) { // 隐藏、显现光标
                Message msg = SipBox.handler.obtainMessage();
                msg.what = 1;
                msg.obj = SipBox.this;
                handler.sendMessage(msg);
                try {
                    Thread.sleep(400L);
                    // If sleep throws, times is not incremented, so that pass is repeated and one
                    // more message is sent.
                    this.times += 1;
                } catch (Exception e) {
                }
            }

        }
    }

}
