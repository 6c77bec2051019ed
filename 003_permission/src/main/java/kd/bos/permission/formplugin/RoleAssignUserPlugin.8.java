package kd.bos.permission.formplugin;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.CacheMrg;
import kd.bos.permission.cache.helper.UserHelper;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.service.PermissionServiceImpl;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.StringUtils;

public class RoleAssignUserPlugin extends AbstractFormPlugin {

	private static final Log logger = LogFactory.getLog(RoleAssignUserPlugin.class);

	protected String mainListName = null;

	protected String curFormName = null;

	protected String curCtrlType = null;

	protected String curCtrlTypeEntNum = null;

	protected String dimVisibleFieldKey = null;

	protected boolean isOrgDimType = true;

    /**
	 * 左侧基准分录是否是维度对象
	 */
	protected boolean dimObjInLeft = true;

	// 记录分录转移过已加载过的用户ID，后续不必重复加载
	private void signLoadedUserId(List<String> userIds) {
		if (CollectionUtils.isEmpty(userIds)) {
			return;
		}

		// Merges with the IDs saved earlier, so repeated calls only grow the set.
		Set<String> collect = new HashSet<>(userIds);
		Set<String> loadedUserId = this.getLoadedUserId();
		collect.addAll(loadedUserId);
		getPageCache().put("loadedUserid", SerializationUtils.toJsonString(collect));
	}

	// 返回已加载的用户ID
	@SuppressWarnings("unchecked")
	public Set<String> getLoadedUserId() {
		String loadedStr = getPageCache().get("loadedUserid");
		if (StringUtils.isNotEmpty(loadedStr)) {
			return (Set<String>) SerializationUtils.fromJsonString(loadedStr, Set.class);
		}
		// An empty set rather than null, so callers can add to it directly.
		return new HashSet<>(1);
	}

    // 记录分录转移过已加载过的维度ID，后续不必重复加载
    private void signLoadedDimId(List<String> dimIds) {
			if (CollectionUtils.isEmpty(dimIds)) {
				return;
			}

			Set<String> collect = new HashSet<>(dimIds);
			Set<String> loadedDimId = this.getLoadedDimId();
			collect.addAll(loadedDimId);
			DynamicObject role = (DynamicObject) getModel().getValue("role_number");
			String roleId = (String) role.getPkValue();
			// The key combines role, layout direction, dimension entity number and page ID, so
			// each such combination keeps its own set of loaded dimension IDs. signLoadedDimId,
			// getLoadedDimId and clearLoadedDimIdPageCache must build this key the same way, or a
			// saved set is never found again. A role must already be set in role_number, and its
			// primary key must be a String.
			String key = String.format("%s_%s_%s_%s_%s", "loadedDimid", roleId, dimObjInLeft, curCtrlTypeEntNum,
					getPageCache().getPageId());
			getPageCache().put(key, SerializationUtils.toJsonString(collect));
    }

    // 返回已加载的维度ID
    @SuppressWarnings("unchecked")
    private Set<String> getLoadedDimId() {
			DynamicObject role = (DynamicObject) getModel().getValue("role_number");
			String roleId = (String) role.getPkValue();
			String key = String.format("%s_%s_%s_%s_%s", "loadedDimid", roleId, dimObjInLeft, curCtrlTypeEntNum,
					getPageCache().getPageId());
			String loadedStr = getPageCache().get(key);
			if (StringUtils.isNotEmpty(loadedStr)) {
				return (Set<String>) SerializationUtils.fromJsonString(loadedStr, Set.class);

			}
			return new HashSet<>(1);
    }

    private void clearLoadedDimIdPageCache() {
			String type = CacheMrg.getType4UserRoleDim();
			DynamicObject role = (DynamicObject) getModel().getValue("role_number");
			String roleId = (String) role.getPkValue();
			String key = String.format("%s_%s_%s_%s_%s", "loadedDimid", roleId, dimObjInLeft, curCtrlTypeEntNum,
					getPageCache().getPageId());
			// Builds the same key as signLoadedDimId and getLoadedDimId, but clears it through
			// CacheMrg under the user-role-dimension cache type.
			CacheMrg.clearCache(type, key);
     }

