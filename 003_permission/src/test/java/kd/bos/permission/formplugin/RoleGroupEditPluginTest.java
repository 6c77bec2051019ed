/*
 * Saves role groups through RoleGroupEditPlugin as superuser 3430 over a two-level tree: F1G1 at
 * the top with a blank parent, and F1G2 under it with long number f1sales.f1retail. Two tests save
 * new children of F1G1 and check that the stored long number is the parent's long number, a dot,
 * and the group's own number, whether or not a long number was entered. The third tries to move
 * F1G1 under F1G2 and checks that the refusal leaves the parent blank.
 */
package kd.bos.permission.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.standin.FormRunner;
import kd.bos.standin.Store;

/** A role group saved under a parent gets the parent's long number before its own; a group can't move under itself. */
class RoleGroupEditPluginTest {

    @BeforeAll
    static void data() {
        Store.runScript("MERGE INTO t_sec_user (fid, fnumber, fusername, ftruename, fenable) KEY (fid) VALUES (3430, 'f1adm', 'f1adm', 'F1 Admin', '1');"
                + "MERGE INTO t_perm_superuser (fid, fuserid) KEY (fid) VALUES (3430, 3430);"
                + "MERGE INTO t_perm_rolegroup (fid, fnumber, fname, flongnumber, fparentid) KEY (fid) VALUES ('F1G1', 'f1sales', 'Sales', 'f1sales', ' '),"
                + " ('F1G2', 'f1retail', 'Retail', 'f1sales.f1retail', 'F1G1');");
        RequestContext rc = new RequestContext();
        rc.setUserId("3430");
        RequestContext.set(rc);
    }

    @Test
    void aChildGroupGetsItsParentsLongNumber() {
        // longnumber is entered as only f1online; the save must turn it into f1sales.f1online.
        String out = FormRunner.run(new String[] {RoleGroupEditPlugin.class.getName(), "formId=perm_rolegroup", "set", "number=f1online",
                "set", "name=Online", "set", "longnumber=f1online", "set", "parent=F1G1", "op", "save"});

        assertTrue(out.contains("operation save: success"), out);
        assertEquals("f1sales.f1online", Store.query("select flongnumber from t_perm_rolegroup where fnumber = 'f1online' and fparentid = 'F1G1'",
                null, rs -> rs.next() ? rs.getString(1) : null));
    }

    @Test
    void aNewGroupWithoutLongNumberIsSavedUnderItsParent() {
        // No longnumber is set, and the save builds f1sales.f1web from parent F1G1.
        String out = FormRunner.run(new String[] {RoleGroupEditPlugin.class.getName(), "formId=perm_rolegroup", "set", "number=f1web",
                "set", "name=Web", "set", "parent=F1G1", "op", "save"});

        assertTrue(out.contains("operation save: success"), out);
        assertEquals("f1sales.f1web", Store.query("select flongnumber from t_perm_rolegroup where fnumber = 'f1web'",
                null, rs -> rs.next() ? rs.getString(1) : null));
    }

    @Test
    void aGroupCannotMoveUnderItsOwnChild() {
        // pkId opens the stored F1G1 for editing; F1G2 is its child, so the move would make a
        // cycle.
        String out = FormRunner.run(new String[] {RoleGroupEditPlugin.class.getName(), "formId=perm_rolegroup", "pkId=F1G1",
                "set", "parent=F1G2", "op", "save"});

        assertTrue(out.contains("上级角色分组不能是当前分组的下级。"), out);
        // The top group's parent is a single space, as seeded, so an unchanged value means the
        // move was not stored.
        assertEquals(" ", Store.query("select fparentid from t_perm_rolegroup where fid = 'F1G1'", null, rs -> rs.next() ? rs.getString(1) : null));
    }
}
