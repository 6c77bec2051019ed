/*
 * Checks the edit form and the list of permission control types against two seeded types. f13org
 * has sequence 40 and fsystem '1'; F13PRJ has sequence 41 and fsystem '0'. Saving a new type is
 * compared with the highest sequence read just before the save, and saving a repeated number must
 * leave a single row. A delete from the list over both rows must keep only the one flagged in
 * fsystem. The tests share the store and user 3130, and the new row f13user stays behind
 * afterwards.
 */
package kd.bos.permission.formplugin.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.standin.FormRunner;
import kd.bos.standin.Store;

/** A new permission control type is saved after the highest sequence; a repeated number is refused. */
class PermCtrltypePluginTest {

    @BeforeAll
    static void data() {
        // The t_meta_mainentityinfo row for bos_user lets the "@bos_objecttype:bos_user" value set
        // in the tests resolve. The language rows hold F13PRJ and 3131 as strings, so the delete
        // check later compares fid as text.
        Store.runScript("MERGE INTO t_sec_user (fid, fnumber, fusername, ftruename) KEY (fid) VALUES (3130, 'f13admin', 'f13admin', 'F13 Admin');"
                + "MERGE INTO t_meta_bizapp (fid, fnumber, fname, fmasterid) KEY (fid) VALUES ('F3C1', 'f3c1', 'F3C app', 'F3C1');"
                + "MERGE INTO t_meta_mainentityinfo (fid, fnumber, fname, fdentityid, fbizappid) KEY (fid) VALUES ('bos_user', 'bos_user', 'User', 'bos_user', 'F3C1');"
                + "INSERT INTO t_perm_ctrltype (fid, fnumber, fname, fbizobjectid, fseq, fsystem) VALUES (3131, 'f13org', 'F13 org', 'bos_org', 40, '1'),"
                + " ('F13PRJ', 'f13prj', 'F13 project', 'bd_project', 41, '0');"
                + "INSERT INTO t_perm_ctrltype_l (fpkid, fid, flocaleid, fname) VALUES ('F13L1', '3131', 'zh_CN', 'F13 org'), ('F13L2', 'F13PRJ', 'zh_CN', 'F13 project');");
        RequestContext rc = new RequestContext();
        rc.setUserId("3130");
        RequestContext.set(rc);
    }

    @Test
    void savesANewTypeAfterTheHighestSequence() {
        // The highest sequence is read at run time because other classes may have added types.
        // With only the seed rows, max is 41 and the expected value is "bos_user,42". On an empty
        // table max is SQL null, getInt returns 0, and 1 would be expected.
        int max = Store.query("select max(fseq) from t_perm_ctrltype", null, rs -> rs.next() ? rs.getInt(1) : -1);
        String out = FormRunner.run(new String[] {PermCtrltypePlugin.class.getName(), "formId=perm_ctrltype", "set", "number=f13user",
                "set", "name=F13 users", "set", "bizobjectid=@bos_objecttype:bos_user", "op", "save"});
        assertTrue(out.contains("operation save: success"), out);
        assertEquals("bos_user," + (max + 1), Store.query("select fbizobjectid || ',' || fseq from t_perm_ctrltype where fnumber = ?",
                new Object[] {"f13user"}, rs -> rs.next() ? rs.getString(1) : null));
    }

    @Test
    void refusesARepeatedNumber() {
        // f13org already exists in the seed, so this save must be cancelled and the count stays at
        // 1.
        String out = FormRunner.run(new String[] {PermCtrltypePlugin.class.getName(), "formId=perm_ctrltype", "set", "number=f13org",
                "set", "name=Another", "set", "bizobjectid=@bos_objecttype:bos_user", "op", "save"});
        assertTrue(out.contains("operation save cancelled"), out);
        assertEquals(1, (int) Store.query("select count(*) from t_perm_ctrltype where fnumber = ?", new Object[] {"f13org"},
                rs -> rs.next() ? rs.getInt(1) : -1));
    }

    @Test
    void deletesATypeFromTheListButNotAPresetOne() {
        // "row" selects list rows by primary key, separated by commas, and the delete runs over
        // both selected rows. Each row succeeds or fails on its own: the output carries a refusal
        // for one and "success [F13PRJ]" for the other.
        String out = FormRunner.run(new String[] {PermCtrltypeListPlugin.class.getName(), "formId=perm_ctrltype", "row", "billlistap:3131,F13PRJ",
                "op", "delete"});
        // The Chinese text reads "System preset permission control type, deletion not allowed,
        // number: f13org."
        assertTrue(out.contains("系统预置的权限控制类型，不允许删除，编码：f13org。") && out.contains("success [F13PRJ]"), out);
        // group_concat over both ids yields just "f13org" only if F13PRJ is gone and 3131 is kept.
        assertEquals("f13org", Store.query("select group_concat(fnumber) from t_perm_ctrltype where fid in ('3131', 'F13PRJ')", null,
                rs -> rs.next() ? rs.getString(1) : null));
    }
}
