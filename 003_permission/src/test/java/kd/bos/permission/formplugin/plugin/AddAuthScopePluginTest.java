/*
 * Seeds two enabled control types, g14_org and g14_user, with their zh_CN names and entity
 * designs. It then opens AddAuthScopePlugin with existCtrlTypes, a JSON list of "bizobject|name"
 * pairs already added. The plugin should offer only the types missing from that list and return
 * the chosen one as the same "bizobject|name" pair.
 */
package kd.bos.permission.formplugin.plugin;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.standin.FormRunner;
import kd.bos.standin.Store;

/** Adding a permission control type offers only the types not yet added and returns the chosen one. */
class AddAuthScopePluginTest {

    @BeforeAll
    static void data() {
        Store.runScript("INSERT INTO t_perm_ctrltype (fid, fnumber, fname, fbizobjectid, fenable, fstatus, fsystreefilter) VALUES"
                + " (1341, 'g14org', 'G14 Org', 'g14_org', '1', 'C', '1'), (1342, 'g14usr', 'G14 User', 'g14_user', '1', 'C', '1');"
                + "INSERT INTO t_perm_ctrltype_l (fpkid, fid, flocaleid, fname) VALUES ('G14L1', 1341, 'zh_CN', 'G14 Org'), ('G14L2', 1342, 'zh_CN', 'G14 User');"
                + "INSERT INTO t_meta_entitydesign (fid, fnumber, fmodeltype) VALUES ('g14_org', 'g14_org', 'BaseFormModel'), ('g14_user', 'g14_user', 'BaseFormModel');");
    }

    @Test
    void offersTheTypesNotAddedAndReturnsTheChosenOne() {
        // g14_org is already added, so the combo should hold only g14_user. Choosing it, clicking
        // btnok and closing should return "g14_user|G14 User".
        String out = FormRunner.run(new String[] {AddAuthScopePlugin.class.getName(), "formId=perm_addauthscope",
                "showFormCustomParam_existCtrlTypes:=[\"g14_org|G14 Org\"]", "set", "ctrltype=g14_user", "click", "btnok", "close"});
        assertTrue(out.contains("g14_user=G14 User") && !out.contains("g14_org=") && out.contains("returned: g14_user|G14 User"), out);
    }

    @Test
    void refusesToOpenWhenAllTypesAreAdded() {
        // Besides the two seeded types this lists bos_org, bos_user and bos_adminorg. The test
        // expects these five to leave nothing to offer, so the open is cancelled.
        String out = FormRunner.run(new String[] {AddAuthScopePlugin.class.getName(), "formId=perm_addauthscope",
                "showFormCustomParam_existCtrlTypes:=[\"g14_org|G14 Org\", \"g14_user|G14 User\", \"bos_org|Org\", \"bos_user|User\", \"bos_adminorg|A\"]"});
        assertTrue(out.contains("open cancelled: “权限控制类型”已经全部添加。"), out);
    }
}
