/*
 * Exercises IUserService from ServiceFactory for reading, adding, enabling and disabling users and
 * for a user's department with its superiors. It also covers positions through UserServiceImpl and
 * business partners through PermissionServiceImpl. Setup stores users 200 and 201 and an org tree
 * of GRP over EAST and WEST, with SH under EAST; long numbers are joined by an exclamation mark. A
 * position row places user 201 in SH through structure row 6113, and user 200 is the current user.
 */
package kd.bos.permission.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.permission.api.IUserService;
import kd.bos.permission.model.Bizpartner;
import kd.bos.permission.model.UserParam;
import kd.bos.service.ServiceFactory;

/** Users through the registered IUserService. */
class UserServiceTest {
    private final IUserService service = ServiceFactory.getService(IUserService.class);

    @BeforeAll
    static void data() {
        PermData.load("""
            INSERT INTO t_sec_user (fid, fnumber, fusername, ftruename, fenable, fphone) VALUES (200, 'clerk1', 'clerk1', 'Carl Clerk', '1', '13800000001'), (201, 'clerk2', 'clerk2', 'Dora Desk', '1', '13800000002');
            INSERT INTO t_org_org (fid, fnumber, fname) VALUES (6101, 'GRP', 'Group'), (6102, 'EAST', 'East'), (6103, 'SH', 'Shanghai'), (6104, 'WEST', 'West');
            INSERT INTO t_org_structure (fid, forgid, fviewid, fparentid, flongnumber) VALUES
              (6111, 6101, 1, 0, 'GRP'), (6112, 6102, 1, 6101, 'GRP!EAST'), (6113, 6103, 1, 6102, 'GRP!EAST!SH'), (6114, 6104, 1, 6101, 'GRP!WEST');
            INSERT INTO t_sec_userposition (fentryid, fid, fdptid, forgstructureid) VALUES (6121, 201, 6103, 6113);
            """);
        PermData.user(200);
    }

    /**
     * A UserParam that carries only an id; id 0 is used for the missing-id path.
     */
    private static UserParam param(long id) {
        UserParam p = new UserParam();
        p.setId(id);
        return p;
    }

    @Test
    void getReadsTheStoredUsersAndDisableStoresTheFlag() {
        // get returns one map per id, keyed by field names such as number and phone rather than by
        // column names.
        List<Map<String, Object>> users = service.get(List.of(201L));
        assertEquals("clerk2", users.get(0).get("number"));
        assertEquals("13800000002", users.get(0).get("phone"));

        // Disabling 201 writes fenable 0 and leaves 200 at 1.
        service.disable(List.of(param(201)));
        assertEquals("0", PermData.one("select fenable from t_sec_user where fid = 201"));
        assertEquals("1", PermData.one("select fenable from t_sec_user where fid = 200"));
    }

    @Test
    void userAddedWithoutIdIsStoredWithANewOne() {
        UserParam dan = new UserParam();
        // No id is set; the keys of the data map name the fields to store.
        dan.setDataMap(Map.of("number", "dan", "username", "dan", "name", "Dan Lee"));
        // add writes the new id and the outcome back into the same UserParam.
        service.add(List.of(dan));
        assertTrue(dan.isSuccess(), dan.getMsg());
        // A nonzero id shows that one was generated.
        assertNotEquals(0L, dan.getId());
        assertEquals("Dan Lee", PermData.one("select ftruename from t_sec_user where fid = " + dan.getId()));
    }

    @Test
    void positionIsSavedAsMainPosition() {
        PermData.load("INSERT INTO t_org_org (fid, fnumber, fname) VALUES (71, 'SHP', 'Shanghai plant');");
        // Position P71 in department 71, flagged as the main position; the text true is expected
        // to be stored as 1, read back joined with a comma.
        new UserServiceImpl().addOrUpdatePosition(List.of(Map.of("number", "P71", "name", "Shanghai lead", "dptid", "71", "ismainposition", "true")));
        assertEquals("71,1", PermData.one("select fdptid || ',' || fismainposition from t_org_position where fnumber = 'P71'"));
    }

    @Test
    void departmentComesBackWithItsSuperiors() {
        // User 201's department SH comes back with EAST and GRP above it, but not WEST, which sits
        // in a sibling branch.
        assertEquals(Set.of(6101L, 6102L, 6103L), service.getDepartmentIncludeSuperior(201L));
    }

    @Test
    void partnerKeepsItsNumberWhenNoCodeRuleGivesOne() {
        Bizpartner partner = new Bizpartner();
        // The partner has a number, name and type but no id; createBizpartner fills in the id that
        // the query below uses.
        partner.setNumber("BP01");
        partner.setName("Acme Supply");
        partner.setType("1");
        assertTrue(new PermissionServiceImpl().createBizpartner(partner, new StringBuilder()));
        // With no code rule supplying a number, the given number BP01 is kept.
        assertEquals("BP01", PermData.one("select fnumber from t_bd_bizpartner where fid = " + partner.getId()));
    }

    @Test
    void userWithoutIdIsReportedNotChanged() {
        UserParam noId = param(0);
        // enable with id 0 reports failure through the param's flag and message instead of
        // throwing.
        service.enable(List.of(noId));
        assertFalse(noId.isSuccess());
        assertEquals("请设置ID参数", noId.getMsg());
    }
}
