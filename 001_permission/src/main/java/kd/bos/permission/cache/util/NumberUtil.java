package kd.bos.permission.cache.util;

import java.security.SecureRandom;

public class NumberUtil {

    /**
     *
     * @param bound 上限
     * @return 返回0到上限的随机数
     */
    public static int getRandomNum(int bound){
        //安全随机数
        SecureRandom secureRandom = new SecureRandom();
        return secureRandom.nextInt(bound);
    }

    /**
     *
     * @param min 下限
     * @param max 上限
     * @return 返回下限到上限之间的随机数
     */
    public static int getRandomNum(int min,int max){
        //安全随机数
        SecureRandom secureRandom = new SecureRandom();
        // The result lies in min..max inclusive; max must be at least min, and max - min + 1
        // overflows when the span exceeds Integer.MAX_VALUE, which makes nextInt throw.
        return min + secureRandom.nextInt(max - min + 1);
    }
}
