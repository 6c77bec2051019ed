// Stand-in for the host platform's SingleOrgContextHelper: hides org fields in single-org mode,
// which is off here (see ILicenseService.isSingleOrgManageMode).
package kd.bos.entity;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class SingleOrgContextHelper {

    public static boolean isFieldNeedHide(IDataEntityProperty property) {
        return false;
    }
}
