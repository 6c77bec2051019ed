package kd.bos.permission.formplugin.plugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.bill.IBillPlugin;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.permission.cache.AdminUserCache;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.formplugin.util.UserFuncPermTreeUtil;
import kd.bos.permission.service.PermissionServiceImpl;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class UserDirectAssignPermPlugin extends AssignPermPlugin implements IBillPlugin, TreeNodeQueryListener
{

    private String curCtrlType = null;

    private String curCtrlTypeEntNum = null;

    private String curCtrlTypeFieldKey = null;

    private boolean isOrgDimType = true;

    private void fillDimObjList(DynamicObject[] funcPermInfo)
    {
        IDataModel model = getModel();
        // Values are written inside an init block, and the entry is refreshed explicitly once the
        // block ends.
        model.beginInit();
        model.batchCreateNewEntryRow("orglist", funcPermInfo.length);
        // Rows are filled in ascending org_id order, so row i of orglist holds the i-th entry
        // after sorting, not the i-th entry of the input.
        List<DynamicObject> list = Arrays.stream(funcPermInfo).sorted(Comparator.comparing(x -> x.getLong("org_id"))).collect(Collectors.toList());
        for (int i = 0; i < list.size(); i++)
        {
            DynamicObject curDimObjInfo = list.get(i);
            model.setValue("org_id", curDimObjInfo.get("org_id"), i);
            model.setValue("dimentitynum", curCtrlTypeEntNum, i);
            model.setValue(curCtrlTypeFieldKey, curDimObjInfo.get("org_id"), i);
            // Reading the field back after setting it by id gives the referenced object, which
            // supplies the display name.
            DynamicObject dimObj = (DynamicObject) model.getValue(curCtrlTypeFieldKey, i);
            model.setValue("dim_name", dimObj.getString("name"), i);
            model.setValue("org_include_sub_org", curDimObjInfo.get("includesuborg"), i);
        }
        model.endInit();
        getView().updateView("orglist");
    }

    protected void initialAllFuncPermTree()
    {
        //设置权限到被分配树
        Long userId = ((DynamicObject) getModel().getValue("user")).getLong("id");
        if (userId != null)
        {
            permPageCacheUtil.put("to_be_assigned_user_id", String.valueOf(userId));
        }
        showAllFuncPermTreeView();
    }

    private DynamicObject[] loadFuncPermDimObjInfo(Long userId)
    {
        StringBuilder sbSeletedField = new StringBuilder();
        sbSeletedField.append("id").append(", ").append("org").append(", ").append("includesuborg");

        List<String> dimObjStrIds = getDimObjIdsFromFsp();
        List<Long> dimObjIds = dimObjStrIds.stream().map(Long::valueOf).collect(Collectors.toList());

        QFilter[] arrQFilter = null;
        // With no ids from the page cache, the query is not limited by org and returns all of this
        // user's rows for the current dimension type.
        if (dimObjIds != null && dimObjIds.size() > 0)
        {
            arrQFilter = new QFilter[] { new QFilter("user", "=", userId), new QFilter("dimtype", "=", curCtrlType),
                    new QFilter("org", "in", dimObjIds) };
        }
        else
        {
            arrQFilter = new QFilter[] { new QFilter("user", "=", userId), new QFilter("dimtype", "=", curCtrlType) };
        }
        DynamicObject[] arrUserPermObj = BusinessDataServiceHelper.load("perm_userperm", sbSeletedField.toString(), arrQFilter);
        arrUserPermObj = filterDimObjId(arrUserPermObj);
        //如果是组织的维度类型
        if (isOrgDimType && PermCommonUtil.isEnableJustShowAdminCharged())
        {
            long currUserId = RequestContext.get().getCurrUserId();
            if (AdminUserCache.isAdminUser(currUserId + ""))
            {
                HasPermOrgResult adminChargeOrgAndBizUnit = new PermissionServiceImpl().getAdminChargeOrgAndBizUnit(currUserId);
                if (!adminChargeOrgAndBizUnit.hasAllOrgPerm())
                {
                    List<Long> hasPermOrgs = adminChargeOrgAndBizUnit.getHasPermOrgs();
                    List<DynamicObject> list = Arrays.stream(arrUserPermObj).collect(Collectors.toList());
                    // Only for org dimensions with the admin-charged setting on, and only when the
                    // current user is an admin without all-org permission: entries outside the
                    // orgs that admin is in charge of are removed. This runs after the existence
                    // filter.
                    list.removeIf(k -> !hasPermOrgs.contains(k.getLong("org_id")));
                    arrUserPermObj = list.toArray(new DynamicObject[0]);
                }
            }
        }
        return arrUserPermObj;
    }

    /**
     * 根据权限维度对象实体类型，去除掉不存在的权限维度对象（校验组织或者基础资料是否存在）
     */
    private DynamicObject[] filterDimObjId(DynamicObject[] arrUserPermObj)
    {
        if (arrUserPermObj == null || arrUserPermObj.length == 0)
        {
            // An empty or null input gives an empty array rather than null, so callers can read
            // length directly.
            return new DynamicObject[0];
        }
        int arrUserPermObjLength = arrUserPermObj.length;
        List<DynamicObject> newList = new ArrayList<DynamicObject>(arrUserPermObjLength);
        List<Long> tempIdList = new ArrayList<Long>(arrUserPermObjLength);
        for (int i = 0; i < arrUserPermObjLength; i++)
        {
            DynamicObject tempDObj = arrUserPermObj[i];
            newList.add(tempDObj);
            String dimObjId = tempDObj.getString("org_id");
            tempIdList.add(Long.parseLong(dimObjId));
        }
        // One query checks all ids at once. Any entry whose org_id has no row in the current
        // dimension entity is dropped from the result.
        DynamicObject[] existArray = BusinessDataServiceHelper.load(this.curCtrlTypeEntNum, "id", new QFilter[] { new QFilter("id", "in", tempIdList) });
        List<DynamicObject> existList = new ArrayList<DynamicObject>(existArray.length);
        for (DynamicObject existObj: existArray)
        {
            existList.add(existObj);
        }
        Iterator<DynamicObject> iterator = newList.iterator();
        while (iterator.hasNext())
        {
            DynamicObject curObj = iterator.next();
            String curId = curObj.getString("org_id");
            boolean ifFound = false;
            Iterator<DynamicObject> iterator2 = existList.iterator();
            while (iterator2.hasNext())
            {
                DynamicObject existObj = iterator2.next();
                String existId = existObj.getString("id");
                if (curId.equals(existId))
                {
                    // Each loaded id is removed once matched, so it can match only one entry; a
                    // repeated org_id keeps only its first entry.
                    iterator2.remove();
                    ifFound = true;
                    break;
                }
            }
            if (!ifFound)
            {
                iterator.remove();
            }
        }
        //将过滤后的权限维度对象列表重新赋值给待返回的数组
        DynamicObject[] result = newList.toArray(new DynamicObject[0]);
        return result;
    }

    private void clearFourTree()
    {
        allFuncPermTreeView.deleteAllNodes();
        funcPermTreeView.deleteAllNodes();
        fieldPermTreeView.deleteAllNodes();
        if (hasEnableOldDataRule)
        {
            dataPermTreeView.deleteAllNodes();
        }
        else
        {
            dataRuleTreeView.deleteAllNodes();
        }
        // Unlike clearThreePermTree, this leaves the trees with no root node and records the
        // removal in the page cache.
        permPageCacheUtil.put("PGCache_TempRemove_AllFuncPermTree", "true");
    }

    private void clearThreePermTree()
    {
        funcPermTreeView.deleteAllNodes();
        // Each tree gets an empty root node again. The data rule tree is left untouched when the
        // old data rule is off.
        funcPermTreeView.addNode(UserFuncPermTreeUtil.createRootNode());
        fieldPermTreeView.deleteAllNodes();
        fieldPermTreeView.addNode(UserFuncPermTreeUtil.createRootNode());
        //此处为旧数据权限key:dataPermTreeView
        if (hasEnableOldDataRule)
        {
            dataPermTreeView.deleteAllNodes();
            dataPermTreeView.addNode(UserFuncPermTreeUtil.createRootNode());
        }
    }

    private UserFuncPermTreeUtil initialUserFuncPermTreeUtil(String appNum, String permDimType)
    {
        if (reqReturn())
        {
            // Null is returned here and also when no dimension object is selected, so callers must
            // check for null.
            return null;
        }
        UserFuncPermTreeUtil userFuncPermTreeUtil = null;
        List<Long> dimObjIds = getCurSelDimObjIds();
        Long curDimObjId = getCurSelDimObjId();
        if (dimObjIds != null && dimObjIds.size() > 0)
        {
            userFuncPermTreeUtil = new UserFuncPermTreeUtil(allFuncPermTreeView, new TreeView[] { funcPermTreeView,
                    fieldPermTreeView, dataPermTreeView }, dimObjIds, appNum, permDimType, curDimObjId);
            userFuncPermTreeUtil.initListener();
        }
        return userFuncPermTreeUtil;
    }
}
