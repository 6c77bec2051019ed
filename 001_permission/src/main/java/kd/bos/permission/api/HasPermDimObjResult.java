package kd.bos.permission.api;

import java.util.List;

/**
 * The dimension objects a user has permission on: all of them, or the listed ones.
 */
public interface HasPermDimObjResult {

    /**
     * Check this first: true means every dimension object, whatever the list holds.
     */
    boolean hasAllDimObjPerm();

    List<Long> getHasPermDimObjs();
}
