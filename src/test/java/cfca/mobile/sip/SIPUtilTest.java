/*
 * Checks SIPUtil's ciphers against the platform JCA: RSA output must decrypt with the generated
 * private key, and a 16-byte Triple DES key must behave as K1‖K2‖K1.
 */
package cfca.mobile.sip;

import static org.junit.Assert.*;

import org.junit.Test;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class SIPUtilTest {

    @Test
    public void rsaReadsPkcs1KeyAndEncryptsForItsPrivateKey() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        KeyPair pair = generator.generateKeyPair();
        // getEncoded returns SubjectPublicKeyInfo, not the bare PKCS#1 form that rsaEncrypt
        // parses.
        byte[] spki = pair.getPublic().getEncoded();
        // A 1024-bit SubjectPublicKeyInfo ends with the 140-byte PKCS#1 RSAPublicKey.
        byte[] pkcs1 = Arrays.copyOfRange(spki, spki.length - 140, spki.length);
        byte[] data = SIPUtil.getRandomBytes(16);

        byte[] encrypted = SIPUtil.rsaEncrypt(pkcs1, data);

        // PKCS#1 v1.5 padding is random, so the test compares the decrypted data, not the
        // ciphertext.
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.DECRYPT_MODE, pair.getPrivate());
        assertArrayEquals(data, cipher.doFinal(encrypted));
    }

    @Test
    public void sixteenByteKeyIsTwoKeyTripleDes() throws Exception {
        byte[] key = SIPUtil.getRandomBytes(16);
        byte[] iv = SIPUtil.getRandomBytes(8);

        byte[] encrypted = SIPUtil.desedeEncrypt(key, iv, "secret".getBytes());

        // Builds the 24-byte key by hand, repeating the first 8 bytes after all 16, to show that
        // desedeEncrypt extends keys the same way.
        byte[] tripleKey = Arrays.copyOf(key, 24);
        System.arraycopy(key, 0, tripleKey, 16, 8);
        Cipher cipher = Cipher.getInstance("DESede/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(tripleKey, "DESede"), new IvParameterSpec(iv));
        assertEquals("secret", new String(cipher.doFinal(encrypted)));
        // desedeDecrypt must undo desedeEncrypt with the same 16-byte key and IV.
        assertEquals("secret", new String(SIPUtil.desedeDecrypt(key, iv, encrypted)));
    }
}
