package unnamed;

import java.io.InputStream;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES encryption of file contents (the site's encryption password, "*.aes" files): the key is derived from the
 * password with PBKDF2, the cipher is AES/CBC/PKCS5Padding.
 */
public class EncryptHandler {
    public static final int ITERATIONS = 1000;
    private final SecretKeySpec key;
    private final IvParameterSpec iv;

    public EncryptHandler(String password, byte[] salt, byte[] iv, int keyBits) throws GeneralSecurityException {
        if (password == null || password.length() == 0) throw new GeneralSecurityException("No encryption password");
        SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256");
        byte[] raw = factory.generateSecret(new PBEKeySpec(password.toCharArray(), salt, ITERATIONS, keyBits)).getEncoded();
        this.key = new SecretKeySpec(raw, "AES");
        this.iv = new IvParameterSpec(iv);
    }

    public Cipher createCipher(boolean encrypt) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, key, iv);
        return cipher;
    }

    /** Decrypts what is read from in. */
    public InputStream decrypt(InputStream in) throws GeneralSecurityException {
        return new CipherInputStream(in, createCipher(false));
    }
}
