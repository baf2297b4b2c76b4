/*
 * Turns vault text into one Base64 string and back. encrypt draws a fresh 16-byte salt and 12-byte
 * IV on each call, and both methods get their Cipher from cipher(), which rebuilds the key from
 * the password and that salt every time, so decrypt needs nothing but the password and the string.
 * The decoded layout is salt, then IV, then the AES output with its 16-byte tag: encrypting "[]"
 * gives 16 + 12 + 2 + 16 = 46 bytes, or 64 Base64 characters.
 */
package in.syvitor;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts the vault text with a password. The key is derived from the password with PBKDF2 and a
 * random salt, and AES/GCM with a random IV encrypts. The result is Base64 text of salt, IV and
 * ciphertext, so the vault can be saved as a plain text file.
 */
public class Crypto {
    /**
     * These lengths fix the offsets that decrypt slices at, so changing either makes text written
     * before the change unreadable.
     */
    private static final int SALT_LENGTH = 16;
    private static final int IV_LENGTH = 12;
    private static final SecureRandom RANDOM = new SecureRandom();

    public static String encrypt(String plainText, String password) throws Exception {
        byte[] salt = new byte[SALT_LENGTH];
        byte[] iv = new byte[IV_LENGTH];
        RANDOM.nextBytes(salt);
        RANDOM.nextBytes(iv);
        // doFinal appends the GCM tag, so the output is the UTF-8 length of the text plus 16
        // bytes.
        byte[] cipherText = cipher(Cipher.ENCRYPT_MODE, password, salt, iv).doFinal(plainText.getBytes(StandardCharsets.UTF_8));

        ByteBuffer all = ByteBuffer.allocate(SALT_LENGTH + IV_LENGTH + cipherText.length);
        all.put(salt).put(iv).put(cipherText);
        return Base64.getEncoder().encodeToString(all.array());
    }

    /**
     * Another password fails GCM's tag check, so decryption throws instead of returning garbage.
     */
    public static String decrypt(String cipherText, String password) throws Exception {
        // Decoded input shorter than 44 bytes cannot hold a salt, an IV and a full tag, so the
        // slicing or doFinal throws instead of returning text.
        byte[] all = Base64.getDecoder().decode(cipherText);
        byte[] salt = Arrays.copyOfRange(all, 0, SALT_LENGTH);
        byte[] iv = Arrays.copyOfRange(all, SALT_LENGTH, SALT_LENGTH + IV_LENGTH);
        int start = SALT_LENGTH + IV_LENGTH;
        byte[] plainText = cipher(Cipher.DECRYPT_MODE, password, salt, iv).doFinal(all, start, all.length - start);
        return new String(plainText, StandardCharsets.UTF_8);
    }

    /**
     * 65536 rounds of PBKDF2 with HMAC-SHA256 make a 256-bit AES key, and this runs on every
     * encrypt and decrypt, so each call pays for that work.
     */
    private static Cipher cipher(int mode, String password, byte[] salt, byte[] iv) throws Exception {
        SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256");
        byte[] key = factory.generateSecret(new PBEKeySpec(password.toCharArray(), salt, 65536, 256)).getEncoded();

        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(mode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
        return cipher;
    }
}
