/*
 * Wraps android.util.Base64 with NO_WRAP so encoded output has no line breaks; running it needs
 * the Android runtime.
 */
package cfca.mobile.util;

/**
 * Base64编解码（标准字母表，带填充，不换行）
 */
public final class Base64 {

    private Base64() {
    }

    public static byte[] decode(String str) {
        return android.util.Base64.decode(str, android.util.Base64.NO_WRAP);
    }

    public static byte[] encode(byte[] bytes) {
        return android.util.Base64.encode(bytes, android.util.Base64.NO_WRAP);
    }
}
