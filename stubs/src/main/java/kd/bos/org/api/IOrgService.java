// Stand-in for the host platform's IOrgService: org queries offered as a service.
package kd.bos.org.api;

import java.util.List;

public interface IOrgService {

    /** The orgs of the list that belong to the org view (view id or number, e.g. "01", "15"). */
    List<Long> filterOrgDuty(List<Long> orgIds, String orgView);
}
