package kd.bos.permission.formplugin.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.standin.FormRunner;
import kd.bos.standin.Store;

/** F8: a user group entered on its screen, as the Host's form command runs it. */
class UserGroupEditPluginTest {

    private static final String EDIT = UserGroupEditPlugin.class.getName();

    @BeforeAll
    static void data() {
        Store.runScript("INSERT INTO t_sec_user (fid, fnumber, fusername, fenable) VALUES (330, 'ug0', 'ug0', '1');"
                + "INSERT INTO t_perm_superuser (fid, fuserid) VALUES ('330', 330);"
                + "INSERT INTO t_sec_usergroup (fid, fnumber, fname, fenable, fstatus, flevel, fisleaf) VALUES (33, 'G33', 'Buyers33', '1', 'C', 1, '1');"
                + "INSERT INTO t_sec_usergroup_l (fpkid, fid, flocaleid, fname) VALUES (33, 33, 'zh_CN', 'Buyers33');"
                // S19: new groups are a controlled function; user 331 holds it through role RG3, user 332 does not
                + "INSERT INTO t_sec_user (fid, fnumber, fusername, fenable) VALUES (331, 'ug1', 'ug1', '1'), (332, 'ug2', 'ug2', '1');"
                + "INSERT INTO t_perm_permitem (fid, fnumber, fname) VALUES ('47156aff000000ac', 'new', 'New');"
                + "INSERT INTO t_perm_functionperm (fid, fentitytypeid, fpermitemid) VALUES ('FUG3', 'bos_usrgrp', '47156aff000000ac');"
                + "INSERT INTO t_perm_role (fid, fnumber, fname, fenable) VALUES ('RG3', 'grpkeeper3', 'Group keeper', '1');"
                + "INSERT INTO t_perm_userrole (fid, fuserid, froleid, forgid, fdimtype) VALUES ('URG3', 331, 'RG3', 1, 'bos_org');"
                + "INSERT INTO t_perm_rolepermdetial (fentryid, fid, froleid, fentitytypeid, fpermitemid) VALUES ('RDG3', 'RPG3', 'RG3', 'bos_usrgrp', '47156aff000000ac');");
        RequestContext rc = new RequestContext();
        rc.setUserId("330");
        RequestContext.set(rc);
    }

    private static int count(String sql) {
        return Store.query(sql, null, rs -> rs.next() ? rs.getInt(1) : -1);
    }

    @Test
    void aNewGroupIsSavedWithItsName() {
        String out = FormRunner.run(new String[] {EDIT, "formId=bos_usrgrp", "set", "number=G34", "set", "name:={\"zh_CN\":\"Sellers34\"}", "op", "save"});
        assertTrue(out.contains("operation save: success"), out);
        assertEquals(1, count("select count(*) from t_sec_usergroup g join t_sec_usergroup_l l on l.fid = g.fid"
                + " where g.fnumber = 'G34' and l.fname = 'Sellers34'"));
        assertEquals(1, count("select count(*) from t_sec_usergroup where fnumber = 'G34' and fenable = '1' and fstatus = 'C' and fseted_usrsycrule = '0'"));
    }

    @Test
    void aSaveAsksTheFormFacadeForTheNewItem() {
        String[] save = {EDIT, "formId=bos_usrgrp", "parentFormId=bos_usergroup_treelist", "set", "number=G38", "set", "name:={\"zh_CN\":\"Planners38\"}", "op", "save"};
        RequestContext.get().setUserId("332");
        String out = FormRunner.run(save);
        assertTrue(out.contains("operation save refused: 无“bos_usrgrp”的“New”权限，请联系管理员。"), out);
        assertEquals(0, count("select count(*) from t_sec_usergroup where fnumber = 'G38'"));
        RequestContext.get().setUserId("331");
        out = FormRunner.run(save);
        RequestContext.get().setUserId("330");
        assertTrue(out.contains("operation save: success"), out);
        assertEquals(1, count("select count(*) from t_sec_usergroup where fnumber = 'G38'"));
    }

    @Test
    void aNumberOrNameInUseIsRefused() {
        String out = FormRunner.run(new String[] {EDIT, "formId=bos_usrgrp", "set", "number=G33", "set", "name:={\"zh_CN\":\"Other\"}", "op", "save"});
        assertTrue(out.contains("“编码”已存在。"), out);
        out = FormRunner.run(new String[] {EDIT, "formId=bos_usrgrp", "set", "number=G35", "set", "name:={\"zh_CN\":\"Buyers33\"}", "op", "save"});
        assertTrue(out.contains("“名称”已存在。"), out);
        assertEquals(0, count("select count(*) from t_sec_usergroup where fnumber in ('G35')"));
    }
}
