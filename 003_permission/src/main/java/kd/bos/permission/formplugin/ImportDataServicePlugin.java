/*
 * Runs the standard batch import, then clears all permission caches; if the import throws,
 * clearing is skipped.
 */
package kd.bos.permission.formplugin;

import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * 添加导入清缓存逻辑
 */

public class ImportDataServicePlugin extends BatchImportPlugin {
    @Override
    protected void importData() throws Throwable {
        super.importData();
        PermissionServiceHelper.clearAllCache();
    }
}
