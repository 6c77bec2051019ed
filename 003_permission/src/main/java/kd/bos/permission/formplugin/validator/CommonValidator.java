/*
 * For an admin user on the bos_org dimension, asks PermissionServiceImpl which selected dim_entry
 * rows the admin may act on, and reports whether the operation should stop; every other user or
 * dimension gets false.
 */
package kd.bos.permission.formplugin.validator;

import kd.bos.context.RequestContext;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.permission.service.PermissionServiceImpl;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

public interface CommonValidator {

    /**
     * 组织维度下校验管理员对所选行的管理组织，返回是否需要取消操作
     */
    default boolean checkAdminChargeOrg(IFormView view, String opName) {
        boolean setCancel = false;
        long currUserId = RequestContext.get().getCurrUserId();

        boolean adminUser = PermissionServiceHelper.isAdminUser(currUserId);
        IDataModel model = view.getModel();
        String dimType = (String)model.getValue("dimtype");
        boolean isOrgDimType = "bos_org".equals(dimType);

        if (isOrgDimType && adminUser) {
            EntryGrid eg = (EntryGrid)view.getControl("dim_entry");
            int [] selectRows = eg.getSelectRows();

            // The first returned array is reused below as the rows to keep selected; a non-null
            // second array means the selection must be narrowed or the operation cancelled.
            int[][] rows = new PermissionServiceImpl().checkAdminChargeOrgsAndHint(view.getModel(), view, null, "dimnum",
                    selectRows, currUserId, opName);

            if (rows[1] != null) {
                // With several rows selected, the grid is narrowed to rows[0] with its first index
                // focused and the operation goes on; a null rows[0] leaves nothing usable, so it
                // cancels.
                if (selectRows.length != 1) {
                    eg.clearEntryState();
                    //选中第一个可用的行
                    if (rows[0] != null) {
                        eg.selectRows(rows[0], rows[0][0]);
                    } else {
                        setCancel = true;
                    }
                } else {
                    // A single selected row that was flagged cannot be narrowed, so the operation
                    // is cancelled.
                    setCancel = true;
                }
            }
        }
        return setCancel;
    }
}
