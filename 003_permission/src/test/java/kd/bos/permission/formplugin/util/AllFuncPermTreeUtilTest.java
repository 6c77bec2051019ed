package kd.bos.permission.formplugin.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

/** The permission trees carry entity number and app id in an entity node's id ("id|number@app#entity"). */
class AllFuncPermTreeUtilTest {

    @Test
    void entityNodeIdsGiveEntityAndApp() {
        // The entity number lies between "|" and "@", and the app id between "@" and "#entity".
        // Here they are "bd_x" and "A9".
        assertEquals("bd_x", AllFuncPermTreeUtil.getEntityNumFromNodeId("E1|bd_x@A9#entity"));
        assertEquals("A9", AllFuncPermTreeUtil.getAppIdFromNodeId("E1|bd_x@A9#entity"));
        // App and cloud node ids have no "|...@" part, so both lookups return null.
        assertNull(AllFuncPermTreeUtil.getEntityNumFromNodeId("A9#app"));
        assertNull(AllFuncPermTreeUtil.getAppIdFromNodeId("C1#cloud"));
    }
}
