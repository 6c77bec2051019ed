// Stand-in for the host platform's kd.bos.param.ParameterOrgUtils: system parameters are kept on the root org of
// the org tree, answered by OrgUnitServiceHelper.
package kd.bos.param;

import kd.bos.servicehelper.org.OrgUnitServiceHelper;

public class ParameterOrgUtils {

    public static long getParamRootOrgId() {
        return OrgUnitServiceHelper.getRootOrgId();
    }
}
