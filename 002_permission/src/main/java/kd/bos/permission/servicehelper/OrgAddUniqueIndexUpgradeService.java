/*
 * Adds unique indexes after the upgrade SQL runs: one on organization number, and one on view plus
 * organization in the structure table. Before each index, a GROUP BY check looks for duplicates;
 * if any exist, it logs an error and skips that index. Index SQL runs through execute, which logs
 * and swallows failures, so the returned result is always successful. The two index steps are
 * independent, so a skipped org index does not stop the structure index.
 */
package kd.bos.permission.servicehelper;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;

/**
 *
 * 组织表添加的唯一索引，如果数据中已经存在重复的数据，统一不创建索引警告信息
 *
 */

public class OrgAddUniqueIndexUpgradeService implements IUpgradeService {

   private static final Log log = LogFactory.getLog(OrgAddUniqueIndexUpgradeService.class);

    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {

        UpgradeResult result = new UpgradeResult();
        // Success is set before any work, and nothing below changes it, so duplicates or SQL
        // errors appear only in the log.
        result.setSuccess(true);

        // 组织表对组织添加唯一索引
        addOrgUniqueIndex();

        // 组织结构对组织和视图添加唯一索引
        addStructureUniqueIndex();

        return result;
    }


    private void addOrgUniqueIndex() {
        // 不允许存在相同编码的组织
        boolean isCheck = DB.query(DBRoute.basedata, "SELECT FNUMBER FROM T_ORG_ORG GROUP BY FNUMBER HAVING COUNT(FNUMBER) > 1",
                resultSet -> resultSet.next());
        if (isCheck) {
            log.error("组织表（T_ORG_ORG）添加唯一索引失败：存在重复的编码（FNUMBER），需要手工修复后才能加上唯一索引。");
            return;
        }


        //删除原来的索引
        String deleteOldIndexSql = "EXEC p_DropIdx 'IDX_T_ORG_Org_FNumber', 'T_ORG_ORG';";
        // The old index is handled before the unique one is created. If this call fails, it is
        // only logged, and creation is still tried.
        execute(deleteOldIndexSql);

        // 添加唯一索引
        String createUniqueIndexSql = "IF NOT EXISTS (SELECT 1 FROM KSQL_INDEXES WHERE KSQL_INDNAME = 'UX_T_Org_Org_Number') CREATE UNIQUE INDEX UX_T_Org_Org_Number ON T_ORG_Org (FNUMBER)";
        execute(createUniqueIndexSql);

    }


    private void addStructureUniqueIndex(){

        //不允许一个组织同时存在多个相同的视图
        boolean isCheckStructure = DB.query(DBRoute.basedata, "SELECT FORGID FROM T_ORG_STRUCTURE GROUP BY FVIEWID, FORGID HAVING COUNT(FORGID) > 1",
                resultSet -> resultSet.next());
        if (isCheckStructure) {
            log.error("组织结构表（T_ORG_STRUCTURE）添加唯一索引失败：相同的组织（FORGID）存在重复的视图方案（FVIEWID），需要手工修复后才能加上唯一索引。");
            return;
        }

        //添加唯一索引
        String createUniqueIndexSql = "IF NOT EXISTS (SELECT 1 FROM KSQL_INDEXES WHERE KSQL_INDNAME = 'UX_ORG_Struc_ViewOrg') CREATE UNIQUE INDEX UX_ORG_Struc_ViewOrg ON T_ORG_Structure (FVIEWID, FORGID)";
        execute(createUniqueIndexSql);
    }


    /**
     * Runs one statement on the basedata route and logs the SQL with the error instead of
     * propagating it, which keeps the upgrade result unaffected.
     */
    private void execute(String sql) {
        try {
            DB.execute(DBRoute.basedata, sql);
        } catch (Exception e) {
            log.error(sql + "：执行时发生异常：" + e.getMessage(), e);
        }
    }

}
