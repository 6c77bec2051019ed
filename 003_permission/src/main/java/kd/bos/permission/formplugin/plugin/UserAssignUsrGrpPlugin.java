/*
 * Lets an operator assign user groups to one or several users, passed in as comma-separated ids,
 * names and numbers in the form's custom parameters. The group tree is built on create and rebuilt
 * whenever the group standard changes, and tree search uses that standard too. The add button
 * copies checked tree nodes into the entry grid without duplicates. Save compares each user's
 * current groups with the grid to build cancel and increment requests, sends them with a
 * permission-log request, then notifies the parent view and closes. For a single user the grid
 * starts pre-filled with that user's groups.
 */
package kd.bos.permission.formplugin.plugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.field.ComboEdit;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.constant.PermHelperConst;
import kd.bos.permission.cache.helper.ConstantsHelper;
import kd.bos.permission.cache.helper.UserGroupHelper;
import kd.bos.permission.cache.model.log.UsrGrpUser;
import kd.bos.permission.cache.util.ListUtil;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.enums.AssignModEnum;
import kd.bos.permission.enums.GrpUsrFromTypeEnum;
import kd.bos.permission.log.model.PermLogBusiType;
import kd.bos.permission.log.service.PermLogService;
import kd.bos.permission.model.perm.req.PermLogReq;
import kd.bos.permission.model.perm.req.UserAssignUserGroupReq;
import kd.bos.permission.service.UserGroupService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 用户分配用户组插件
 */
public class UserAssignUsrGrpPlugin extends AbstractListPlugin {
	private static final String SYSTEM_TYPE = "bos-permission-formplugin";
	private static Log logger = LogFactory.getLog(UserAssignUsrGrpPlugin.class);

	private final static String USERGROUP_TREE = "usergrouptree";
    /**
     * Fixed id of the tree's root node; it is passed when the tree is built and removed from
     * selections so it is never added as a group.
     */
    private final static String ROOTNODE_ID = "8609760E-EF83-4775-A9FF-CCDEC7C0B689";
	private static final String BTN_SEARCH = "searchap";

	@Override
	public void initialize() {
		this.addClickListeners("btnsave", "btnadd");
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// 用户组实现按Enter键搜索按钮功能
		Search userGroupTreeSearch;
		// Without the search control, no Enter listener is registered.
		if ((userGroupTreeSearch = this.getControl(BTN_SEARCH)) == null) {
			return;
		}

		TreeView tree = this.getControl(USERGROUP_TREE);

		userGroupTreeSearch.addEnterListener(searchEvent -> {
			Long usrGrpStd = null;
			try {
				// The group standard is read when a search is entered. A missing or non-numeric
				// value falls back to the not-classified standard.
				Object usrGrpStdValue = this.getModel().getValue("usrgrpstd");
				usrGrpStd = (null == usrGrpStdValue) ? PermHelperConst.NOTCLASSIFY_STDID
						: Long.valueOf((String) usrGrpStdValue);
			} catch (Exception ex) {
				usrGrpStd = PermHelperConst.NOTCLASSIFY_STDID;
			}
			// The tree control is captured at registration and searched with the standard read at
			// the moment Enter is pressed.
			UserGroupTemplateTreePlugin.setSearchEvent(searchEvent, tree, usrGrpStd);
		});
	}
	
