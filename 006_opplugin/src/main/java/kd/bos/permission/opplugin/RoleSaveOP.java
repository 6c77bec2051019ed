/*
 * Adds one AdminCanModifyComRoleValidator to this operation's validator list when validators are
 * collected, so its checks also apply here.
 */
package kd.bos.permission.opplugin;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;

public class RoleSaveOP extends AbstractOperationServicePlugIn {
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.getValidators().add(new AdminCanModifyComRoleValidator());
    }
}
