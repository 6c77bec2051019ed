// Stand-in for the host platform's kd.bos.util.PasswordEncryptUtil: salted password digests. The salt of a user is
// derived from the user id; the stored form is "salt-digest" = Base64(SHA-256(salt + password)).
package kd.bos.util;

import java.util.Objects;

public class PasswordEncryptUtil {

    public static String getCorrectUserIDSalt(String userId) {
        return "u" + userId;
    }

    public static String getEncryptePasswordWithSalt(String password, String salt) {
        return EncryptUtils.encryptPSW(salt + password);
    }

    public static boolean checkPasswordWithSalt(String salt, String password, String stored) {
        return password != null && Objects.equals(stored, getEncryptePasswordWithSalt(password, salt));
    }
}
