package kd.bos.permission.formplugin.plugin;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.standin.FormRunner;

/** A permission assignment screen does not open while the caller gives a reason it can't be shown, except for the special user; the app number given is kept. */
class AssignPermPluginTest {

    @BeforeAll
    static void user() {
        RequestContext rc = new RequestContext();
        rc.setUserId("1490");
        RequestContext.set(rc);
    }

    /**
     * The form class and form id always come first; any show parameters follow in the order given.
     */
    private static String open(String... params) {
        String[] args = new String[2 + params.length];
        args[0] = RoleEditNewPlugin.class.getName();
        args[1] = "formId=perm_role_new";
        System.arraycopy(params, 0, args, 2, params.length);
        return FormRunner.run(args);
    }

    @Test
    void theGivenReasonKeepsTheScreenClosed() {
        // With only a reason given, the open is cancelled and that reason is shown.
        assertTrue(open("formShowParm_show_unableInfo=No role may be edited now").contains("open cancelled: No role may be edited now"));
    }

    @Test
    void theSpecialUserOpensItWithTheAppNumberKept() {
        // The special-user flag overrides the reason, and the app number still reaches the form.
        String out = open("formShowParm_show_unableInfo=No role may be edited now", "FormShowParam_ShowForSpecialUser=true", "FormShowParam_appNum=g14app");
        assertTrue(!out.contains("open cancelled") && out.contains("FormShowParam_appNum = g14app"), out);
    }
}