    /**
     * Rebuilds the visible grid from dimObjInfos. Each row's values must follow the addField order
     * exactly. With dimObjInLeft, every key of dimObjInfos must also be a key of userDynMap.
     */
    @SuppressWarnings("unchecked")
    private void showNewData(Map<Object, String> dimObjInfos, String curFormName,
                             Map<Object, DynamicObject> userDynMap) {
			// 如果没有数据要显示，则不进行操作
			if (CollectionUtils.isEmpty(dimObjInfos)) {
				return;
			}

			IDataModel dataModel = getModel();
			if (dimObjInLeft) {
				// 用户分录!注意此处控件名称！
				dataModel.beginInit();

				dataModel.deleteEntryData("userlist_visiable");
				TableValueSetter vs = new TableValueSetter();
				vs.addField("user_id_temp_visiable");
				vs.addField("user_visiable");
				vs.addField("usertypes");
				vs.addField("number_visible");
				for (Object selUserId : dimObjInfos.keySet()) {
					DynamicObject userObj = userDynMap.get(selUserId);
					vs.addRow(new Object[] { selUserId, selUserId, UserHelper.getUserTypesStr(userObj),
							userObj.getString("number") });
				}
				((AbstractFormDataModel) this.getModel()).batchCreateNewEntryRow("userlist_visiable", vs);

				dataModel.endInit();
				this.getView().updateView("userlist_visiable");
			} else {
				dataModel.beginInit();

				dataModel.deleteEntryData("orglist_visiable");
				TableValueSetter vs = new TableValueSetter();
				vs.addField("org_id_temp_visiable");

				// 如果维度是机构,则直接显示机构和包含下级
				if (isOrgDimType) {
					vs.addField("includesuborg_visiable");
				} else {
					vs.addField("dimentitynum_visible");
					vs.addField("dim_name_visible");
				}
				vs.addField(dimVisibleFieldKey);

				for (Map.Entry<Object, String> entry : dimObjInfos.entrySet()) {
					if (isOrgDimType) {
						// For an organisation the row is {id, includesuborg=false, id}, so
						// "include sub-orgs" always starts unticked. For another dimension the row
						// is {id, entity number, name, id}.
						vs.addRow(new Object[] { entry.getKey(), false, entry.getKey() });
					} else {
						vs.addRow(new Object[] { entry.getKey(), curCtrlTypeEntNum, entry.getValue(), entry.getKey() });
					}
				}

				((AbstractFormDataModel) this.getModel()).batchCreateNewEntryRow("orglist_visiable", vs);
				dataModel.endInit();
				this.getView().updateView("orglist_visiable");
			}
    }

    /**
     * 删除多选的用户或者机构
     */
    public void deleteSubEntry(String subEntryName, int[] forDelArray) {
			EntryGrid eg = this.getControl(this.mainListName);
			int[] selectRows = eg.getSelectRows();
			List<Long> forDelId = new ArrayList<Long>();
			if (subEntryName.equals("userlist")) {
				for (int index = 0; index < forDelArray.length; index++) {
					// The cast requires the temp ID field to hold a Long.
					Long userId = (Long) this.getModel().getValue("user_id_temp_visiable", forDelArray[index]);
					forDelId.add(userId);
				}
				for (int curIndex = 0; curIndex < selectRows.length; curIndex++) {

					this.getModel().setEntryCurrentRowIndex(this.mainListName, selectRows[curIndex]);
					DynamicObjectCollection userCol = this.getModel().getEntryEntity("userlist");

					List<Integer> delIndexList = new ArrayList<Integer>();
					if (!CollectionUtils.isEmpty(userCol)) {
                        for (DynamicObject row : userCol) {
	    						Long curUserId = row.getLong("user_id_temp");
	    						if (forDelId.contains(curUserId)) {
	    							// Indexes are collected during the loop and deleted
	    							// afterwards, so the collection is not changed while it is
	    							// being iterated.
	    							delIndexList.add(userCol.indexOf(row));
	    						}
	    					}
					}

					int[] delIndexArr = null;
					if (delIndexList != null && delIndexList.size() > 0) {
						delIndexArr = new int[delIndexList.size()];
						for (int i = 0; i < delIndexList.size(); i++) {
							delIndexArr[i] = delIndexList.get(i).intValue();
						}
						this.getModel().deleteEntryRows("userlist", delIndexArr);
					}
				}
			} else if (subEntryName.equals("orglist")) {
				for (int index = 0; index < forDelArray.length; index++) {
					Long dimObjId = (Long) this.getModel().getValue("org_id_temp_visiable", forDelArray[index]);
					forDelId.add(dimObjId);
				}

				for (int curIndex = 0; curIndex < selectRows.length; curIndex++) {
					this.getModel().setEntryCurrentRowIndex(this.mainListName, selectRows[curIndex]);
					DynamicObjectCollection orgCol = this.getModel().getEntryEntity("orglist");

					List<Integer> delIndexList = new ArrayList<Integer>();
					if (!CollectionUtils.isEmpty(orgCol)) {
                        for (DynamicObject row : orgCol) {
	    						Long curOrgId = row.getLong("org_id_temp");
	    						if (forDelId.contains(curOrgId)) {
	    							delIndexList.add(orgCol.indexOf(row));
	    						}
	    					}
					}

					int[] delIndexArr = null;
					if (delIndexList != null && delIndexList.size() > 0) {
						delIndexArr = new int[delIndexList.size()];
						for (int i = 0; i < delIndexList.size(); i++) {
							delIndexArr[i] = delIndexList.get(i).intValue();
						}
						this.getModel().deleteEntryRows("orglist", delIndexArr);
					}
				}
			}
    }

