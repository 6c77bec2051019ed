// Stand-in for the host platform's org service: answers from the org tables (t_org_structure).
package kd.bos.org.api;

import java.util.List;

import kd.bos.servicehelper.org.OrgUnitServiceHelper;

public class OrgService implements IOrgService {

    @Override
    public List<Long> filterOrgDuty(List<Long> orgIds, String orgView) {
        return OrgUnitServiceHelper.filterOrgDuty(orgIds, orgView);
    }
}
