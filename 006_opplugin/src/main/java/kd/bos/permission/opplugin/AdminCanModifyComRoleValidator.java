/*
 * Rejects saving, enabling or disabling a common role the current administrator may not modify. It
 * collects the primary keys of all entities in the operation and asks AdminGroupService once for
 * the whole batch. An error is attached to each entity whose id comes back false.
 */
package kd.bos.permission.opplugin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.permission.service.AdminGroupService;

/**
 * Rejects saving, enabling or disabling a common role that the current administrator may not modify
 * (AdminGroupService.canModifyRole). A role not saved yet has no id and passes.
 */
public class AdminCanModifyComRoleValidator extends AbstractValidator {
    /**
     * Resource project name passed to ResManager for the error text.
     */
    private static final String SYSTEM_TYPE = "bos-permission-opplugin";

    @Override
    public void validate() {
        List<String> roleIds = new ArrayList<>();
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            Object pk = dataEntity.getBillPkId();
            // Entities with a null or blank key are skipped, so new roles are never checked.
            if (pk != null && !pk.toString().trim().isEmpty()) {
                roleIds.add(pk.toString());
            }
        }
        // No query when every entity is new.
        if (roleIds.isEmpty()) {
            return;
        }
        // A single call covers all roles in the operation, keyed by the same id strings.
        Map<String, Boolean> canModifyMap = AdminGroupService.canModifyRole(RequestContext.get().getCurrUserId(), roleIds);
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            Object pk = dataEntity.getBillPkId();
            // Only an explicit FALSE rejects; an id missing from the map passes.
            if (pk != null && Boolean.FALSE.equals(canModifyMap.get(pk.toString()))) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("当前管理员不允许修改该通用角色。", "AdminCanModifyComRoleValidator_0", SYSTEM_TYPE, new Object[0]));
            }
        }
    }
}
