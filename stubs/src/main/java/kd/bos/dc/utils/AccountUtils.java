// Stand-in for the host platform's kd.bos.dc.utils.AccountUtils: looks up accounts in t_standin_account; the current
// account (RequestContext) is known even without a row. Every account's database is the one embedded database.
package kd.bos.dc.utils;

import java.util.Properties;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.dc.api.model.Account;
import kd.bos.exception.KDBizException;
import kd.bos.standin.Store;

public class AccountUtils {

    public static Account getAccountById(String accountId) {
        Account account = DB.query(DBRoute.base, "select faccountid, ftenantid, feid from t_standin_account where faccountid = ?",
                new Object[] {accountId}, rs -> rs.next() ? new Account(rs.getString(1), rs.getString(2), rs.getString(3)) : null);
        if (account == null) {
            RequestContext ctx = RequestContext.get();
            if (ctx != null && accountId != null && accountId.equals(ctx.getAccountId())) {
                account = new Account(accountId, ctx.getTenantId(), "");
            }
        }
        return account;
    }

    /** The account of that id, which must belong to the given tenant. */
    public static Account getCorrectAccount(String accountId, String tenantId) {
        Account account = getAccountById(accountId);
        if (account == null || (tenantId != null && account.getTenantId() != null && !tenantId.equals(account.getTenantId()))) {
            throw new KDBizException("Account " + accountId + " of tenant " + tenantId + " not found");
        }
        return account;
    }

    public static Properties getTenantDBInfo(Account account) {
        Properties props = new Properties();
        props.setProperty("url", Store.URL);
        props.setProperty("user", "sa");
        props.setProperty("password", "");
        return props;
    }
}