	@Override
	public void afterCreateNewData(EventObject e) {
		// The tree is built under the root node before the standard combo is set up.
		UserGroupService.initTree(this.getView().getControl(USERGROUP_TREE), ROOTNODE_ID);

		String isFromPermPage = (String) this.getView().getFormShowParameter().getCustomParam(
				"isFromPermPage");

		ComboEdit comboEdit = this.getControl("usrgrpstd");
		// The combo is mandatory even when it is hidden for calls from the permission page, where
		// its item list is not filled.
		comboEdit.setMustInput(true);
		if (StringUtils.isNotEmpty(isFromPermPage) && "true".equals(isFromPermPage)) {
			this.getView().setVisible(false, "usrgrpstd");
		}else{
			// 用户组标准
			comboEdit.setComboItems(UserGroupService.getAllUsrGrpStd());
		}
		// The same fixed default standard id is set in both cases.
		getModel().setValue("usrgrpstd", "1404221671421785088");
		// 获取描述：根据用户ID（多个）查询出其已分配的用户组
		String usersId = (String) this.getView().getFormShowParameter().getCustomParam("userIds");
		if (usersId == null) {
			return;
		}else {
			String[] userIds = usersId.split(",");
			// 如果是单用户分配，则回显信息
			if (userIds.length > 1) {
				return;
			}else {
				// Long.valueOf throws NumberFormatException if the single id is not numeric.
				QFilter[] filters = {new QFilter("user", "=", Long.valueOf(userIds[0]))};
				DynamicObject[] staffs = BusinessDataServiceHelper.load("bos_usergroupstaff", "id, usergroup", filters);
				if (staffs.length== 0) {
					return;
				}
				for (int i = 0; i < staffs.length; i++) {
					int row = getModel().createNewEntryRow("entryentity");
					getModel().setValue("usergroupnum", staffs[i].get("usergroup"), row);
				}
				// Refreshes after all rows are written, so the grid shows the loaded groups before
				// the model is marked unchanged.
				this.getView().updateView("entryentity");

				// 回显后将数据标记为未修改
				getModel().setDataChanged(false);
			}
		}
	}

	@Override
	public void click(EventObject evt) {
		Control control = (Control) evt.getSource();
		switch (control.getKey().toLowerCase()) {
		case "btnsave":
			save();
			return;
		case "btnadd":
			
			// 获取选中节点
			TreeView tree = this.getControl(USERGROUP_TREE);
            List<String> selectedNodeIdList = tree.getTreeState().getSelectedNodeId();
            if (selectedNodeIdList.isEmpty()) {
                this.getView().showTipNotification(ResManager.loadKDString(
                		"请选择树节点。", "UserAssignUsrGrpPlugin_0", SYSTEM_TYPE));
                return;
            }
            // 取消所有树节点的选中状态
			tree.uncheckNodes(selectedNodeIdList);
            // 去掉根节点
            selectedNodeIdList.remove(ROOTNODE_ID);

            // 选中的用户组的ID
            Set<String> selectNodeIdSet = new HashSet<>(8);
            for (String nodeId : selectedNodeIdList) {
				// Node ids are cut at the first hyphen, e.g. "1001-2" gives "1001", so several
				// nodes for one group collapse into one id in the set.
				selectNodeIdSet.add(nodeId.split("-")[0]);
            }
            
            // 分录中已存在的用户组不再重复添加
			EntryGrid entryEntity = this.getControl("entryentity");
			DynamicObject[] dataEntitys = entryEntity.getEntryData().getDataEntitys();
			for (DynamicObject dynamicObject : dataEntitys) {
				// Ids already in the grid are dropped, so pressing add twice does not create
				// duplicate rows.
				selectNodeIdSet.remove(dynamicObject.getString("usergroupnum_id"));
			}
			
			// 加载ID集合中对应的用户组
			for (String nodeId : selectNodeIdSet) {
				// Each remaining group is loaded on its own and gets its own new row.
				DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(nodeId, "bos_usrgrp");
				
				// 实体中新增选中的用户组
				int row = getModel().createNewEntryRow("entryentity");
				getModel().setValue("usergroupnum", dynamicObject, row);
			}
		    break;

		default:
			break;
		}
	}

