/*
 * Builds a user group that syncs by rule, then calls handleEvent directly with a save event on the
 * rule's source entity. The test checks which users the group holds afterwards and with which
 * source type.
 */
package kd.bos.permission.formplugin.plugin.eventcenter;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Collections;

import org.junit.jupiter.api.Test;

import kd.bos.bec.model.EntityEvent;
import kd.bos.context.RequestContext;
import kd.bos.permission.enums.GrpUsrFromTypeEnum;
import kd.bos.standin.Store;

/** An event on a rule's source entity syncs the user groups of that rule. */
class UgStdEvtListenPluginTest {

    @Test
    void eventOnTheSourceEntityAddsTheUsersTheRuleSelects() {
        // Group 32 already holds user 321, added by hand with type '1'. Its rule on bos_user
        // matches field id against the value '323', so only user 323 is selected. User 320 is just
        // the current user.
        Store.runScript("INSERT INTO t_sec_user (fid, fnumber, fusername, fenable) VALUES (320, 's0', 's0', '1'), (321, 's1', 's1', '1'), (323, 's3', 's3', '1');"
                + "INSERT INTO t_perm_usrgrpstd (fid, fnumber, fname) VALUES (32, 'STD32', 'Standard');"
                + "INSERT INTO t_sec_usergroup (fid, fnumber, fname, fenable, fstatus, flevel, fisleaf, fusrgrpstdid, fseted_usrsycrule)"
                + " VALUES (32, 'G32', 'Synced', '1', 'C', 1, '1', 32, '1');"
                + "INSERT INTO t_sec_usergroupstaff (fid, fuserid, fusergroupid, ffromtype) VALUES (321, 321, 32, '1');"
                + "INSERT INTO t_perm_usrgrprel_ruleent (fid, fusrgrpid, fsrcentity, fuserfieldkey, fgrpreffieldkey, fgrprefvalue, fruleconftype, fiscomplexrule)"
                + " VALUES (32, 32, 'bos_user', 'id', 'id', '323', '1', '0');");
        RequestContext rc = new RequestContext();
        rc.setUserId("320");
        RequestContext.set(rc);
        // The event names bos_user, operation save and business key 323, the same id the rule
        // value selects.
        EntityEvent evt = new EntityEvent();
        evt.setEntityNumber("bos_user");
        evt.setOperation("save");
        evt.setBusinesskeys(Collections.singletonList("323"));

        // The plugin is called directly, so no form run or log is involved.
        new UgStdEvtListenPlugin().handleEvent(evt);

        // Expected "321:hand,323:sync" in user order. The hand-added member survives, and only 323
        // is added with the event-sync type.
        assertEquals("321:" + GrpUsrFromTypeEnum.HAND_ADD.getType() + ",323:" + GrpUsrFromTypeEnum.EVENT_SYNC.getType(), Store.query("select listagg(fuserid || ':' || ffromtype, ',') within group (order by fuserid)"
                + " from t_sec_usergroupstaff where fusergroupid = 32", null, rs -> rs.next() ? rs.getString(1) : null));
    }
}
