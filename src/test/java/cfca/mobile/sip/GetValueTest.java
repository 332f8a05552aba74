/*
 * Robolectric tests of SipBox.getValue: each test opens a box in an activity, types on its popup
 * through SipBoxDriver, and checks either the encrypted result or the CodeException raised.
 * decrypt repeats the server side: it reads the box's private iv by reflection and combines it
 * with the random key the test set, so it depends on that field name. The refusal test also fixes
 * the order in which getValue validates its inputs.
 */
package cfca.mobile.sip;

import static cfca.mobile.sip.SipBoxDriver.*;
import static org.junit.Assert.*;

import android.app.Activity;
import android.widget.PopupWindow;

import cfca.mobile.exception.CodeException;
import cfca.mobile.util.Base64;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

@RunWith(RobolectricTestRunner.class)
public class GetValueTest {

    /**
     * Sixteen random bytes that the test gives the box as Base64 and later reuses to derive the
     * decryption key.
     */
    private final byte[] randomKey = SIPUtil.getRandomBytes(16);
    private SipBox box;
    private PopupWindow popup;

    @Before
    public void openBox() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        box = new SipBox(activity);
        activity.setContentView(box);
        popup = touch(box);
    }

    /** Decrypts the result as the server does: key = random key[0..12] + iv[0..12], IV = random key[12..16] + iv[12..16]. */
    private byte[] decrypt(SipResult result) throws Exception {
        Field ivField = SipBox.class.getDeclaredField("iv");
        ivField.setAccessible(true);
        byte[] iv = (byte[]) ivField.get(box);
        // Twelve bytes from each side make the 24-byte Triple DES key, and 4 from each make the
        // 8-byte CBC IV.
        byte[] key = ByteBuffer.allocate(24).put(randomKey, 0, 12).put(iv, 0, 12).array();
        byte[] cbcIv = ByteBuffer.allocate(8).put(randomKey, 12, 4).put(iv, 12, 4).array();
        Cipher cipher = Cipher.getInstance("DESede/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "DESede"), new IvParameterSpec(cbcIv));
        // 128 bytes is the RSA output size for a 1024-bit modulus, so the IV is wrapped under a
        // key of that size.
        assertEquals(128, Base64.decode(result.getEncryptedIv()).length);
        return cipher.doFinal(Base64.decode(result.getEncryptedPassword()));
    }

    @Test
    public void typedPasswordIsEncryptedForTheServer() throws Exception {
        box.setRandomKey_S(new String(Base64.encode(randomKey)));
        type(popup, "abc123");

        // the default expression accepts any password
        byte[] digest = MessageDigest.getInstance("SHA-256").digest("abc123".getBytes());
        // With no output type set, the decrypted plaintext is the Base64 of the password's SHA-256
        // digest.
        assertEquals(new String(Base64.encode(digest)), new String(decrypt(box.getValue())));

        box.setPasswordRegularExpression("[a-z0-9]+");
        // Output type 2 makes the plaintext the password itself.
        box.setOutputValueType(2);
        assertEquals("abc123", new String(decrypt(box.getValue())));
    }

    private void assertRefused(String message) {
        try {
            box.getValue();
            fail("no CodeException");
        } catch (CodeException e) {
            assertEquals("-7", e.getCode());
            assertEquals(message, e.getMessage());
        }
    }

    @Test
    public void refusesMissingOrInvalidInput() {
        type(popup, "abc12");
        // The steps follow the validation order: a missing random key is reported before a
        // too-short password, an empty password gives a different message from a short one, length
        // is checked before the regular expression, and the expression before output type 3, which
        // is refused.
        assertRefused("随机参数不合法");
        box.setRandomKey_S(new String(Base64.encode(randomKey)));
        assertRefused("口令长度应在6到8之间");
        box.clearText();
        assertRefused("口令参数不合法");
        type(popup, "abcdefgh");
        box.setPasswordMaxLength(7);
        assertRefused("口令长度应在6到7之间");
        box.setPasswordRegularExpression("[0-9]+");
        box.setPasswordMaxLength(8);
        assertRefused("口令不符合正则表达式");
        box.setPasswordRegularExpression("[a-z]+");
        box.setOutputValueType(3);
        assertRefused("口令输出格式错误");
    }

    @Test
    public void clearTextForgetsThePassword() throws Exception {
        type(popup, "xyz");
        box.clearText();
        assertEquals("", box.getText().toString());
        type(popup, "ab");
        assertEquals("ab", password(box));
    }
}
