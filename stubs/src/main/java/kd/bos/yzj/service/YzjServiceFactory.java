// Stand-in for the host platform's kd.bos.yzj.service.YzjServiceFactory: the collaboration-platform user service.
// No such platform is connected: the sync mode comes from the platform parameter yzj.syncmode (default 0, no sync)
// and pushed admin changes are only written to the log.
package kd.bos.yzj.service;

import java.util.List;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.yzj.interfaces.IYzjUserService;
import kd.bos.yzj.model.YzjConfig;
import kd.bos.yzj.model.user.YzjUserModel;

public class YzjServiceFactory {

    private static final Log LOG = LogFactory.getLog(YzjServiceFactory.class);

    public static IYzjUserService getUserService() {
        return new IYzjUserService() {
            @Override
            public YzjConfig getConfig() {
                String mode = DB.query(DBRoute.base, "select fvalue from t_standin_param where fkey = ?",
                        new Object[] {"yzj.syncmode"}, rs -> rs.next() ? rs.getString(1) : null);
                return new YzjConfig(mode == null ? 0 : Integer.parseInt(mode.trim()));
            }

            @Override
            public void addOrgAdmin(List<YzjUserModel> users) {
                LOG.info("collaboration platform: add org admins " + users);
            }

            @Override
            public void deleteOrgAdmin(List<YzjUserModel> users) {
                LOG.info("collaboration platform: remove org admins " + users);
            }
        };
    }
}
