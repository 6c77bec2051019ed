/*
 * Adds query filters to the role base data lookup. Each step appends to the event's filter list in
 * a fixed order: exclude the role numbered WFADMINS, then limit by dimension type, then by app,
 * then by admin group. The dimension and app steps read custom parameters from the list show
 * parameter, and the admin group step depends on the current user.
 */
package kd.bos.permission.formplugin.plugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.base.IBasedataController;
import kd.bos.context.RequestContext;
import kd.bos.entity.AppMetadataCache;
import kd.bos.form.field.events.BaseDataCustomControllerEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.service.AdminGroupService;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.StringUtils;

public class RoleDataCustomFilter implements IBasedataController {

    private String getExcludeShowRoleNum() {
        return "WFADMINS";
    }

    /**
     * 构建角色基础资料核心隐藏过滤条件
     *
     * @param e
     */
    public void buildBaseDataCoreFilter(BaseDataCustomControllerEvent e) {
        // 基础过滤条件
        addExcludeRoleFilter(e);
        // 根据“基础”“系统”，过滤维度显示
        addDimTypeFilter(e);
        // 根据应用过滤
        addAppFilter(e);
        //启用角色授权管理，将要分配的管理组
        addAdminGrpFilter(e);
    }

    /**
     * Adds no filter when the old admin mode is on or the current user is not an admin user. A
     * null or empty list of viewable role ids also adds none, so only a non-empty list limits the
     * roles by id.
     */
    private void addAdminGrpFilter(BaseDataCustomControllerEvent e){
        //如果启用了旧的三员模式，则不处理
        boolean hasEnableOldAdmin = PermissionServiceHelper.hasEnableOldAdmin();
        if(hasEnableOldAdmin){
            return;
        }

        long curUserId = RequestContext.get().getCurrUserId();
        boolean isAdminUser = PermissionServiceHelper.isAdminUser(curUserId);
        if(!isAdminUser){
            return;
        }

        List<String> hasViewPermComRoleIds = AdminGroupService.getHasViewPermComRoleIds(curUserId);
        //为空，不处理
        if(hasViewPermComRoleIds == null){
            return;
        }

        //列表为空时不过滤，否则只显示有查看权限的角色
        if(!hasViewPermComRoleIds.isEmpty()){
            e.getQfilters().add(new QFilter("id","in",hasViewPermComRoleIds));
        }
    }

    private void addExcludeRoleFilter(BaseDataCustomControllerEvent e){
        // 基础过滤条件
        QFilter defaultFilter = new QFilter("number", "not in", getExcludeShowRoleNum());
        e.getQfilters().add(defaultFilter);
    }

    /**
     * 添加角色对应应用过滤条件
     *
     * @param e
     */
    private void addAppFilter(BaseDataCustomControllerEvent e){
        // 根据角色绑定应用过滤
        String filterAppNumsStr =
            (String)e.getListShowParameter().getCustomParam("FormShowParam_appNum");
        // Only the exact whole value "BASE" or "SCP" skips app filtering; a list such as "BASE,HR"
        // takes the split path, and each entry is looked up as an app.
        List<String> filterAppIds = new ArrayList<>();
        // 如果未传递应用编码参数，不进行过滤
        if (StringUtils.isNotEmpty(filterAppNumsStr)) {
            // “基础”“系统”为特殊应用，不进行过滤。
            if (filterAppNumsStr.equals("BASE")
                || filterAppNumsStr.equals("SCP")) {
                return;
            }
            // 存在多个应用
            if (filterAppNumsStr.contains(",")) {
                // Each part is trimmed and lowercased before the app lookup, and empty parts are
                // skipped; for example, "HR,,FI" yields the ids of apps "hr" and "fi".
                List<String> filterAppNums = Arrays.asList(filterAppNumsStr.split(","));
                for (String filterAppNum : filterAppNums) {
                    if (StringUtils.isEmpty(filterAppNum)) {
                        continue;
                    }
                    String filterAppId = AppMetadataCache.getAppInfo(filterAppNum.trim().toLowerCase()).getId();
                    filterAppIds.add(filterAppId);
                }
            } else {
                // A single app number is lowercased but not trimmed before the lookup.
                String filterAppId = AppMetadataCache.getAppInfo(filterAppNumsStr.toLowerCase()).getId();
                filterAppIds.add(filterAppId);
            }
            e.getQfilters().add(new QFilter("bizdomain", "in", filterAppIds));
        }
    }

    /**
     * 根据“基础”“系统”，过滤维度显示
     *
     * @param e
     */
    private void addDimTypeFilter(BaseDataCustomControllerEvent e){
        // 可以选中"无"
        QFilter normalFilter = new QFilter("dimtypeid", "=", " ");
        // 读取参数
        String dimType =
            (String)e.getListShowParameter().getCustomParam("FormShowParam_dimension");
        List<String> dimTpyeFilter = new ArrayList<>(10);
        if (StringUtils.isNotEmpty(dimType)) {
            // Each comma-separated type is mapped through PermCommonUtil.getSuitableDimType, and
            // the element at index 2 of the result becomes a dimension id to match.
            String[] dimTypes = dimType.split(",");
            // 循环赋值
            for (int i = 0; i < dimTypes.length; i++) {
                String type = dimTypes[i];
                String[] suitableDimType = PermCommonUtil.getSuitableDimType(type);
                dimTpyeFilter.add(suitableDimType[2]);
            }
        } else {
            // 如果没有获取到参数就使用一个缺省值。
            dimTpyeFilter.add("DIM_ORG");
        }
        // 合并
        QFilter dimtypeFilter = new QFilter("dimtypeid", "in", dimTpyeFilter);
        dimtypeFilter = dimtypeFilter.or(normalFilter);
        e.getQfilters().add(dimtypeFilter);
    }
}