	private void save() {
		IFormView view = this.getView();
		IFormView parentView = view.getParentView();
		FormShowParameter formShowParameter = view.getFormShowParameter();
		// The three parameters are split in parallel, so index i of each refers to the same user.
		String[] userIds = ((String) formShowParameter.getCustomParam("userIds")).split(",");
		String[] userNames = ((String) formShowParameter.getCustomParam("userNames")).split(",");
		String[] userNumbers = ((String) formShowParameter.getCustomParam("userNumbers")).split(",");
		
		EntryGrid entryEntity = this.getControl("entryentity");

		DynamicObject[] dataEntitys = entryEntity.getEntryData().getDataEntitys();
		try {
			// 输入的所有用户
			Set<Long> userIdSet = Arrays.stream(userIds).map(x -> Long.valueOf(x)).collect(Collectors.toSet());
			// 输入的所有用户组
			Set<Long> userGrouIdSet = Arrays.stream(dataEntitys).map(x -> x.getLong("usergroupnum_id")).collect(Collectors.toSet());

			
			// Fetches the current memberships of all listed users and groups them by user id, so
			// each user's previous groups can be looked up in the loop.
			Set<UsrGrpUser> usrGrpUserList = UserGroupHelper.getUsrGrpUserList(null, userIdSet);
			Map<Long, List<UsrGrpUser>> userGroupMap = usrGrpUserList.stream().collect(Collectors.groupingBy(UsrGrpUser::getUserId));
			
			int length = userIds.length;
			Map<Long, Set<Long>> cancelUAndGMap = new HashMap<>(length);
			Map<Long, Set<Long>> increUAndGMap = new HashMap<>(length);

			for (int i = 0; i < length; i++) {
				String userId = userIds[i];
				Long userIdLong = Long.valueOf(userId);
				
				List<UsrGrpUser> oriUgUList = userGroupMap.get(userIdLong);
				// A user with no current groups gets an empty set, so every grid group becomes an
				// addition for that user.
				Set<Long> preUgIdSet = CollectionUtils.isEmpty(oriUgUList) 
						? new HashSet<>(1)
						: oriUgUList.stream().map(x -> x.getUsrGrpId()).collect(Collectors.toSet());
				
				// Example with one user holding {A,B} and a grid of {B,C}: the target stays {B,C},
				// so A is cancelled and C is added. With two or more users and a grid of {C}, a
				// user holding {A} gets the target {A,C}, so nothing is cancelled and only C is
				// added.
				Set<Long> tempSet = new HashSet<>(userGrouIdSet);
				// 批量操作时只增加用户组，保留用户原有的用户组
				if (length > 1) {
					tempSet.addAll(preUgIdSet);
				}

				// 取消的用户组
				List<Long> removeUGList = ListUtil.removeAll(new LinkedList<>(preUgIdSet), new LinkedList<>(tempSet));
				if (!CollectionUtils.isEmpty(removeUGList)) {
					cancelUAndGMap.put(userIdLong, new HashSet<>(removeUGList));
				}
				
				// 新增的用户组
				List<Long> addUGList = ListUtil.removeAll(new LinkedList<>(tempSet), new LinkedList<>(preUgIdSet));
				if (!CollectionUtils.isEmpty(addUGList)) {
					increUAndGMap.put(userIdLong , new HashSet<>(addUGList));
				}
			}

			// The service is called only when at least one user has a change; otherwise the form
			// still reports success and closes.
			if (!CollectionUtils.isEmpty(cancelUAndGMap)
					|| !CollectionUtils.isEmpty(increUAndGMap)) {
				GrpUsrFromTypeEnum grpUsrFromTypeEnum = GrpUsrFromTypeEnum.HAND_ADD;
				String reason = "UserAssignUsrGrpPlugin.save, " + grpUsrFromTypeEnum.getDesc();

				// Log details name the user only when one user is saved; batch saves pass a single
				// space for id, number and name.
				PermLogReq permLogReq = getPermLogReq(1 == length ? userIds[0] : " "
					,1 == length ? userNumbers[0] : " "
					,1 == length ? userNames[0] : " ");
				
				// Both requests are always sent, even when one of the maps is empty.
				List<UserAssignUserGroupReq> reqList = new ArrayList<>(2);
				reqList.add(new UserAssignUserGroupReq(cancelUAndGMap, AssignModEnum.ASSIGNMODE_CANCEL, grpUsrFromTypeEnum, reason));
				reqList.add(new UserAssignUserGroupReq(increUAndGMap, AssignModEnum.ASSIGNMODE_INCREMENT, grpUsrFromTypeEnum, reason));
				
				UserGroupService.userAssignUserGroupWithPermLog(reqList, permLogReq);
			}
			
			// On success the parent is notified and the form closes. Any exception in this block
			// is logged and shown instead, and the form stays open.
			parentView.showSuccessNotification(ResManager.loadKDString("操作成功。", "UserAssignUsrGrpPlugin_1", SYSTEM_TYPE));
			view.sendFormAction(parentView);
			view.close();
		} catch (Exception e) {
			logger.error("kd.bos.permission.formplugin.plugin.UserAssignUsrGrpPlugin.save error", e);
			view.showErrMessage(e.getMessage(), ResManager.loadKDString("操作失败。", "UserAssignUsrGrpPlugin_2", SYSTEM_TYPE));
		}
	}
	
