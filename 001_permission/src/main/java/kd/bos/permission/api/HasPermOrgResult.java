package kd.bos.permission.api;

import java.util.List;

/**
 * The orgs a user has permission on: all orgs, or the listed ones.
 */
public interface HasPermOrgResult {

    /**
     * Check this first: true means every org, whatever the list holds.
     */
    boolean hasAllOrgPerm();

    List<Long> getHasPermOrgs();
}
