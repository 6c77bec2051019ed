// Stand-in for the host platform's kd.bos.crypto.MultiEncrypters: symmetric encryption through JCA (the JDK's
// providers plus Bouncy Castle, which brings SM4).
// The key is the SHA-256 digest of the work key, cut to length/8 bytes; for GCM a random 12-byte IV is
// prepended to the cipher text; the result is Base64. Only transformations a JCA provider offers are listed.
package kd.bos.crypto;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.Security;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class MultiEncrypters {

    private static final SecureRandom RANDOM = new SecureRandom();

    static {
        if (Security.getProvider(BouncyCastleProvider.PROVIDER_NAME) == null) {
            Security.addProvider(new BouncyCastleProvider());
        }
    }

    public static List<AlgorithmDesc> getAllAlgorithm() {
        List<AlgorithmDesc> list = new ArrayList<>();
        addIfAvailable(list, "AES/GCM/NoPadding", Arrays.asList(128, 192, 256));
        addIfAvailable(list, "AES/CBC/PKCS5Padding", Arrays.asList(128, 192, 256));
        addIfAvailable(list, "SM4/GCM/NoPadding", Arrays.asList(128));
        return list;
    }

    private static void addIfAvailable(List<AlgorithmDesc> list, String transformation, List<Integer> lengths) {
        try {
            Cipher.getInstance(transformation);
            list.add(new AlgorithmDesc(transformation, lengths));
        } catch (GeneralSecurityException e) {
            // no provider offers it here
        }
    }

    public static Cipher getCipher(String algorithm) {
        try {
            return Cipher.getInstance(algorithm);
        } catch (GeneralSecurityException e) {
            throw new IllegalArgumentException("Unsupported algorithm: " + algorithm, e);
        }
    }

    public static String encrypt(String algorithm, String workKey, int length, String data) throws GeneralSecurityException {
        return encrypt(Cipher.getInstance(algorithm), algorithm, workKey, length, data);
    }

    public static String decrypt(String algorithm, String workKey, int length, String data) throws GeneralSecurityException {
        return decrypt(Cipher.getInstance(algorithm), algorithm, workKey, length, data);
    }

    public static String encrypt(Cipher cipher, String algorithm, String workKey, int length, String data)
            throws GeneralSecurityException {
        Cipher c = cipher != null ? cipher : Cipher.getInstance(algorithm);
        byte[] iv = new byte[ivLength(algorithm)];
        RANDOM.nextBytes(iv);
        byte[] out;
        synchronized (c) {
            init(c, Cipher.ENCRYPT_MODE, algorithm, workKey, length, iv);
            out = c.doFinal(data.getBytes(StandardCharsets.UTF_8));
        }
        return Base64.getEncoder().encodeToString(ByteBuffer.allocate(iv.length + out.length).put(iv).put(out).array());
    }

    public static String decrypt(Cipher cipher, String algorithm, String workKey, int length, String data)
            throws GeneralSecurityException {
        Cipher c = cipher != null ? cipher : Cipher.getInstance(algorithm);
        byte[] all = Base64.getDecoder().decode(data);
        int ivLen = ivLength(algorithm);
        if (all.length < ivLen) {
            throw new GeneralSecurityException("Cipher text too short");
        }
        byte[] out;
        synchronized (c) {
            init(c, Cipher.DECRYPT_MODE, algorithm, workKey, length, Arrays.copyOf(all, ivLen));
            out = c.doFinal(all, ivLen, all.length - ivLen);
        }
        return new String(out, StandardCharsets.UTF_8);
    }

    private static int ivLength(String algorithm) {
        return algorithm.toUpperCase().contains("/GCM/") ? 12 : 16;
    }

    private static void init(Cipher c, int mode, String algorithm, String workKey, int length, byte[] iv)
            throws GeneralSecurityException {
        if (length <= 0 || length % 8 != 0 || length > 256) {
            throw new GeneralSecurityException("Unsupported key length: " + length);
        }
        byte[] key = Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(workKey.getBytes(StandardCharsets.UTF_8)),
                length / 8);
        String keyAlgorithm = algorithm.split("/")[0];
        boolean gcm = algorithm.toUpperCase().contains("/GCM/");
        c.init(mode, new SecretKeySpec(key, keyAlgorithm), gcm ? new GCMParameterSpec(128, iv) : new IvParameterSpec(iv));
    }
}