	/**
	 * 生成权限日志模型
	 */
	private PermLogReq getPermLogReq(String opItemId, String opItemNumber, String opItemName) {
		// When the permission log is disabled, only the sign flag is set and the other fields stay
		// unset. Otherwise the business type comes from "user_assign_ug", with empty strings if it
		// is not found.
		PermLogReq permLogReq = new PermLogReq();
		
		// 判断是否启用权限日志功能
		boolean enablePermLog = PermCommonUtil.isEnablePermLog();
		if (!enablePermLog) {
			permLogReq.setSignPermLog(false);
			return permLogReq;
		}
		permLogReq.setSignPermLog(true);

		// 取得权限日志业务类型
		PermLogBusiType permLogBusiType = PermLogService.getPermLogBusiType("user_assign_ug");
		permLogReq.setBusiFrom(null == permLogBusiType ? "" : permLogBusiType.getBusiTypeDesc());
		permLogReq.setBusiType(null == permLogBusiType ? "" : permLogBusiType.getBusiType());
		
		// 模型标识
        permLogReq.setFormIdentity("bos_userassignusrgrp");
        // 操作标识
        permLogReq.setOp("btnsave");
        // 操作按钮标识
        permLogReq.setOpbtn(ConstantsHelper.getSureDesc());
        // 接口方法
        permLogReq.setInterfaceMethod("kd.bos.permission.formplugin.plugin.UserAssignUsrGrpPlugin.save");
        // 操作用户标识
        permLogReq.setOpItemId(opItemId);
        // 操作用户编码
        permLogReq.setOpItemNumber(opItemNumber);
        // 操作用户名称
        permLogReq.setOpItemName(opItemName);
        // 操作时间
        permLogReq.setOperTime(TimeServiceHelper.now());
        // 客户端类型
        permLogReq.setClientType(RequestContext.get().getClient());
        // 客户端 IP
        permLogReq.setClientIp(RequestContext.get().getLoginIP());
        
        return permLogReq;
	}
	
	@Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String proName = e.getProperty().getName();
        
        if ("usrgrpstd".equals(proName)) {
            // Only the first change in the set is read.
            String newValue = (String) e.getChangeSet()[0].getNewValue();

            // Clearing the standard leaves the current tree as it is.
            if (StringUtils.isNotEmpty(newValue)) {
                TreeView treeView = this.getControl(USERGROUP_TREE);
                UserGroupService.initTree(treeView, ROOTNODE_ID, Long.parseLong(newValue));
                // Clearing the cached focus parent and clicking the root resets the view to the
                // top of the newly built tree.
                getView().getPageCache().put("focusNodeParentId", "");
                treeView.treeNodeClick("", ROOTNODE_ID);
            }
        }
    }
}
