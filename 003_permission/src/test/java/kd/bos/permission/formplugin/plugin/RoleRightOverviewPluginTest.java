/*
 * Opens a role's overview form for the bos_org dimension and checks that its tab page and the rows
 * listing cloud, app and form of a granted function appear in the output, running as user 3530. A
 * second test checks like-matching in StrUtil.matchV, which the column filter uses, with a leading
 * or trailing % as the anchor.
 */
package kd.bos.permission.formplugin.plugin;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.permission.cache.util.StrUtil;
import kd.bos.standin.FormRunner;
import kd.bos.standin.Store;

/** The overview of a role lists, per dimension tab, the cloud, app and form of each function it grants. */
class RoleRightOverviewPluginTest {

    @BeforeAll
    static void data() {
        // MERGE with a key means a rerun leaves one row each. Entity f1o_order is controlled by
        // DIM_ORG, which maps to bos_org, and role F1OR1 grants one item on it in app Purchase of
        // cloud Supply chain.
        Store.runScript("MERGE INTO t_sec_user (fid, fnumber, fusername, ftruename, fenable) KEY (fid) VALUES (3530, 'f1oadm', 'f1oadm', 'F1 Admin', '1');"
                + "MERGE INTO t_perm_ctrltype (fid, fnumber, fname, fbizobjectid) KEY (fnumber) VALUES (3530, 'DIM_ORG', 'Org', 'bos_org');"
                + "MERGE INTO t_meta_bizcloud (fid, fnumber, fname) KEY (fid) VALUES ('F1OC', 'f1oscm', 'Supply chain');"
                + "MERGE INTO t_meta_bizapp (fid, fnumber, fname, fbizcloudid, fmasterid) KEY (fid) VALUES ('F1OAPP', 'f1opur', 'Purchase', 'F1OC', 'F1OAPP');"
                + "MERGE INTO t_meta_entity (fnumber, ftype, fkey, fdata) KEY (fnumber, ftype, fkey) VALUES ('f1o_order', '2', 'CtrlType', '{\"dimension\":\"DIM_ORG\"}');"
                + "MERGE INTO t_perm_role (fid, fnumber, fname, fenable, fstatus) KEY (fid) VALUES ('F1OR1', 'f1obuyer', 'Buyer', '1', 'C');"
                + "MERGE INTO t_perm_roleperm (fid, froleid) KEY (fid) VALUES ('F1ORP', 'F1OR1');"
                + "MERGE INTO t_perm_rolepermdetial (fentryid, fid, froleid, fbizappid, fentitytypeid, fpermitemid) KEY (fentryid)"
                + " VALUES ('F1ORPD', 'F1ORP', 'F1OR1', 'F1OAPP', 'f1o_order', '47150e89000000ac');");
        RequestContext rc = new RequestContext();
        rc.setUserId("3530");
        RequestContext.set(rc);
    }

    @Test
    void theOrgTabListsTheFormsTheRoleGrants() {
        // The := form passes a JSON list as the dimension parameter, and the role is opened as a
        // common role.
        String out = FormRunner.run(new String[] {RoleRightOverviewPlugin.class.getName(), "formId=perm_rolerightoverview",
                "roleDimTypeList:=[\"bos_org\"]", "rId=F1OR1", "roleType=comrole"});

        assertTrue(out.contains("Tab tabap {pages=[bos_org], current=bos_org}"), out);
        // The row joins the app name and number with the cloud name and the form number.
        assertTrue(out.contains("rows=[{appname=Purchase, appnum=f1opur, cloudname=Supply chain,") && out.contains("entnum=f1o_order"), out);
    }

    @Test
    void columnFilterWithLikeKeepsItsAnchor() {
        // A % at both ends matches anywhere, so 1op inside f1opur matches.
        assertTrue(StrUtil.matchV("f1opur", "like", "%1op%"));
        assertTrue(StrUtil.matchV("f1opur", "like", "f1o%"));
        // A trailing % anchors at the start, and f1opur does not start with pur.
        assertFalse(StrUtil.matchV("f1opur", "like", "pur%"));
        assertTrue(StrUtil.matchV("f1opur", "like", "%pur"));
        // A leading % anchors at the end, and f1opur does not end with f1o.
        assertFalse(StrUtil.matchV("f1opur", "like", "%f1o"));
    }
}
