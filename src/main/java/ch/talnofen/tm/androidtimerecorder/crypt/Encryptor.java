package ch.talnofen.tm.androidtimerecorder.crypt;

import android.util.Base64;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts texts with a domain ("team") password. The key is derived from the password by
 * PBKDF2 with a random salt; the text is encrypted with AES-GCM and a random IV. The Base64 result
 * holds salt, IV and cipher text, so the same password is all that decrypt needs. GCM checks the
 * text on decryption: a wrong password or changed cipher text throws.
 * <p>
 * Deriving a key is slow by design, so derived keys are cached for the life of the process: one
 * salt per password for encryption, and one key per password and salt for decryption.
 */
public class Encryptor {

    private static final String KEY_DERIVATION_ALGORITHM = "PBKDF2WithHmacSHA1";
    private static final String CIPHER_ALGORITHM = "AES/GCM/NoPadding";
    private static final int ITERATION_COUNT = 10000;
    private static final int KEY_LENGTH_BITS = 256;
    private static final int SALT_LENGTH = 16;
    private static final int IV_LENGTH = 12;
    private static final int TAG_LENGTH_BITS = 128;

    private static Encryptor instance;

    private final SecureRandom secureRandom = new SecureRandom();

    /**
     * Password to the salt used for new cipher texts.
     */
    private final Map<String, byte[]> encryptionSalts = new HashMap<String, byte[]>();

    /**
     * Password, a NUL char and the Base64 salt to the derived key.
     */
    private final Map<String, SecretKey> derivedKeys = new HashMap<String, SecretKey>();

    private Encryptor() {
    }

    public static synchronized Encryptor getInstance() {
        if (instance == null) {
            instance = new Encryptor();
        }
        return instance;
    }

    /**
     * Returns Base64 of salt, IV and cipher text, on one line. Base64 holds no ':' or ';', so the
     * result can go into the separated transfer strings.
     */
    public synchronized String encrypt(String password, String plainText) throws GeneralSecurityException {
        byte[] salt = encryptionSalts.get(password);
        if (salt == null) {
            salt = new byte[SALT_LENGTH];
            secureRandom.nextBytes(salt);
            encryptionSalts.put(password, salt);
        }
        byte[] iv = new byte[IV_LENGTH];
        secureRandom.nextBytes(iv);

        Cipher cipher = Cipher.getInstance(CIPHER_ALGORITHM);
        cipher.init(Cipher.ENCRYPT_MODE, getKey(password, salt), new GCMParameterSpec(TAG_LENGTH_BITS, iv));
        byte[] cipherText = cipher.doFinal(plainText.getBytes(StandardCharsets.UTF_8));

        ByteBuffer byteBuffer = ByteBuffer.allocate(salt.length + iv.length + cipherText.length);
        byteBuffer.put(salt).put(iv).put(cipherText);
        return Base64.encodeToString(byteBuffer.array(), Base64.NO_WRAP);
    }

    /**
     * Reverse of encrypt. Throws if the text was not encrypted with this password.
     */
    public synchronized String decrypt(String password, String encryptedText) throws GeneralSecurityException {
        byte[] data;
        try {
            data = Base64.decode(encryptedText, Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            throw new GeneralSecurityException("cipher text is not Base64", e);
        }
        if (data.length < SALT_LENGTH + IV_LENGTH + TAG_LENGTH_BITS / 8) {
            throw new GeneralSecurityException("cipher text too short");
        }
        byte[] salt = new byte[SALT_LENGTH];
        byte[] iv = new byte[IV_LENGTH];
        ByteBuffer byteBuffer = ByteBuffer.wrap(data);
        byteBuffer.get(salt).get(iv);

        Cipher cipher = Cipher.getInstance(CIPHER_ALGORITHM);
        cipher.init(Cipher.DECRYPT_MODE, getKey(password, salt), new GCMParameterSpec(TAG_LENGTH_BITS, iv));
        byte[] plainText = cipher.doFinal(data, SALT_LENGTH + IV_LENGTH, data.length - SALT_LENGTH - IV_LENGTH);
        return new String(plainText, StandardCharsets.UTF_8);
    }

    private SecretKey getKey(String password, byte[] salt) throws GeneralSecurityException {
        String cacheKey = password + '\u0000' + Base64.encodeToString(salt, Base64.NO_WRAP);
        SecretKey key = derivedKeys.get(cacheKey);
        if (key == null) {
            PBEKeySpec keySpec = new PBEKeySpec(password.toCharArray(), salt, ITERATION_COUNT, KEY_LENGTH_BITS);
            try {
                byte[] keyBytes = SecretKeyFactory.getInstance(KEY_DERIVATION_ALGORITHM).generateSecret(keySpec).getEncoded();
                key = new SecretKeySpec(keyBytes, "AES");
            } finally {
                keySpec.clearPassword();
            }
            derivedKeys.put(cacheKey, key);
        }
        return key;
    }
}
