// Stand-in for the host platform's Uuid16: a random 16-character id.
package kd.bos.dataentity.utils;

import java.security.SecureRandom;

public final class Uuid16 {
    private static final SecureRandom RND = new SecureRandom();
    private static final char[] CHARS = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz+/".toCharArray();
    private final String value;

    private Uuid16(String value) {
        this.value = value;
    }

    public static Uuid16 create() {
        char[] c = new char[16];
        for (int i = 0; i < c.length; i++) {
            c[i] = CHARS[RND.nextInt(CHARS.length)];
        }
        return new Uuid16(new String(c));
    }

    @Override
    public String toString() {
        return value;
    }
}
