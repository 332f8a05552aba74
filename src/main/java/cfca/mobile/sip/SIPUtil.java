/*
 * Stateless crypto helpers for the password box: random bytes, a SHA-256 password digest, Triple
 * DES in CBC mode with PKCS5 padding, and RSA PKCS#1 v1.5 encryption under a public key parsed
 * from raw DER. Every JCA failure is rethrown as a CodeException with code -1 and a message naming
 * the operation, so callers handle one checked type. The DER reader passes a one-element int array
 * as a shared cursor, so derLength and derInteger must be called in the order the fields appear.
 */
package cfca.mobile.sip;

import cfca.mobile.exception.CodeException;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.spec.RSAPublicKeySpec;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * 口令控件的密码运算
 */
final class SIPUtil {

    private SIPUtil() {
    }

    /**
     * 返回n字节随机数
     */
    static byte[] getRandomBytes(int n) {
        byte[] bytes = new byte[n];
        new SecureRandom().nextBytes(bytes);
        return bytes;
    }

    /**
     * 3DES/CBC/PKCS5Padding加密，16字节密钥为双倍长密钥
     */
    static byte[] desedeEncrypt(byte[] key, byte[] iv, byte[] data) throws CodeException {
        return desede(Cipher.ENCRYPT_MODE, key, iv, data);
    }

    /**
     * 3DES/CBC/PKCS5Padding解密，16字节密钥为双倍长密钥
     */
    static byte[] desedeDecrypt(byte[] key, byte[] iv, byte[] data) throws CodeException {
        return desede(Cipher.DECRYPT_MODE, key, iv, data);
    }

    /**
     * 返回前n字节
     */
    static byte[] firstBytes(byte[] bytes, int n) {
        return Arrays.copyOf(bytes, n);
    }

    /**
     * 拼接两个字节数组
     */
    static byte[] concat(byte[] first, byte[] second) {
        byte[] joined = Arrays.copyOf(first, first.length + second.length);
        System.arraycopy(second, 0, joined, first.length, second.length);
        return joined;
    }

    /**
     * 转换口令：口令字节的SHA-256摘要
     */
    static byte[] convertPassword(String password) throws CodeException {
        try {
            return MessageDigest.getInstance("SHA-256").digest(password.getBytes());
        } catch (GeneralSecurityException e) {
            throw new CodeException("-1", "口令转换失败:" + e.getMessage());
        }
    }

    /**
     * RSA/ECB/PKCS1Padding加密，公钥为DER编码的PKCS#1 RSAPublicKey
     */
    static byte[] rsaEncrypt(byte[] publicKey, byte[] data) throws CodeException {
        // One-element array used as a mutable cursor that derLength and derInteger advance in
        // place.
        int[] position = {0};
        // 进入SEQUENCE，依次读取模数和公钥指数
        derLength(publicKey, position);
        // For a 1024-bit key the modulus INTEGER holds 129 bytes, where a leading 0x00 keeps
        // BigInteger's two's-complement value positive.
        BigInteger modulus = derInteger(publicKey, position);
        BigInteger exponent = derInteger(publicKey, position);
        try {
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.ENCRYPT_MODE, KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(modulus, exponent)));
            return cipher.doFinal(data);
        } catch (GeneralSecurityException e) {
            throw new CodeException("-1", "RSA加密失败:" + e.getMessage());
        }
    }

    private static byte[] desede(int mode, byte[] key, byte[] iv, byte[] data) throws CodeException {
        // A 16-byte key is extended to K1‖K2‖K1, which is 24 bytes, by appending its own first 8
        // bytes; any other length goes to the cipher unchanged.
        byte[] desedeKey = key.length == 16 ? concat(key, firstBytes(key, 8)) : key;
        try {
            Cipher cipher = Cipher.getInstance("DESede/CBC/PKCS5Padding");
            cipher.init(mode, new SecretKeySpec(desedeKey, "DESede"), new IvParameterSpec(iv));
            return cipher.doFinal(data);
        } catch (GeneralSecurityException e) {
            throw new CodeException("-1", "3DES运算失败:" + e.getMessage());
        }
    }

    /**
     * 跳过DER标签，读取长度，position移到内容开头
     */
    private static int derLength(byte[] der, int[] position) {
        // Assumes a one-byte tag.
        position[0]++;
        int length = der[position[0]++] & 0xFF;
        // Long form: the low seven bits count the length bytes that follow, read big-endian; for
        // example 0x81 0x8D gives count 1 and length 141.
        if (length > 0x80) {
            int count = length & 0x7F;
            length = 0;
            while (count-- > 0) {
                length = (length << 8) | (der[position[0]++] & 0xFF);
            }
        }
        return length;
    }

    private static BigInteger derInteger(byte[] der, int[] position) {
        int length = derLength(der, position);
        // Copies exactly length content bytes, then moves the cursor past them to the next
        // element.
        BigInteger value = new BigInteger(Arrays.copyOfRange(der, position[0], position[0] + length));
        position[0] += length;
        return value;
    }
}
