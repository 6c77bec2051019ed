/*
 * Seeds a preset scheme whose only detail row carries permission item OLD for bos_user, plus two
 * function permissions P1 and P2 of that entity. It then runs the upgrade button and checks that
 * the detail was rebuilt from those items.
 */
package kd.bos.permission.formplugin.plugin.admin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.standin.FormRunner;
import kd.bos.standin.Store;

/** The scheme detail upgrade rebuilds each detail row as one row per permission item of its entity. */
class AdminSchemeDetailUpgradePluginTest {

    @Test
    void upgradeRebuildsTheDetailFromTheEntitysPermissionItems() {
        // Entry 9901 starts with the single detail 9902. The two t_perm_functionperm rows are the
        // items the upgrade is expected to expand it into.
        Store.runScript("INSERT INTO t_perm_adminscheme (fid, fnumber, fname, fenable) VALUES (586817719983145984, 'AS1', 'Preset', '1');"
                + "INSERT INTO t_perm_adminschemeentry (fentryid, fid, fseq, fadmintype) VALUES (9901, 586817719983145984, 1, 1);"
                + "INSERT INTO t_perm_adminschemedetail (fdetailid, fentryid, fseq, fbizappid, fentitynum, fpermitemid) VALUES (9902, 9901, 1, 'APP1', 'bos_user', 'OLD');"
                + "INSERT INTO t_perm_functionperm (fid, fentitytypeid, fpermitemid) VALUES ('9903', 'bos_user', 'P1'), ('9904', 'bos_user', 'P2');");
        RequestContext rc = new RequestContext();
        rc.setUserId("10");
        RequestContext.set(rc);

        String out = FormRunner.run(new String[] {AdminSchemeDetailUpgradePlugin.class.getName(), "formId=perm_adminschemeupgrade",
                "click", "btn_update", "yes"});

        assertTrue(out.contains("success: 升级成功。"), out);
        // The listagg is ordered by fdetailid, so "1:P1,2:P2" means old row 9902 is gone. It also
        // means the new rows are numbered from 1 in permission-item order.
        assertEquals("1:P1,2:P2", Store.query("select listagg(fdetailid || ':' || fpermitemid, ',') within group (order by fdetailid)"
                + " from t_perm_adminschemedetail where fentryid = 9901 and fbizappid = 'APP1'", null, rs -> rs.next() ? rs.getString(1) : null));
    }
}
