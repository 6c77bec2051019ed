// Stand-in for the host platform's kd.bos.encrypt.impl.RSAEncrypterUtil: RSA through the JDK. A public key is given as
// Base64 X.509; data is encrypted with it (PKCS#1 padding, Base64 out), and text that the matching private key
// encrypted is decrypted with it.
package kd.bos.encrypt.impl;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

import javax.crypto.Cipher;

public class RSAEncrypterUtil {

    private static final String TRANSFORMATION = "RSA/ECB/PKCS1Padding";

    public static PublicKey getPublicKey(String base64Key) throws GeneralSecurityException {
        byte[] bytes = Base64.getDecoder().decode(base64Key.trim());
        return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(bytes));
    }

    public static String encrypt(String data, PublicKey key) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, key);
        int block = blockSize(key) - 11;
        return Base64.getEncoder().encodeToString(run(cipher, data.getBytes(StandardCharsets.UTF_8), block));
    }

    public static String decrypt(String data, PublicKey key) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.DECRYPT_MODE, key);
        return new String(run(cipher, Base64.getDecoder().decode(data), blockSize(key)), StandardCharsets.UTF_8);
    }

    private static int blockSize(PublicKey key) {
        return (((RSAPublicKey) key).getModulus().bitLength() + 7) / 8;
    }

    /** RSA handles one block at a time, so longer input is processed block by block. */
    private static byte[] run(Cipher cipher, byte[] in, int block) throws GeneralSecurityException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < in.length; i += block) {
            out.writeBytes(cipher.doFinal(in, i, Math.min(block, in.length - i)));
        }
        return out.toByteArray();
    }
}
