// Stand-in for the host platform's ILicenseService: the licence service interface; its only
// implementation here (RefusingLicenseService) refuses.
package kd.bos.license.api;

public interface ILicenseService {

    int getModeType();

    boolean isSingleOrgManageMode();
}
