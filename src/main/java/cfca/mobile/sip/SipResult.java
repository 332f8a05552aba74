/*
 * Holds the two Base64 strings produced for the server: the password ciphertext and the
 * RSA-encrypted IV.
 */
package cfca.mobile.sip;

/**
 * 口令控件的输出结果
 */
public class SipResult {

    /**
     * 口令密文（Base64编码）
     */
    private String encryptedPassword;

    /**
     * 经RSA公钥加密的iv值（Base64编码）
     */
    private String encryptedIv;

    /**
     * 返回 口令密文（Base64编码）
     */
    public String getEncryptedPassword() {
        return this.encryptedPassword;
    }

    /**
     * 返回 经RSA公钥加密的iv值（Base64编码）
     */
    public String getEncryptedIv() {
        return this.encryptedIv;
    }

    /**
     * The setters are package-private and final, so only code in cfca.mobile.sip fills a result
     * and apps only read it.
     */
    final void setEncryptedIv(String encryptedIv) {
        this.encryptedIv = encryptedIv;
    }

    final void setEncryptedPassword(String encryptedPassword) {
        this.encryptedPassword = encryptedPassword;
    }
}