    /**
     * 获取维度类型如：ORG;
     */
    private String getCtrlType() {
			// Resolution order is: page cache, then the edit parameter, then the normal parameter,
			// then "DIM_ORG". Of a comma list, only the first entry is used. For example, "A,B"
			// logs an error and then maps "A" through getSuitableDimType. The result is cached, so
			// later calls skip the lookup.
			String ctrlType = ((String) this.getPageCache().get("FormShowParam_dimension"));
			if (StringUtils.isNotEmpty(ctrlType)) {
				return ctrlType;
			}

			// 优先取编辑状态参数
			ctrlType = ((String) this.getView().getFormShowParameter().getCustomParam("FormShowParam_dimension_edit"));
			if (StringUtils.isEmpty(ctrlType)) {
				ctrlType = ((String) this.getView().getFormShowParameter().getCustomParam("FormShowParam_dimension"));
			}
			if (StringUtils.isEmpty(ctrlType)) {
				// 如果仍然为空，默认设置为机构信息
				ctrlType = "DIM_ORG";
			} else {
				String[] ctrlTyps = ctrlType.split(",");
				if (ctrlTyps != null && ctrlTyps.length > 1) {
					logger.error("其他体系传参不合约定，没有编辑状态，且隔离维度为多个");
				}
				ctrlType = ctrlTyps[0];

				String[] suitableDimType = PermCommonUtil.getSuitableDimType(ctrlType);
				ctrlType = suitableDimType[0];
			}
			this.getPageCache().put("FormShowParam_dimension", ctrlType);
			return ctrlType;
    }

    /**
     * 获取维度类型的实体编号，如：bos_org;
     */
    private String getCtrlTypeEntityNum() {
			String ctrlTypeEntNum = ((String) this.getPageCache().get("FormShowParam_CtrlType_EntityNum"));
			if (StringUtils.isNotEmpty(ctrlTypeEntNum)) {
				return ctrlTypeEntNum;
			}

			ctrlTypeEntNum = ((String) this.getView().getFormShowParameter()
					.getCustomParam("FormShowParam_CtrlType_EntityNum"));
			if (StringUtils.isNotEmpty(ctrlTypeEntNum)) {
				this.getPageCache().put("FormShowParam_CtrlType_EntityNum", ctrlTypeEntNum);
				return ctrlTypeEntNum;
			}

			// This needs curCtrlType to be set first, and a perm_ctrltype row with that number
			// must exist.
			DynamicObject curCtrlTypeObj = BusinessDataServiceHelper.loadSingleFromCache(
							"perm_ctrltype", "bizobjectid.id",
							new QFilter[] { new QFilter("number", "=", curCtrlType) });
			ctrlTypeEntNum = curCtrlTypeObj.getString("bizobjectid.id");
			this.getPageCache().put("FormShowParam_CtrlType_EntityNum", ctrlTypeEntNum);
			return ctrlTypeEntNum;
    }

