package cfca.mobile.sip;

/**
 * 口令控件的代理，由应用实现
 */
public interface CFCASipDelegator {

    /**
     * 键盘显示之前调用
     *
     * @param keyboardHeight 键盘popup的高度
     */
    void beforeKeyboardShow(SipBox sipBox, int keyboardHeight);

    /**
     * 键盘隐藏之后调用
     *
     * @param keyboardHeight 键盘popup的高度
     */
    void afterKeyboardHidden(SipBox sipBox, int keyboardHeight);

    /**
     * 点击“完成”按钮后调用
     */
    void afterClickDown(SipBox sipBox);
}
