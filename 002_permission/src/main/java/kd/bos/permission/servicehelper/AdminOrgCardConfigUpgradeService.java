/*
 * An upgrade hook that runs after SQL execution and rewrites stored main-page card configurations.
 * It loads every bos_mainpagecardconfig record whose config text contains one quoted id, replaces
 * each occurrence of that id with another quoted id, and saves the changed records.
 */
package kd.bos.permission.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class AdminOrgCardConfigUpgradeService implements IUpgradeService {
    private static final String CONFIG = "config";

    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        // Success is set before the rewrite runs. An exception from loading or saving still
        // propagates to the caller.
        result.setSuccess(true);
        replaceCardConfig();
        return result;
    }

    private void replaceCardConfig() {
        QFilter filter = QFilter.like(CONFIG, "%\"18XPRLT=6F/I\"%");
        QFilter[] filters = new QFilter[]{filter};
        DynamicObject[] objArr = BusinessDataServiceHelper.load("bos_mainpagecardconfig", CONFIG, filters);
        // If no record matches, nothing is saved.
        if (objArr == null || objArr.length == 0) {
            return;
        }
        for (DynamicObject obj : objArr) {
            // String.replace swaps every occurrence in the config text, quotes included, so only
            // exact quoted tokens are changed.
            obj.set(CONFIG, obj.getString(CONFIG).replace("\"18XPRLT=6F/I\"", "\"1037584694784294912\""));
        }
        SaveServiceHelper.save(objArr);
    }
}