    /**
     * 获取维度类型名称，如：组织维度;
     */
    private String getCtrlTypeName() {
			String ctrlTypeName = ((String) this.getPageCache().get("FormShowParam_CtrlType_Name"));
			if (StringUtils.isNotEmpty(ctrlTypeName)) {
				return ctrlTypeName;
			}

			ctrlTypeName = ((String) this.getView().getFormShowParameter().getCustomParam("FormShowParam_CtrlType_Name"));
			if (StringUtils.isNotEmpty(ctrlTypeName)) {
				this.getPageCache().put("FormShowParam_CtrlType_Name", ctrlTypeName);
				return ctrlTypeName;
			}

			// This looks up by bizobjectid, so curCtrlTypeEntNum must be resolved before this
			// method is called.
			DynamicObject curCtryTypeObj = BusinessDataServiceHelper.loadSingleFromCache(
							"perm_ctrltype", "name", new QFilter[] { new QFilter("bizobjectid", "=", curCtrlTypeEntNum) });
			ctrlTypeName = curCtryTypeObj.getLocaleString("name").getLocaleValue();
			this.getPageCache().put("FormShowParam_CtrlType_Name", ctrlTypeName);
			return ctrlTypeName;
    }

    /**
     * 获取机构或者维度实体的字段key
     */
    private String getDimFieldKey() {
			String dimObjFieldKey = null;
			if ("DIM_ORG".equals(curCtrlType)) {
				dimObjFieldKey = "org_number";
			} else {
				dimObjFieldKey = "dim_num";
			}
			return dimObjFieldKey;
    }

    /**
     * 获取机构或维度实体的visible字段key
     */
    private String getDimVisibleFieldKey() {
			String dimObjFieldKey = null;
			if ("DIM_ORG".equals(curCtrlType)) {
				dimObjFieldKey = "org_number_visiable";
			} else {
				dimObjFieldKey = "dim_num_visible";
			}
			return dimObjFieldKey;
    }

    /**
     * The display name comes from the metadata of curCtrlTypeEntNum.
     */
    private String getDimEntityName(String dimFieldKey) {
			MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(this.curCtrlTypeEntNum);
			String entityName = dataEntityType.getDisplayName().getLocaleValue();
			return entityName;
    }

    private void setDimFieldVisible() {
			// 设置机构或者维度字段的显隐藏
			boolean showOrg = "DIM_ORG".equals(this.curCtrlType);
			if (dimObjInLeft) {
				this.getView().setVisible(showOrg, new String[] { "org_number" });
				this.getView().setVisible(showOrg, new String[] { "org_name" });
				this.getView().setVisible(showOrg, new String[] { "org_includesuborg" });
				this.getView().setVisible(showOrg, new String[] { "includesub_visible" });

				// 如果机构列表清单为空，不展示分配列
				DynamicObjectCollection orgList = getModel().getEntryEntity("orglist");
				boolean orgListEmpty = CollectionUtils.isEmpty(orgList);
				// The bulk include/exclude columns only make sense for organisations, and only
				// when the assigning list has rows.
				this.getView().setVisible(showOrg && !orgListEmpty, new String[] { "all_include" });
				this.getView().setVisible(showOrg && !orgListEmpty, new String[] { "all_notinclude" });

				this.getView().setVisible(!showOrg, new String[] { "dim_name" });
				this.getView().setVisible(!showOrg, new String[] { "dim_num" });
			} else {
				this.getView().setVisible(showOrg, new String[] { "org_number_visiable" });
				this.getView().setVisible(showOrg, new String[] { "org_name_visiable" });
				this.getView().setVisible(showOrg, new String[] { "includesuborg_visiable" });

				// 如果用户列表清单为空，不展示分配列
				DynamicObjectCollection userList = getModel().getEntryEntity("userlist");
				boolean userListEmpty = CollectionUtils.isEmpty(userList);
				this.getView().setVisible(showOrg && !userListEmpty, new String[] { "all_include" });
				this.getView().setVisible(showOrg && !userListEmpty, new String[] { "all_notinclude" });

				this.getView().setVisible(!showOrg, new String[] { "dim_num_visible" });
				this.getView().setVisible(!showOrg, new String[] { "dim_name_visible" });
			}
    }

