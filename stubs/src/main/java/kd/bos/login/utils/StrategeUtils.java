// Stand-in for the host platform's kd.bos.login.utils.StrategeUtils: the sign-in engine's count of wrong passwords
// per account, user and client, kept in memory; clearing resets it.
package kd.bos.login.utils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dc.api.model.Account;

public class StrategeUtils {

    private static final Map<String, Integer> WRONG_TIMES = new ConcurrentHashMap<>();

    public static void clearPasswordWrongTimes(Account account, String userId, String client) {
        WRONG_TIMES.remove((account == null ? "" : account.getAccountId()) + "/" + userId + "/" + client);
    }
}
