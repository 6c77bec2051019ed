// Stand-in for the host platform's licence service: there is no licence server, so nothing is
// licensed. The mode reported is one in which the callers' licence checks apply.
package kd.bos.license.api;

public class RefusingLicenseService implements ILicenseService {

    public static final int MODE_TYPE = 3;

    @Override
    public int getModeType() {
        return MODE_TYPE;
    }

    @Override
    public boolean isSingleOrgManageMode() {
        return false;
    }
}