    private void showDimObjList(Map<Object, String> dimObjInfos) {
			// 填充机构或者维度
			fillDimObjList(dimObjInfos);
			// With several users selected, the merged data is shown directly. With one, the focus
			// row is reselected and clicked again so its own data loads behind a loading
			// indicator.
			if (!dimObjInLeft) {
				// 选中用户集合焦点行，设置机构值:为了显示与所选权限关联的机构
				EntryGrid userList = this.getControl("userlist");
				int focusRow = userList.getEntryState().getFocusRow();
				int[] selectedRows = userList.getEntryState().getSelectedRows();
				if (selectedRows.length > 1) {
					// Passing null for userDynMap is safe here because showNewData reads it only
					// when dimObjInLeft is true, and this branch runs only when it is false.
					showNewData(dimObjInfos, this.curFormName, null);
				} else {
					userList.selectRows(focusRow);
					userList.entryRowClick(focusRow);
					// 页面展示loading
					this.getView().showLoading(new LocaleString(
							ResManager.loadKDString("正在加载...", "RoleAssignUserPlugin_12", "bos-permission-formplugin", new Object[0])));
					showDataFromSubEntry(focusRow);
					this.getView().hideLoading();
				}
			}
    }

    /**
     * In single-org mode, the role-org-user form gets the root org as its default row when the org
     * list is empty.
     */
    private void setDefualtOrgByGalaxyMode() {
			@SuppressWarnings("deprecation")
			boolean singleOrg = PermCommonUtil.isSingleOrg();
			if (singleOrg) {
				if (!"perm_roleorguser".equals(this.curFormName)) {
					return;
				}
				int orgs = this.getModel().getEntryRowCount("orglist");
				if (orgs < 1) {
					int newIndex = this.getModel().createNewEntryRow("orglist");
					this.getModel().setValue("org_number", Long.valueOf(OrgUnitServiceHelper.getRootOrgId()), newIndex);
					selectSubList("orglist", newIndex);
				}
			}
    }

    /**
     * Returns "" for null. Users are listed by name, other objects by number, joined by commas
     * with no trailing comma, for example "Alice,Bob".
     */
    private String getChangeInfo(Map<Object, DynamicObject> map) {
			if (map == null) {
				return "";
			}
			StringBuilder sb = new StringBuilder();
			int i = 0;
			for (DynamicObject obj : map.values()) {
				if (obj.getDataEntityType().getName().equals("bos_user")) {
                    sb.append(obj.getString("name"));
				} else {
					sb.append(obj.getString("number"));
				}
				// The counter keeps the last item from getting a comma.
				if (i < map.size() - 1) {
                    sb.append(',');
				}
                i++;
			}
			return sb.toString();
    }

    /**
     * 加载用户角色信息
     */
    private List<Map<String, Object>> loadUserRoleInfo(String roleId) {
			// Each map holds fuserid and forgid as long values, for the given role and the current
			// dimension entity only. The list is empty when no rows match.
			List<Map<String, Object>> list = new ArrayList<>(8);
			String sql = "select fuserid, forgid from t_perm_userrole where froleid = ? and fdimtype = ? ";
			Object[] params = { roleId, this.curCtrlTypeEntNum };
			DB.query(DBRoute.base,sql,params, new ResultSetHandler<Void>() {
			 @Override
			 public Void handle(ResultSet rs ) throws Exception {
				Map<String, Object> map = null;
				while (rs.next()) {
					map = new HashMap<>();
					map.put("fuserid", rs.getLong("fuserid"));
					map.put("forgid", rs.getLong("forgid"));
					list.add(map);
				}
                return null;
			 }});
                return list;
    }

    /**
     * 过滤不存在的机构
     */
    private DynamicObject[] filterOrgId(DynamicObject[] arrUserRole) {
			if (arrUserRole == null || arrUserRole.length == 0) {
				return new DynamicObject[0];
			} else {
				int arrUserRoleLength = arrUserRole.length;
				List<DynamicObject> newList = new ArrayList<>(arrUserRoleLength);
				Set<Long> tempIdList = new HashSet<>(arrUserRoleLength);

				for (int i = 0; i < arrUserRoleLength; i++) {
					DynamicObject tempDObj = arrUserRole[i];
					newList.add(tempDObj);
					String orgId = (String) tempDObj.getString("org_id");
					tempIdList.add(Long.parseLong(orgId));
				}

				List<QFilter> filterList = new ArrayList<>();
				filterList.add(new QFilter("id", "in", tempIdList));

				String dimObjQFilterCache = getPageCache().get("CustomQFilter_DimObjIds");
				if (StringUtils.isNotEmpty(dimObjQFilterCache)) {
					QFilter dimObjQFilter = QFilter.fromSerializedString(dimObjQFilterCache);
					filterList.add(dimObjQFilter);
				}

				DynamicObject[] existArray = BusinessDataServiceHelper.load(this.curCtrlTypeEntNum, "id",
						(QFilter[]) filterList.toArray(new QFilter[filterList.size()]));

				List<DynamicObject> existIds = new ArrayList<>(existArray.length);
                for (DynamicObject existObj : existArray) {
					existIds.add(existObj);
				}

				// 循环当前遍历项目，去比较是否存在
				for (Iterator<DynamicObject> iterator = newList.iterator(); iterator.hasNext();) {
					DynamicObject curObj = iterator.next();
					String curId = ((String) curObj.getString("org_id"));
					boolean ifFound = false;
					for (Iterator<DynamicObject> iterator2 = existIds.iterator(); iterator2.hasNext();) {
						DynamicObject existObj = iterator2.next();
						String existId = existObj.getString("id");
						// Both IDs are compared as strings.
						if (curId.equals(existId)) {
							ifFound = true;
							break;
						}
					}

					if (!ifFound) {
						iterator.remove();
					}
				}

				DynamicObject[] result = newList.toArray(new DynamicObject[0]);
				return result;
			}
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
			// 如果不是机构，不进行以下判断
			String itemKey = evt.getItemKey();
			// Only an administrator working on the organisation dimension is checked. Other users
			// and dimensions pass through unchecked.
			long currUserId = RequestContext.get().getCurrUserId();
			boolean adminUser = PermissionServiceHelper.isAdminUser(currUserId);
			if (!this.isOrgDimType || !adminUser) {
				return;
			}
			EntryGrid eg;
			if (dimObjInLeft) {
				// 如果机构分录!注意此处控件名称！
				eg = this.getControl("orglist");
			} else {
				eg = this.getControl("orglist_visiable");
			}
			int[] selectRows = eg.getSelectRows();
			String opName = null;
			if ("org_del".equals(itemKey)) {
				opName = ResManager.loadKDString("删除", "RoleAssignUserPlugin_23", "bos-permission-formplugin", new Object[0]);
			}
			// User add and delete are checked only when organisations are in the left list.
			// org_del is checked in both layouts.
			if (dimObjInLeft) {
				// 如果用户选择的是新增按钮
				if ("user_new".equals(itemKey)) {
					opName = ResManager.loadKDString("添加用户", "RoleAssignUserPlugin_24", "bos-permission-formplugin", new Object[0]);
				} else if ("user_del".equals(itemKey)) {
					opName = ResManager.loadKDString("删除用户", "RoleAssignUserPlugin_25", "bos-permission-formplugin", new Object[0]);
				}
			}
			if (opName == null) {
				// 如果不是关注的操作，直接返回
				return;
			}
			PermissionServiceImpl permissionServiceImpl = new PermissionServiceImpl();
			// The returned rows[0] is used as the rows to keep selected, with its first entry as
			// the focus row. A non-null rows[1] leads to a narrowed selection or a cancelled
			// click.
			int[][] rows = permissionServiceImpl.checkAdminChargeOrgsAndHint(getModel(), getView(), null,
					"org_number", selectRows, currUserId, opName);

			if (rows[1] != null) {
				// With several rows selected, the selection is narrowed to rows[0] when it is
				// present, otherwise the click is cancelled. A single selected row always cancels.
				if (selectRows.length != 1) {
					eg.clearEntryState();
					if (rows[0] != null) {
						eg.selectRows(rows[0], rows[0][0]);
					} else {
						evt.setCancel(true);
					}
				} else {
					evt.setCancel(true);
				}
			}
    }

}
