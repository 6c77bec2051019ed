/*
 * Drives a permission-assignment form that pairs authorization dimensions with users, common roles
 * or user groups, in two switchable layouts: dimensions on the left and the prop on the right, or
 * the reverse. A subclass calls initVariable with "user", "role" or "usrgrp" to build the
 * prop-specific control, operation and cache keys. getCurControl then maps logical keys to the
 * concrete controls of the active layout, which it reads from the pgcache_isleftdim page-cache
 * flag. Unsaved edits are tracked as JSON in the page cache: per-left-row DimUserEdit lists,
 * batch-add maps for multi-row selections, never-loaded left ids marked for deletion, and a
 * data-changed flag. Delete operations, property changes, item clicks and dialog callbacks all
 * feed these caches, and validateBeforeSave checks them before a save.
 */
package kd.bos.permission.formplugin.plugin;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.EntryData;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Image;
import kd.bos.form.control.Vector;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ItemClassTypeEdit;
import kd.bos.form.operate.MutexHelper;
import kd.bos.form.operate.formop.DeleteEntry;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.container.TabPageAp;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.permission.api.UserScopeResult;
import kd.bos.permission.cache.AdminUserCache;
import kd.bos.permission.cache.helper.IsoDimHelper;
import kd.bos.permission.cache.helper.OrgUserHelper;
import kd.bos.permission.cache.helper.PermRoleHelper;
import kd.bos.permission.cache.helper.UserHelper;
import kd.bos.permission.cache.model.Dim;
import kd.bos.permission.cache.util.DateUtil;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.formplugin.util.PermFormCommonUtil;
import kd.bos.permission.model.perm.DimUserEdit;
import kd.bos.permission.service.PermissionServiceImpl;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 多维度分配权限表单插件基类：一侧为维度，一侧为用户/通用角色/用户组，可切换视图；
 * 未保存的修改暂存于页面缓存中。
 */
public class MultiDimAssignPermPlugin extends AbstractFormPlugin implements TabSelectListener, RowClickEventListener {

    private static final Log logger = LogFactory.getLog(MultiDimAssignPermPlugin.class);

    /**
     * Prop type passed to initVariable; it prefixes right-dimension-view cache keys such as
     * "user$7" and selects which DimUserEdit id getter is compared against right rows.
     */
    protected String propKey = "";
    /**
     * Localized label of the prop type, inserted into tips such as the "not selected" and "empty
     * authorization scope" messages.
     */
    protected String propName = "";

    /**
     * Resource project passed to every ResManager.loadKDString call in this class.
     */
    protected static final String SYSTEM_TYPE = "bos-permission-formplugin";
    protected static final String TOOLBARAP = "toolbarap";
    protected static final String BARITEM_SAVE = "baritem_save";
    /**
     * Default end time given to newly inserted or re-added DimUserEdit records, parsed with the
     * pattern "yyyy-MM-dd HH:mm:ss" in addDimsToView and addPropsToView.
     */
    protected static final String ENDTIMECONST = "2999-12-31 23:59:59";
    protected static final String DIMTYPE = "dimtype";
    protected static final String SWITCH_IMAGE = "switch";
    private static final String BARITEM_QUERYPERM = "baritem_queryperm";
    /**
     * Confirm callback id for the role F7 guard; on Yes, confirmCallBack clears the changed flag
     * and clicks the role field again.
     */
    private static final String CALLBCKID_ROLENUM = "callbckid_rolenum";
    protected static final String CALLBCKID_USER = "callbckid_user";
    protected static final String CALLBCKID_USRGRP = "callbckid_usrgrp";
    protected static final String ROLE = "role";
    protected static final String USER = "user";
    protected static final String USRGRP = "usrgrp";
    /**
     * Operation keys used only in release() to free MutexHelper locks taken for the edited role,
     * user or user group.
     */
    private static final String OPER_KEY_ASSIGNROLE = "assignrole";
    private static final String OPER_KEY_DONOTHING_ROLEASSIGNORGUSER = "donothing_roleassignorguser";
    private static final String OPER_KEY_DONOTHING_ROLEASSIGNORGUSRGRP = "donothing_roleassignorgusrgrp";

    /**
     * Logical key that getCurControl resolves to the left or right dimension Tab control,
     * depending on the active layout.
     */
    protected static final String DIMTAB = "dimtab";
    // getCurControl 按当前视图解析的左右分录控件key
    protected static final String LEFT_ENTRYGRID = "left_entrygrid";
    protected static final String RIGHT_ENTRYGRID = "right_entrygrid";
    // 按当前视图解析的左右分录标识key
    protected static final String RIGHT_ENTRYGRIDKEY = "right_entrygridkey";
    /**
     * Unlike the *_ENTRYGRID keys, which resolve to EntryGrid controls, the *KEY constants resolve
     * to plain entry or field key strings that callers pass to the data model.
     */
    protected static final String LEFT_ENTRYGRIDKEY = "left_entrygridkey";
    protected static final String DIM_ENTRYGRID = "dim_entrygrid";
    protected static final String ADVCONTAINER = "advcontainer";

    // 按当前视图解析的分录字段key
    protected static final String LEFT_ENTRYDATAKEY = "left_entrydatakey";
    protected static final String RIGHT_ENTRYDATAKEY = "right_entrydatakey";
    protected static final String PROP_ENTRYGRIDKEY = "prop_entrygridkey";
    protected static final String PROP_ENTRYDATAKEY = "prop_entrydatakey";
    protected static final String DIM_ENTRYGRIDKEY = "dim_entrygridkey";
    protected static final String DIM_ENTRYDATAKEY = "dim_entrydatakey";
    protected static final String INCLUDESUBORGKEY = "includesuborgkey";
    //左侧布局
    protected static final String LEFT_SUBFLEXCONTAINER = "left_subflexcontainer";
    protected static final String LEFT_DIM_TAB = "left_dim_tab";
    protected static final String LEFT_DIMINFO = "left_diminfo";
    protected static final String LEFT_DELDIMTAB = "left_deldimtab";
    protected static final String LEFT_ADDDIMTAB = "left_adddimtab";
    protected static final String LEFT_DIMNAME = "left_dimname";
    protected static final String LEFT_DIMTYPE = "left_dimtype";
    protected static final String LEFT_DIMNUM = "left_dimnum";
    /**
     * The non-final String fields below stay null until initVariable fills them from the prop
     * type, so any code that reads them must run after that call.
     */
    protected String RIGHT_PROPINFO;
    protected String RIGHT_PROP;
    protected static final String LEFT_DIM_ENTRY = "left_dim_entry";
    protected String RIGHT_PROP_ENTRY;
    //属性分录的全部包含、全部不包含按钮key
    protected String PROP_ALL_INCLUDE;
    protected String PROP_ALL_NOTINCLUDE;
    //属性分录的包含下级字段key
    protected String PROP_INCLUDESUBORG;
    //属性分录的开始时间字段key
    protected String PROP_STARTTIME;
    //属性分录的结束时间字段key
    protected String PROP_ENDTIME;
    //右侧属性分录工具栏
    protected String RIGHT_TOOLBAR_PROP;
    //左侧维度分录工具栏
    protected static final String LEFT_TOOLBAR_DIM = "left_toolbar_dim";
    //左侧添加维度按钮
    protected static final String BARITEM_LEFT_DIM_ADD = "baritem_left_dim_add";
    //左侧删除维度操作
    protected static final String DELETEENTRY_LEFTDIM = "deleteentry_leftdim";
    //右侧添加属性按钮
    protected String BARITEM_RIGHT_PROP_ADD;
    //右侧删除属性操作
    protected String DELETEENTRY_RIGHTPROP;
    //右侧删除属性按钮
    protected String BARITEM_RIGHT_PROP_DELETE;
    //左侧删除维度按钮
    protected static final String BARITEM_LEFT_DIM_DELETE = "baritem_left_dim_delete";
    //右侧布局
    protected static final String RIGHT_SUBFLEXCONTAINER = "right_subflexcontainer";
    protected static final String RIGHT_DIM_TAB = "right_dim_tab";
    protected static final String RIGHT_DIMINFO = "right_diminfo";
    protected static final String RIGHT_DIMNAME = "right_dimname";
    protected static final String RIGHT_DIMTYPE = "right_dimtype";
    protected static final String RIGHT_DIMNUM = "right_dimnum";
    protected static final String RIGHT_ADDDIMTAB = "right_adddimtab";
    protected static final String RIGHT_DELDIMTAB = "right_deldimtab";
    protected String LEFT_PROPINFO;
    protected String LEFT_PROP;
    protected static final String RIGHT_DIM_ENTRY = "right_dim_entry";
    protected String LEFT_PROP_ENTRY;
    //维度分录的全部包含、全部不包含按钮key
    protected static final String DIM_ALL_INCLUDE = "dim_all_include";
    protected static final String DIM_ALL_NOTINCLUDE = "dim_all_notinclude";
    //维度分录的包含下级字段key
    protected static final String DIM_INCLUDESUBORG = "dim_includesuborg";
    //维度分录的开始时间字段key
    protected static final String DIM_STARTTIME = "dim_starttime";
    //维度分录的结束时间字段key
    protected static final String DIM_ENDTIME = "dim_endtime";
    //右侧维度分录工具栏
    protected static final String RIGHT_TOOLBAR_DIM = "right_toolbar_dim";
    //左侧属性分录工具栏
    protected String LEFT_TOOLBAR_PROP;
    //左侧添加属性按钮
    protected String BARITEM_LEFT_PROP_ADD;
    //左侧删除属性操作
    protected String DELETEENTRY_LEFTPROP;
    //右侧添加维度按钮
    protected static final String BARITEM_RIGHT_DIM_ADD = "baritem_right_dim_add";
    //右侧删除维度操作
    protected static final String DELETEENTRY_RIGHTDIM = "deleteentry_rightdim";
    //右侧删除维度按钮
    protected static final String BARITEM_RIGHT_DIM_DELETE = "baritem_right_dim_delete";
    //PageCache 操作数据时的key
    //数据是否发生了改变
    protected static final String PGCACHE_DATACHANGED = "pgcache_dataChanged";
    //当前是否为左侧维度视图
    protected static final String PGCACHE_ISLEFTDIM = "pgcache_isleftdim";
    //pgcache存所有标签页code
    protected static final String PGCACHE_DIMTABKEYS = "pgcache_dimtabkeys";
    //pgcache存已加载及修改过的数据 Map  key-> 维度类型或属性$id  value->Json(List<DimUserEdit>)
    protected static final String PGCACHE_LOADEDANDMODIFIEDDATAMAP = "pgcache_loadedAndModifiedDataMap";
    //pgcache存从未加载过但需要左侧删除的id集合
    protected static final String PGCACHE_NOTLOADEDBUTDEL_LEFTIDS = "pgcache_notLoadedButDel_LeftIds";
    // pagecache存从未加载过的,批量添加的数据
    // pageCache将从未加载过的，待删除数据，已修改过的数据 进行了分开存储
    protected static final String PGCACHE_BATCHADDDATAMAP = "pgcache_batchAddDataMap";
    /**
     * Per-prop cache key prefix; the actual keys append "_" and a left prop id and hold that
     * prop's JSON list of dimension tab keys.
     */
    protected String PGCACHE_PROPHASDIMTABKEYS;
    /**
     * Prefix for cached left-entry id lists; the real key appends "_" and either the current dim
     * type (left-dimension view) or propKey (right-dimension view), e.g.
     * "pgcache_leftentrydataids_user".
     */
    protected static final String PGCACHE_LEFTENTRYDATAIDS = "pgcache_leftentrydataids";
    // 待删除页面缓存数据key集合
    protected static final String PGCACHE_KEYSWILLBEDELETED = "pgcache_keyswillbedeleted";
    /**
     * Callback ids, the auth-scope dialog form id and its custom-parameter key; closedCallBack and
     * confirmCallBack route their work by these values.
     */
    protected static final String CALLBCKID_CLOSE = "callBackId_close";
    protected static final String CLOSECALLBACK_ADDDIM = "closeCallBack_addDim";
    protected static final String PERM_ADD_AUTH_SCOPE = "perm_add_auth_scope";
    protected static final String SHOWFORMCUSTOMPARAM_EXISTCTRLTYPES = "showFormCustomParam_existCtrlTypes";
    protected static final String CLOSECALLBACK_ADDAUTHSCOPE = "closeCallBack_addAuthScope";

    /**
     * Derives every prop-specific key from prop by string templates; for example, prop "role"
     * gives RIGHT_PROP_ENTRY "right_role_entry", DELETEENTRY_LEFTPROP "deleteentry_leftrole" and
     * PGCACHE_PROPHASDIMTABKEYS "pgcache_rolehasdimtabkeys". An unrecognized prop leaves propName
     * as "" but still builds all the keys.
     */
    protected void initVariable(String prop){
        this.propKey = prop;
        if(USER.equals(prop))
            this.propName = ResManager.loadKDString("用户","MultiDimAssignPermPlugin_0",SYSTEM_TYPE,new Object[0]);
        else if(ROLE.equals(prop))
            this.propName = ResManager.loadKDString("通用角色","MultiDimAssignPermPlugin_1",SYSTEM_TYPE,new Object[0]);
        else if(USRGRP.equals(prop))
            this.propName = ResManager.loadKDString("用户组","MultiDimAssignPermPlugin_2",SYSTEM_TYPE,new Object[0]);
        this.RIGHT_PROPINFO = "right_" + prop +"info";
        this.RIGHT_PROP = "right_" + prop;
        this.RIGHT_PROP_ENTRY = "right_" + prop + "_entry";
        this.PROP_ALL_INCLUDE = prop + "_all_include";
        this.PROP_ALL_NOTINCLUDE = prop + "_all_notinclude";
        this.PROP_INCLUDESUBORG = prop + "_includesuborg";
        this.PROP_STARTTIME = prop + "_starttime";
        this.PROP_ENDTIME = prop + "_endtime";
        this.RIGHT_TOOLBAR_PROP = "right_toolbar_" + prop;
        this.BARITEM_RIGHT_PROP_ADD = "baritem_right_" + prop + "_add";
        this.DELETEENTRY_RIGHTPROP = "deleteentry_right" + prop;
        // The user-group delete button has its own key pattern: "usrgrp" yields
        // "baritem_right_usrgrp_del" instead of "baritem_right_usrgrp_delete".
        this.BARITEM_RIGHT_PROP_DELETE = "usrgrp".equals(prop) ? "baritem_right_usrgrp_del" : "baritem_right_" + prop + "_delete";
        this.LEFT_PROPINFO = "left_" + prop + "info";
        this.LEFT_PROP = "left_" + prop;
        this.LEFT_PROP_ENTRY = "left_" + prop + "_entry";
        this.LEFT_TOOLBAR_PROP = "left_toolbar_" + prop;
        this.BARITEM_LEFT_PROP_ADD = "baritem_left_" + prop + "_add";
        this.DELETEENTRY_LEFTPROP = "deleteentry_left" + prop;
        this.PGCACHE_PROPHASDIMTABKEYS = "pgcache_" + prop + "hasdimtabkeys";
    }

    /**
     * Gates opening the form. The special-user custom parameter skips every check. Otherwise an
     * unable-info message cancels the open, and a separate check cancels it again when the current
     * user is neither an admin nor an admin partner. When both apply, the later message replaces
     * the first.
     */
    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        String showFormSpecial = (String) e.getFormShowParameter().getCustomParam("FormShowParam_ShowForSpecialUser");
        if ("true".equals(showFormSpecial)) {
            return;
        }
        String unableShowInfo = (String) e.getFormShowParameter().getCustomParam("formShowParm_show_unableInfo");
        if (StringUtils.isNotEmpty(unableShowInfo)) {
            e.setCancel(true);
            e.setCancelMessage(unableShowInfo);
        }

        // The admin check runs even when the unable-info branch has already cancelled the open.
        long userId = RequestContext.get().getCurrUserId();
        if (!PermissionServiceHelper.isAdminUser(userId) && !PermFormCommonUtil.isAdminPartnerUser(userId)) {
            e.setCancel(true);
            e.setCancelMessage(ResManager.loadKDString("你不是管理员,无权限进行此操作","MultiDimAssignPermPlugin_3",SYSTEM_TYPE,new Object[0]));
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        // Sets up the initial left-dimension layout: it hides the right-dimension containers and
        // the left prop panel, and stores "true" in pgcache_isleftdim.
        super.afterBindData(e);
        getView().setVisible(false, new String[]{RIGHT_SUBFLEXCONTAINER, RIGHT_DIMINFO, this.LEFT_PROPINFO});
        // The flag must be stored before getCurControl(ADVCONTAINER) below, because that call
        // reads it to choose LEFT_DIMINFO rather than RIGHT_DIMINFO.
        this.getView().getPageCache().put(PGCACHE_ISLEFTDIM, "true");
        // With a single org, the left dimension container and the flex panel are hidden entirely.
        boolean isSingleOrg = PermFormCommonUtil.isSingleOrg("bos_org");
        if (isSingleOrg) {
            this.getView().setVisible(false, new String[]{"left_flexcontainer", "flexpanelap"});
        }

        // Clears the caption text of the active dimension info container through a metadata
        // update.
        String advContainer = (String) getCurControl(ADVCONTAINER);
        Map<String, Object> captionInfo = new HashMap<>(1);
        captionInfo.put("text", "");
        this.getView().updateControlMetadata(advContainer, captionInfo);

        // Fills the dimtype item-class field with the available dimension types.
        ItemClassTypeEdit selectDimTypeFields = (ItemClassTypeEdit) this.getControl("dimtype");
        PermCommonUtil.buildDimTypeItemClassType(selectDimTypeFields);
    }

    //按维度类型字段重建左右维度分录的实体类型
    @Override
    public void getEntityType(GetEntityTypeEventArgs e) {
        super.getEntityType(e);
        MainEntityType originalEntityType = e.getOriginalEntityType();

        Map<String, String> entryFieldMap = new HashMap<>(8);
        entryFieldMap.put(LEFT_DIM_ENTRY, LEFT_DIMTYPE);
        entryFieldMap.put(RIGHT_DIM_ENTRY, RIGHT_DIMTYPE);
        MainEntityType newEntityType = PermCommonUtil.getNewEntityType(originalEntityType, entryFieldMap);
        e.setNewEntityType(newEntityType);
    }

    /**
     * Registers tab-select listeners on both dimension tabs, row-click listeners on the left
     * dimension and left prop grids, click listeners on the four add/delete tab vectors, and
     * item-click listeners on every toolbar. It reads LEFT_PROP_ENTRY and the toolbar keys, so it
     * must run after initVariable.
     */
    public void addListener() {
        Tab tab = (Tab) this.getControl(RIGHT_DIM_TAB);
        tab.addTabSelectListener(this);
        tab = (Tab) this.getControl(LEFT_DIM_TAB);
        tab.addTabSelectListener(this);
        EntryGrid entryGrid = (EntryGrid) this.getControl(LEFT_DIM_ENTRY);
        entryGrid.addRowClickListener(this);
        entryGrid = (EntryGrid) this.getControl(LEFT_PROP_ENTRY);
        entryGrid.addRowClickListener(this);
        this.addClickListeners(new String[]{LEFT_ADDDIMTAB, LEFT_DELDIMTAB, RIGHT_ADDDIMTAB, RIGHT_DELDIMTAB});
        this.addItemClickListeners(new String[]{this.RIGHT_TOOLBAR_PROP, RIGHT_TOOLBAR_DIM, this.LEFT_TOOLBAR_PROP, LEFT_TOOLBAR_DIM,TOOLBARAP});
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The switch image toggles between the two layouts. A switch is refused while
        // pgcache_dataChanged is "true", so pending edits must be saved first.
        Image switchImage = (Image) this.getControl(SWITCH_IMAGE);
        switchImage.addClickListener(new ClickListener() {
            public void click(EventObject evt) {
                String dataChanged = MultiDimAssignPermPlugin.this.getPageCache().get(PGCACHE_DATACHANGED);
                if("true".equals(dataChanged)){
                    getView().showTipNotification(ResManager.loadKDString("存在数据变更，切换视图前请先进行“保存”操作。","MultiDimAssignPermPlugin_4",SYSTEM_TYPE,new Object[0]));
                    return;
                }

                // Reads the current layout. The branches hide the current layout, show the other
                // one, flip the flag, and clear the entries of the layout being left.
                boolean isLeftDim = Boolean.parseBoolean(getView().getPageCache().get(PGCACHE_ISLEFTDIM));
                if (isLeftDim) {
                    getView().setVisible(false, new String[]{LEFT_SUBFLEXCONTAINER, LEFT_DIMINFO, RIGHT_PROPINFO});
                    getView().setVisible(true, new String[]{RIGHT_SUBFLEXCONTAINER, RIGHT_DIMINFO, LEFT_PROPINFO});
                    getView().getPageCache().put(PGCACHE_ISLEFTDIM, "false");
                    // Clears the left dimension and right prop entries so that rows from the old
                    // layout do not remain in the hidden grids.
                    getModel().deleteEntryData(LEFT_DIM_ENTRY);
                    getModel().deleteEntryData(RIGHT_PROP_ENTRY);
                } else {
                    getView().setVisible(false, new String[]{RIGHT_SUBFLEXCONTAINER, RIGHT_DIMINFO, LEFT_PROPINFO});
                    getView().setVisible(true, new String[]{LEFT_SUBFLEXCONTAINER, LEFT_DIMINFO, RIGHT_PROPINFO});
                    getView().getPageCache().put(PGCACHE_ISLEFTDIM, "true");
                    getModel().deleteEntryData(LEFT_PROP_ENTRY);
                    getModel().deleteEntryData(RIGHT_DIM_ENTRY);
                }

                // Runs after the flag flips, so the caption is cleared on the new layout's info
                // container.
                String advContainer = (String) getCurControl(ADVCONTAINER);
                Map<String, Object> captionInfo = new HashMap<>(1);
                captionInfo.put("text", "");
                getView().updateControlMetadata(advContainer, captionInfo);

                // init() then discards all cached edits and clears both active entries and
                // dimtype, so the new layout starts empty.
                init();
            }
        });

        // The role F7 guard exists only on user and user-group forms, where a role is chosen in
        // the header.
        if (USER.equals(this.propKey) || USRGRP.equals(this.propKey)) {
            BasedataEdit roleF7 = (BasedataEdit) this.getControl(ROLE);
            roleF7.addBeforeF7SelectListener(evt -> {
                // Copies this form's custom params into the F7, then cancels the F7 when changes
                // are pending; ifDataChanged shows the confirm, and a Yes re-clicks the field.
                evt.getFormShowParameter().setCustomParams(getView().getFormShowParameter().getCustomParams());
                if (ifDataChanged(CALLBCKID_ROLENUM))
                    evt.setCancel(true);

                // Builds the role list filter. A serialized QFilter in the page cache takes
                // precedence; otherwise a JSON list of role ids becomes an "id in" filter. With
                // neither present, no filter is set.
                List<QFilter> filterList = new ArrayList<>();
                String roleQFilterCache = getPageCache().get("CustomQFilter_RoleIds");
                if (StringUtils.isNotEmpty(roleQFilterCache)) {
                    QFilter roleQFilter = QFilter.fromSerializedString(roleQFilterCache);
                    filterList.add(roleQFilter);
                    ((ListShowParameter) evt.getFormShowParameter()).setListFilterParameter(new ListFilterParameter(filterList, null));
                } else {
                    String customRoleIds = getPageCache().get("CustomFilter_RoleIds");
                    if (StringUtils.isNotEmpty(customRoleIds)) {
                        List<String> strRoleIdList = SerializationUtils.fromJsonString(customRoleIds, List.class);
                        if (!CollectionUtils.isEmpty(strRoleIdList)) {
                            filterList.add(new QFilter("id", "in", strRoleIdList));
                            ((ListShowParameter) evt.getFormShowParameter()).setListFilterParameter(new ListFilterParameter(filterList, null));
                        }
                    }
                }
            });
        }
        /*
         * 左侧分录重新绑定数据时清空右侧分录，删除页签时通过 pgcache_skip 跳过一次
         */
        EntryGrid leftEg = (EntryGrid) getCurControl(LEFT_ENTRYGRID);
        // The grid is resolved once, at registration, from the layout flag as it is then;
        // Boolean.parseBoolean treats a missing flag as false.
        leftEg.addDataBindListener(new EntryGridBindDataListener() {
            @Override
            public void entryGridBindData(EntryGridBindDataEvent e) {
                EntryGridBindDataListener.super.entryGridBindData(e);
                // pgcache_skip is a one-shot marker set by the tab-delete click. It is consumed
                // here, so that single rebind keeps the right entry.
                String pgcache_skip = getPageCache().get("pgcache_skip");
                if (pgcache_skip != null) {
                    getPageCache().remove("pgcache_skip");
                    return;
                }

                // Any other rebind of the left grid clears the right entry, so rows of a
                // previously selected left row do not stay visible.
                getModel().deleteEntryData((String) getCurControl(RIGHT_ENTRYGRIDKEY));
            }
        });
    }


    /**
     * The current tab key is the dim type value. The tab key list is filled from the
     * add-auth-scope dialog result, and the key is written into dimtype at the end of this method.
     */
    @Override
    public void tabSelected(TabSelectEvent tabSelectEvent) {
        Tab tab = (Tab) getCurControl(DIMTAB);
        String curCtrlType = tab.getCurrentTab();
        boolean isLeftDim = Boolean.parseBoolean(this.getView().getPageCache().get(PGCACHE_ISLEFTDIM));
        // Include-subordinate columns and the all-include / all-not-include buttons are shown only
        // on the "bos_org" tab, and hidden on every other tab.
        getView().setVisible("bos_org".equals(curCtrlType), new String[]{DIM_INCLUDESUBORG, DIM_ALL_INCLUDE, DIM_ALL_NOTINCLUDE, this.PROP_INCLUDESUBORG, this.PROP_ALL_INCLUDE, this.PROP_ALL_NOTINCLUDE});

        // In a single-org setup the prop-side include controls stay hidden, even on the org tab.
        boolean isSingleOrg = PermFormCommonUtil.isSingleOrg("bos_org");
        if (isSingleOrg) {
            this.getView().setVisible(false, new String[]{this.PROP_INCLUDESUBORG,this.PROP_ALL_INCLUDE,PROP_ALL_NOTINCLUDE});
        }

        // In the right-dimension view with several left prop rows selected, the per-row editing
        // columns and delete buttons are hidden. Their edits can only be recorded against one left
        // row.
        if (!isLeftDim) {
            EntryGrid leftUserEg = (EntryGrid) this.getControl(LEFT_PROP_ENTRY);
            int[] selectRows = leftUserEg.getSelectRows();
            if (selectRows.length > 1) {
                getView().setVisible(false, new String[]{this.PROP_INCLUDESUBORG, DIM_INCLUDESUBORG, this.PROP_ALL_INCLUDE, DIM_ALL_INCLUDE, this.PROP_ALL_NOTINCLUDE, DIM_ALL_NOTINCLUDE, BARITEM_RIGHT_DIM_DELETE, this.BARITEM_RIGHT_PROP_DELETE, this.PROP_STARTTIME, DIM_STARTTIME, this.PROP_ENDTIME, DIM_ENDTIME});
            }
        }
        // Later reads of "dimtype" (cache keys, DimUserEdit dim-type matching, F7 filters) take
        // their value from this setValue.
        this.getModel().setValue("dimtype", curCtrlType);
    }

    /**
     * Resets the working state in this order: cached edit keys first, then both active entries,
     * then dimtype. Validity-time columns are hidden when time validation is disabled.
     */
    protected void init() {
        removeSomePgCacheKeys();
        getModel().deleteEntryData((String) getCurControl(LEFT_ENTRYGRIDKEY));
        getModel().deleteEntryData((String)getCurControl(RIGHT_ENTRYGRIDKEY));
        getModel().setValue(DIMTYPE, null);
        if (!PermCommonUtil.isEnableValidateTime()) {
            getView().setVisible(false, new String[]{DIM_STARTTIME, DIM_ENDTIME, this.PROP_STARTTIME, this.PROP_ENDTIME});
        }
    }

    /**
     * Maps a logical key to a control or a key string, depending on the active layout. Grid and
     * tab keys return controls; the *KEY constants return strings; any unknown key returns "". For
     * example, LEFT_ENTRYDATAKEY gives "left_dimnum" in the left-dimension view and "left_user" in
     * the right-dimension view when the prop is user.
     */
    protected Object getCurControl(String control) {
        boolean isLeftDim = Boolean.parseBoolean(getView().getPageCache().get(PGCACHE_ISLEFTDIM));
        switch (control) {
            case DIMTAB:
                return isLeftDim ? getControl(LEFT_DIM_TAB) : getControl(RIGHT_DIM_TAB);
            case "left_entrygrid":
                return isLeftDim ? getControl(LEFT_DIM_ENTRY) : getControl(LEFT_PROP_ENTRY);
            case RIGHT_ENTRYGRID:
                return isLeftDim ? getControl(RIGHT_PROP_ENTRY) : getControl(RIGHT_DIM_ENTRY);
            case DIM_ENTRYGRID:
                return isLeftDim ? getControl(LEFT_DIM_ENTRY) : getControl(RIGHT_DIM_ENTRY);
            // ADVCONTAINER returns the container key string, not a control, because callers pass
            // it to updateControlMetadata.
            case ADVCONTAINER:
                return isLeftDim ? LEFT_DIMINFO : RIGHT_DIMINFO;
            case RIGHT_ENTRYGRIDKEY:
                return isLeftDim ? RIGHT_PROP_ENTRY : RIGHT_DIM_ENTRY;
            case LEFT_ENTRYGRIDKEY:
                return isLeftDim ? LEFT_DIM_ENTRY : LEFT_PROP_ENTRY;
            case LEFT_ENTRYDATAKEY:
                return isLeftDim ? LEFT_DIMNUM : this.LEFT_PROP;
            case RIGHT_ENTRYDATAKEY:
                return isLeftDim ? this.RIGHT_PROP : RIGHT_DIMNUM;
            case PROP_ENTRYGRIDKEY:
                return isLeftDim ? this.RIGHT_PROP_ENTRY : this.LEFT_PROP_ENTRY;
            case PROP_ENTRYDATAKEY:
                return isLeftDim ? this.RIGHT_PROP : this.LEFT_PROP;
            case DIM_ENTRYDATAKEY:
                return isLeftDim ? LEFT_DIMNUM : RIGHT_DIMNUM;
            case DIM_ENTRYGRIDKEY:
                return isLeftDim ? LEFT_DIM_ENTRY : RIGHT_DIM_ENTRY;
            case INCLUDESUBORGKEY:
                return isLeftDim ? this.PROP_INCLUDESUBORG : DIM_INCLUDESUBORG;
            default:
                return "";
        }
    }

    /**
     * 记录待删除-页面缓存key
     * @param pgCacheKey 页面缓存key
     */
    protected void recordKeysWillBeDeleted(String pgCacheKey) {
        // Appends to a JSON list without checking for duplicates, so a key recorded twice is
        // simply removed twice by removeSomePgCacheKeys.
        String keysWillBeDelJson = this.getPageCache().get(PGCACHE_KEYSWILLBEDELETED);
        List<String> keyList = new ArrayList<>(1);
        if (StringUtils.isNotEmpty(keysWillBeDelJson)) {
            keyList = SerializationUtils.fromJsonStringToList(keysWillBeDelJson, String.class);
        }
        keyList.add(pgCacheKey);
        this.getPageCache().put(PGCACHE_KEYSWILLBEDELETED, SerializationUtils.toJsonString(keyList));
    }

    /**
     *  删除记录的待删除页面缓存及修改相关的页面缓存
     */
    protected void removeSomePgCacheKeys() {
        // Removes, in one batchRemove, every recorded key plus the edit map, the batch-add map,
        // the not-loaded-delete list, the changed flag, and the recorded-keys list itself.
        String keysWillBeDelJson = this.getPageCache().get(PGCACHE_KEYSWILLBEDELETED);
        List<String> keyList = new ArrayList<>(1);
        if (StringUtils.isNotEmpty(keysWillBeDelJson)) {
            keyList = SerializationUtils.fromJsonStringToList(keysWillBeDelJson, String.class);
        }
        keyList.add(PGCACHE_LOADEDANDMODIFIEDDATAMAP);
        keyList.add(PGCACHE_BATCHADDDATAMAP);
        keyList.add(PGCACHE_NOTLOADEDBUTDEL_LEFTIDS);
        keyList.add(PGCACHE_DATACHANGED);
        keyList.add(PGCACHE_KEYSWILLBEDELETED);
        this.getPageCache().batchRemove(keyList);
    }

    /**
     * 获取创建 pgcache_loadedAndModifiedDataMap
     * @return Map<String, String>
     */
    protected Map<String, String> getLoadedAndModifiedDataMap() {
        // When the map is absent, an empty "{}" is written to the cache at once and a fresh map is
        // returned. The returned map is deserialized from JSON, so callers must write it back
        // after changing it.
        String mapJson = this.getPageCache().get(PGCACHE_LOADEDANDMODIFIEDDATAMAP);
        if (StringUtils.isEmpty(mapJson)) {
            Map<String, String> map = new HashMap<>(8);
            this.getPageCache().put(PGCACHE_LOADEDANDMODIFIEDDATAMAP, SerializationUtils.toJsonString(map));
            return map;
        } else {
            // The map is read with a raw Map type, so its values are the stored JSON strings for
            // each "prefix$id" key.
            return SerializationUtils.fromJsonString(mapJson, Map.class);
        }
    }

    /**
     * 按左侧数据id从页面缓存中获取已加载及修改的数据，
     * 左维度视图时key为 维度类型$id，否则为 属性$id
     *
     * @param leftEntryDataId 左侧数据id
     */
    protected List<DimUserEdit> getLoadedAndModifiedDataByLeftId(Object leftEntryDataId) {
        // The lookup key depends on the view. For example, dim type "bos_org" and left id 100 give
        // "bos_org$100" in the left-dimension view; prop "user" and id 7 give "user$7" in the
        // right-dimension view.
        boolean isLeftDim = Boolean.parseBoolean(getView().getPageCache().get(PGCACHE_ISLEFTDIM));
        String curDimType = (String) getModel().getValue("dimtype");
        List<DimUserEdit> emptyList = new ArrayList<>(1);
        // An empty dimtype yields an empty list in both views, even though the right-dimension key
        // does not use dimtype.
        if (StringUtils.isEmpty(curDimType)) {
            logger.info("recordLoadedAndModifiedDataToCache fail: dimType is null");
            return emptyList;
        }

        String key = isLeftDim ? curDimType + "$" + leftEntryDataId : this.propKey + "$" + leftEntryDataId;
        String mapJson = this.getPageCache().get(PGCACHE_LOADEDANDMODIFIEDDATAMAP);
        if (StringUtils.isEmpty(mapJson))
            return emptyList;

        Map<String, String> map = SerializationUtils.fromJsonString(mapJson, Map.class);
        String jsonData = map.get(key);
        if (StringUtils.isNotEmpty(jsonData))
            return SerializationUtils.fromJsonStringToList(jsonData, DimUserEdit.class);

        return emptyList;
    }

    /**
     * 按左侧数据id将已加载及修改的数据存入页面缓存，
     * 左维度视图时key为 维度类型$id，否则为 属性$id
     *
     * @param leftEntryDataId 左侧数据id
     * @param dimUserEdits 已加载及修改的数据
     */
    protected void recordLoadedAndModifiedDataToCache(Object leftEntryDataId, List<DimUserEdit> dimUserEdits) {
        // Mirrors getLoadedAndModifiedDataByLeftId's key rule, but requires dimtype only in the
        // left-dimension view. Any list already stored under the key is replaced whole.
        boolean isLeftDim = Boolean.parseBoolean(this.getView().getPageCache().get(PGCACHE_ISLEFTDIM));
        String curDimType = (String) this.getModel().getValue("dimtype");
        if (isLeftDim && StringUtils.isEmpty(curDimType)) {
            logger.info("recordLoadedAndModifiedDataToCache fail: dimType is null");
            return;
        }

        String jsonData = SerializationUtils.toJsonString(dimUserEdits);
        // getLoadedAndModifiedDataMap may create and store an empty map first; the updated map is
        // then written back.
        Map<String, String> loadedAndModifiedDataMap = getLoadedAndModifiedDataMap();
        String key = isLeftDim ? curDimType + "$" + leftEntryDataId : this.propKey + "$" + leftEntryDataId;
        loadedAndModifiedDataMap.put(key, jsonData);
        this.getPageCache().put(PGCACHE_LOADEDANDMODIFIEDDATAMAP, SerializationUtils.toJsonString(loadedAndModifiedDataMap));
    }

    /**
     * 删除右侧选中的数据
     *
     * @param leftId 当前左侧选中数据id
     */
    protected void delRightEntry(Object leftId) {
        // Runs from beforeDoOperation while the selected right rows still exist in the model, so
        // their base data can still be read by row index.
        String curDimType = (String) this.getModel().getValue("dimtype");
        boolean isLeftDim = Boolean.parseBoolean(getView().getPageCache().get(PGCACHE_ISLEFTDIM));
        // With no cached edits for the left row there is nothing to mark, so the grid deletion
        // proceeds without a cache change.
        List<DimUserEdit> loadedAndModifiedData = getLoadedAndModifiedDataByLeftId(leftId);
        if (loadedAndModifiedData.isEmpty())
            return;

        EntryGrid rightEg = (EntryGrid) getCurControl(RIGHT_ENTRYGRID);
        int[] rightSelectRows = rightEg.getSelectRows();
        List<DimUserEdit> delDimUserEdit = new ArrayList<>(loadedAndModifiedData.size());
        String rightPropKey = (String) getCurControl(RIGHT_ENTRYDATAKEY);
        // Each selected right row is matched against every cached record of the same dim type, so
        // several records can match one right row.
        for (int row : rightSelectRows) {
            DynamicObject rightObj = (DynamicObject)getModel().getValue(rightPropKey, row);
            Object pkValue = rightObj.getPkValue();
            for (DimUserEdit dimUserEdit : loadedAndModifiedData) {
                Object id = null;
                // In the right-dimension view the right side lists dimensions, so records are
                // matched by dim id; in the left-dimension view they are matched by the prop id
                // that propKey selects.
                if (!isLeftDim) {
                    id = dimUserEdit.getDimId();
                } else {
                    if (USER.equals(this.propKey))
                        id = dimUserEdit.getUserId();
                    else if (ROLE.equals(this.propKey))
                        id = dimUserEdit.getRoleId();
                    else if (USRGRP.equals(this.propKey))
                        id = dimUserEdit.getUsrGrpId();
                }

                if (pkValue.equals(id)) {
                    String dimType = dimUserEdit.getDimType();
                    if (!curDimType.equals(dimType))
                        continue;

                    DimUserEdit.DataStatus dataStatus = dimUserEdit.getDataStatus();
                    // INSERT records were never saved, so they are dropped from the list. Other
                    // records are kept and marked DELETE so that the save can remove them. For
                    // example, a new INSERT A and a loaded B, both selected, leave the list as
                    // [B(DELETE)].
                    if (!DimUserEdit.DataStatus.INSERT.equals(dataStatus)) {
                        dimUserEdit.setDataStatus(DimUserEdit.DataStatus.DELETE);
                    } else {
                        delDimUserEdit.add(dimUserEdit);
                    }
                }
            }
        }
        loadedAndModifiedData.removeAll(delDimUserEdit);
        recordLoadedAndModifiedDataToCache(leftId, loadedAndModifiedData);
    }

    /**
     * 从批量添加的数据中移除与左侧id相关的部分，needReturnData为true时返回当前维度类型下匹配的数据
     *
     * @param leftEntryDataIds 左侧id集合
     */
    protected Set<String> getAndRemoveBatchAddDataByLeftEntryId(List<Object> leftEntryDataIds, boolean needReturnData) {
        // Batch keys look like "prefix$id1$id2". The prefix is propKey in the right-dimension
        // view, with values "dimType$dimId"; it is curDimType in the left-dimension view, with
        // values "propKey$propId". For each left id, every key whose text contains that id is
        // taken out of the map.
        boolean isLeftDim = Boolean.parseBoolean(getView().getPageCache().get(PGCACHE_ISLEFTDIM));
        String curDimType = (String) this.getModel().getValue(DIMTYPE);
        Set<String> result = new HashSet<>(10);
        String batchAddDataMapJson = this.getPageCache().get(PGCACHE_BATCHADDDATAMAP);
        if (StringUtils.isEmpty(batchAddDataMapJson))
            return result;

        Map<String, List<String>> batchAddDataMap = SerializationUtils.fromJsonString(batchAddDataMapJson, Map.class);
        // The cache is written back once after the loop, and only when the map had entries.
        if (!batchAddDataMap.isEmpty()) {
            for (Object leftEntryDataId : leftEntryDataIds) {
                // 复制key集合，避免遍历时修改map
                Set<String> tempKeySet = new HashSet<>(batchAddDataMap.keySet());
                for (String key : tempKeySet) {
                    if (!key.contains(leftEntryDataId+""))
                        continue;

                    List<String> batchAddData = batchAddDataMap.remove(key);
                    // 获取当前选中id匹配上的新增数据
                    if (needReturnData) {
                        // In the left-dimension view, a key that contains curDimType returns all
                        // of its values, because every value belongs to the current dimension
                        // type.
                        if (isLeftDim && key.contains(curDimType)) {
                            result.addAll(batchAddData);
                        } else if (!isLeftDim && key.contains(this.propKey)) {
                            // In the right-dimension view, values containing curDimType are
                            // returned. The rest stay pending under "propKey$id" for that single
                            // left id.
                            List<String> otherDimTypeData = new ArrayList<>(10);
                            for (String data : batchAddData) {
                                if (data.contains(curDimType)) {
                                    result.add(data);
                                } else {
                                    otherDimTypeData.add(data);
                                }
                            }
                            if (!otherDimTypeData.isEmpty()) {
                                batchAddDataMap.put(this.propKey + "$" + leftEntryDataId, otherDimTypeData);
                            }
                        }
                    }

                    // key只对应当前这一条左侧数据时，无需重新放回
                    if ((curDimType + "$" + leftEntryDataId).equals(key) || (this.propKey + "$" + leftEntryDataId).equals(key)) {
                        // A key that named only this left id is consumed completely and is not put
                        // back.
                        continue;
                    }

                    // 从key中去掉当前id后重新放回
                    String newKey = key.endsWith("$" + leftEntryDataId)
                            ? key.substring(0, key.length() - ("$" + leftEntryDataId).length())
                            : key.replace("$" + leftEntryDataId + "$", "$");
                    // Strips this id from a shared key and merges the values under the shorter
                    // key. For example, "user$1$2" with id 1 becomes "user$2", so left row 2 keeps
                    // its pending dimensions.
                    batchAddDataMap.computeIfAbsent(newKey, k -> new ArrayList<>(10)).addAll(batchAddData);
                }
            }
            this.getPageCache().put(PGCACHE_BATCHADDDATAMAP, SerializationUtils.toJsonString(batchAddDataMap));
        }
        return result;
    }

    /**
     * 移除左侧数据，需要匹配 PGCACHE_LOADEDANDMODIFIEDDATAMAP 中的数据，
     * 如果上面刚好存在值，就将状态改为删除，反之是没修改过的数据，将其记录到了PGCACHE_NOTLOADEDBUTDEL_LEFTIDS
     *
     * @param ids 左侧选中id集合
     * @param delLeftIdsList pageCache中已经删除的id集合
     */
    protected void delLeftEntry(List<Object> ids, List<String> delLeftIdsList) {
        // Its return value is not needed here; the call only strips pending batch additions for
        // the deleted left rows.
        String curDimType = (String) this.getModel().getValue(DIMTYPE);
        boolean isLeftDim = Boolean.parseBoolean(this.getView().getPageCache().get(PGCACHE_ISLEFTDIM));
        // 先在批量新增的数据中，将选中的移除
        getAndRemoveBatchAddDataByLeftEntryId(ids, false);
        // 在修改过的数据中，将选中的状态进行修改
        Map<String, String> loadedAndModifiedDataMap = getLoadedAndModifiedDataMap();
        // For each deleted id, the cached records decide the outcome. No record at all means the
        // rows were never loaded, so "prefix$id" goes into delLeftIdsList for a bulk delete at
        // save time.
        for (Object id : ids) {
            String key = isLeftDim ? curDimType + "$" + id : this.propKey + "$" + id;
            String loadedAndModifiedJsonData = loadedAndModifiedDataMap.get(key);

            List<DimUserEdit> loadedAndModifiedData = new ArrayList<>();
            if (StringUtils.isNotEmpty(loadedAndModifiedJsonData))
                loadedAndModifiedData = SerializationUtils.fromJsonStringToList(loadedAndModifiedJsonData, DimUserEdit.class);

            // An empty list, such as the "[]" placeholder of a freshly added left row, is treated
            // the same as no record.
            if (loadedAndModifiedData.isEmpty()) {
                if (isLeftDim) {
                    delLeftIdsList.add(curDimType + "$" + id);
                } else {
                    delLeftIdsList.add(this.propKey + "$" + id);
                }
                loadedAndModifiedDataMap.remove(key);
                continue;
            }

            // INSERT records are dropped and stored ones are marked DELETE. A key left with
            // nothing is removed, so a row that had only unsaved inserts leaves no trace and is
            // not listed for deletion.
            List<DimUserEdit> delDimUserEdit = new ArrayList<>(loadedAndModifiedData.size());
            for (DimUserEdit dimUserEdit : loadedAndModifiedData) {
                DimUserEdit.DataStatus dataStatus = dimUserEdit.getDataStatus();
                if (!DimUserEdit.DataStatus.INSERT.equals(dataStatus)) {
                    dimUserEdit.setDataStatus(DimUserEdit.DataStatus.DELETE);
                } else {
                    delDimUserEdit.add(dimUserEdit);
                }
            }
            loadedAndModifiedData.removeAll(delDimUserEdit);
            if (loadedAndModifiedData.isEmpty()) {
                loadedAndModifiedDataMap.remove(key);
                continue;
            }
            String jsonData = SerializationUtils.toJsonString(loadedAndModifiedData);
            loadedAndModifiedDataMap.put(key, jsonData);
        }
        // The edit map is written once after all ids. delLeftIdsList is changed in place, and the
        // caller stores it.
        this.getPageCache().put(PGCACHE_LOADEDANDMODIFIEDDATAMAP, SerializationUtils.toJsonString(loadedAndModifiedDataMap));
    }


    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // Runs before any entry-delete operation, while the selected rows still exist in the
        // model. Any DeleteEntry sets the changed flag, whatever its operation key.
        super.beforeDoOperation(args);
        Object source = args.getSource();
        if (source instanceof DeleteEntry) {
            DeleteEntry delEntry = (DeleteEntry) source;
            String operateKey = delEntry.getOperateKey();
            EntryGrid leftEg = (EntryGrid) this.getCurControl(LEFT_ENTRYGRID);
            int[] leftSelectRows = leftEg.getSelectRows();
            this.getPageCache().put(PGCACHE_DATACHANGED, "true");
            // Left-row deletes work on the cached id list and the edit cache. Right-row deletes
            // only update the edit records of the selected left row.
            if (DELETEENTRY_LEFTDIM.equals(operateKey) || DELETEENTRY_LEFTPROP.equals(operateKey)) {
                getModel().deleteEntryData((String)getCurControl(RIGHT_ENTRYGRIDKEY));
                // Loads the list of never-loaded left ids already marked for deletion, so that
                // this delete adds to it.
                String delDimIds = this.getPageCache().get(PGCACHE_NOTLOADEDBUTDEL_LEFTIDS);
                List<String> delLeftIdsList = new ArrayList<>(10);
                if (StringUtils.isNotEmpty(delDimIds))
                    delLeftIdsList = SerializationUtils.fromJsonString(delDimIds, List.class);

                // The dimension delete passes the current dim type, so getLeftEntryDataIds loads
                // dimension ids; the prop delete passes null and loads prop ids.
                String leftEntryDataKey = (String) this.getCurControl(LEFT_ENTRYDATAKEY);
                String dimType = null;
                if (DELETEENTRY_LEFTDIM.equals(operateKey))
                    dimType = (String) this.getModel().getValue(DIMTYPE);
                List<String> leftEntryDataIds = this.getLeftEntryDataIds(this.propKey, dimType);
                DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(getCurControl(LEFT_ENTRYGRIDKEY) + "");
                List<Object> leftSelectRowsId = new ArrayList<>(leftSelectRows.length);
                // Collects the primary keys of the selected rows and removes them from the id
                // list; the list holds strings, hence the pkValue + "" form.
                for (int selRow : leftSelectRows) {
                    DynamicObject dynamicObject = (DynamicObject) entryEntity.get(selRow);
                    DynamicObject propObj = dynamicObject.getDynamicObject(leftEntryDataKey);
                    if (propObj != null) {
                        Object pkValue = propObj.getPkValue();
                        leftSelectRowsId.add(pkValue);
                        leftEntryDataIds.remove(pkValue + "");
                    }
                }
                delLeftEntry(leftSelectRowsId, delLeftIdsList);
                // The key follows getLeftEntryDataIds's choice: the dim type for dimension rows
                // (left-dimension view) and propKey for prop rows (right-dimension view).
                // Recording it makes removeSomePgCacheKeys clear it later and lets
                // validateBeforeSave find it.
                String key = DELETEENTRY_LEFTDIM.equals(operateKey) ? (String) this.getModel().getValue(DIMTYPE) : this.propKey;
                this.getPageCache().put("pgcache_leftentrydataids_" + key, JSON.toJSONString(leftEntryDataIds));
                this.recordKeysWillBeDeleted("pgcache_leftentrydataids_" + key);
                this.getPageCache().put(PGCACHE_NOTLOADEDBUTDEL_LEFTIDS, SerializationUtils.toJsonString(delLeftIdsList));
            } else if (DELETEENTRY_RIGHTDIM.equals(operateKey) || DELETEENTRY_RIGHTPROP.equals(operateKey)) {
                // A right-row delete edits the records of the first selected left row, because the
                // right grid shows that row's assignments.
                int leftSelRow = leftSelectRows[0];
                String leftEntryDataKey = (String)getCurControl(LEFT_ENTRYDATAKEY);
                DynamicObject dynamicObject = (DynamicObject)getModel().getValue(leftEntryDataKey, leftSelRow);
                this.delRightEntry(dynamicObject.getPkValue());
            }
        }
    }

    /**
     * 删除所有已添加的页签，并移除 pgcache_dimtabkeys
     */
    protected void delAllDimTabKeys() {
        // Deletes from the active tab control every tab key listed in the cache, then drops the
        // list. A stored "[]" skips deleteControls.
        Tab tab = (Tab) getCurControl(DIMTAB);
        String tabKeysJson = (String) getView().getPageCache().get(PGCACHE_DIMTABKEYS);
        if (StringUtils.isNotEmpty(tabKeysJson)) {
            List<String> tabKeys = JSON.parseObject(tabKeysJson, List.class);
            if (!tabKeys.isEmpty()) {
                String[] keys = tabKeys.toArray(new String[0]);
                tab.deleteControls(keys);
            }
        }
        getPageCache().remove(PGCACHE_DIMTABKEYS);
    }

    // 保存前校验：左侧数据下不能没有或全部删除了右侧数据
    protected boolean validateBeforeSave(){
        // With nothing recorded, no left id list exists to check, so the save passes.
        String keysWillBeDelJson = this.getPageCache().get(PGCACHE_KEYSWILLBEDELETED);
        if(StringUtils.isEmpty(keysWillBeDelJson))
            return true;

        // Only the recorded "pgcache_leftentrydataids_<suffix>" lists matter here. Each id in such
        // a list becomes "<suffix>$<id>", e.g. "bos_org$100" or "user$7".
        Set<String> keyList = new HashSet<>(SerializationUtils.fromJsonStringToList(keysWillBeDelJson, String.class));
        Set<String> keys = new HashSet<>(10);
        for (String key : keyList) {
            if (key.contains("pgcache_leftentrydataids")) {
                String json = this.getPageCache().get(key);
                if (StringUtils.isEmpty(json))
                    continue;
                List<Object> leftEntryDataIds = JSON.parseArray(json, Object.class);
                for (Object leftEntryDataId : leftEntryDataIds) {
                    keys.add(key.split("pgcache_leftentrydataids_")[1] + "$" + leftEntryDataId);
                }
            }
        }

        // Checks each surviving left id against the edit map. The first failing key shows a tip
        // and stops the save.
        Map<String, String> loadedAndModifiedDataMap = getLoadedAndModifiedDataMap();
        String batchAddDataMapJson = this.getPageCache().get(PGCACHE_BATCHADDDATAMAP);
        for (String key : keys) {
            String value = loadedAndModifiedDataMap.get(key);

            // Splits "bos_org$100" into prop "bos_org" and id "100". In the left-dimension view
            // the first part is a dim type, and cancelSaveAndShowTip looks up the dimension with
            // it.
            String[] split = key.split("\\$");
            String prop = split[0];
            String leftEntryId = split[1];

            // Pending batch additions count as content for the left row. The test is a plain text
            // search of the batch map JSON for the id.
            if (StringUtils.isNotEmpty(batchAddDataMapJson) && batchAddDataMapJson.contains(leftEntryId))
                continue;

            // "[]" is the placeholder of a left row added with no right data, so saving it would
            // leave an empty scope.
            if("[]".equals(value)){
                cancelSaveAndShowTip(prop, leftEntryId);
                return false;
            }
            // No entry means the row's stored data was never loaded or changed, so it is left as
            // it is.
            if (value == null)
                continue;

            List<DimUserEdit> dimUserEdits = SerializationUtils.fromJsonStringToList(value, DimUserEdit.class);
            // A list whose records are all DELETE would leave the left row empty after the save,
            // so it also blocks the save.
            boolean isAllDelete = true;
            for (DimUserEdit dimUserEdit : dimUserEdits) {
                DimUserEdit.DataStatus dataStatus = dimUserEdit.getDataStatus();
                if(!DimUserEdit.DataStatus.DELETE.equals(dataStatus)){
                    isAllDelete = false;
                    break;
                }
            }
            if (isAllDelete) {
                cancelSaveAndShowTip(prop, leftEntryId);
                return false;
            }
        }
        return true;
    }

    private void cancelSaveAndShowTip(String prop, String leftEntryId) {
        // 判断是否为左维度，构建提示
        boolean isLeftDim = Boolean.parseBoolean(this.getView().getPageCache().get(PGCACHE_ISLEFTDIM));
        // In the left-dimension view the id is a dimension of type prop, and its name comes from
        // IsoDimHelper. Any other layout queries the prop's own entity for its name.
        if(isLeftDim){
            Long dimId = Long.valueOf(leftEntryId);
            List<Long> dimIdList = new ArrayList<>(1);
            dimIdList.add(dimId);
            Map<Long, Dim> dimMap = IsoDimHelper.getDimMap(dimIdList, prop);
            Dim dim = dimMap.get(dimId);
            if(dim != null){
                getView().showTipNotification(String.format(ResManager.loadKDString("“%1$s”未添加%2$s。","MultiDimAssignPermPlugin_5",SYSTEM_TYPE,new Object[0]),dim.getDimName(),propName));
            }else{
                getView().showTipNotification(String.format(ResManager.loadKDString("存在未添加%s的维度。","MultiDimAssignPermPlugin_6",SYSTEM_TYPE,new Object[0]),propName));
            }
        }else{
            // 按属性类型查询名称用于提示
            DynamicObject dynamicObject = null;
            // User and user-group ids are parsed to Long, while role ids stay strings in the
            // filter; a non-numeric user id would throw here.
            if(USER.equals(this.propKey)){
                Long userId = Long.valueOf(leftEntryId);
                dynamicObject = QueryServiceHelper.queryOne("bos_user", "name",
                        new QFilter[]{
                                new QFilter("id", "=", userId)
                        });
            }else if(ROLE.equals(this.propKey)){
                dynamicObject = QueryServiceHelper.queryOne("perm_role", "name",
                        new QFilter[]{
                                new QFilter("id", "=", leftEntryId)
                        });
            }else if(USRGRP.equals(this.propKey)){
                Long usrGrpId = Long.valueOf(leftEntryId);
                dynamicObject = QueryServiceHelper.queryOne("bos_usrgrp", "name",
                        new QFilter[]{
                                new QFilter("id", "=", usrGrpId)
                        });
            }
            // When no named object is found, a generic message without a name is shown.
            if (dynamicObject != null) {
                getView().showTipNotification(String.format(ResManager.loadKDString("%1$s“%2$s”存在为空的授权范围。","MultiDimAssignPermPlugin_7",SYSTEM_TYPE,new Object[0]),propName,dynamicObject.getString("name")));
            } else {
                getView().showTipNotification(String.format(ResManager.loadKDString("存在未添加维度的%s。","MultiDimAssignPermPlugin_8",SYSTEM_TYPE,new Object[0]),propName));
            }
        }
    }

    /**
     * 维度添加的f7界面
     */
    protected void showDimF7Form() {
        // The right-dimension view needs a selected left prop row. Both views need a chosen dim
        // type, meaning a tab must exist and be selected.
        boolean isLeftDim = Boolean.parseBoolean(this.getView().getPageCache().get(PGCACHE_ISLEFTDIM));
        EntryGrid leftEg = (EntryGrid)this.getCurControl(LEFT_ENTRYGRID);
        int[] selIndexs = leftEg.getEntryState().getSelectedRows();
        if (!isLeftDim && selIndexs.length == 0) {
            getView().showErrorNotification(ResManager.loadKDString("当前未选择“%s”。","MultiDimAssignPermPlugin_9",SYSTEM_TYPE,new Object[]{this.propName}));
            return;
        }

        String curDimType = (String) this.getModel().getValue(DIMTYPE);
        if (StringUtils.isEmpty(curDimType)) {
            getView().showErrorNotification(ResManager.loadKDString("请先新增授权范围。","MultiDimAssignPermPlugin_10",SYSTEM_TYPE,new Object[0]));
            return;
        }
        // The ids already in the active dimension entry are converted to Long and passed with the
        // dim type to PermFormCommonUtil.getDimF7ListShowParameter.
        Set<String> rowIdSetStr = PermFormCommonUtil.getAllListIdSet(this.getModel(), (String)getCurControl(DIM_ENTRYGRIDKEY), (String)getCurControl(DIM_ENTRYDATAKEY));
        Set<Long> rowIdSet = rowIdSetStr.stream().map(Long::valueOf).collect(Collectors.toSet());

        // The selection returns under the closeCallBack_addDim action id.
        ListShowParameter lsp = PermFormCommonUtil.getDimF7ListShowParameter(this.getPageCache(), rowIdSet, curDimType);
        lsp.setCloseCallBack(new CloseCallBack(this, CLOSECALLBACK_ADDDIM));
        this.getView().showForm(lsp);
    }

    protected void setAllInclude(boolean allInclude){
        // Applies allInclude to every right row of exactly one selected left row. Zero or several
        // selected rows, or an empty right entry, give the "no executable data" tip.
        int[] rowIndexs = ((EntryGrid)getCurControl(LEFT_ENTRYGRID)).getSelectRows();
        if(rowIndexs.length != 1){
            getView().showTipNotification(ResManager.loadKDString("没有可执行的数据。","MultiDimAssignPermPlugin_11",SYSTEM_TYPE,new Object[0]));
            return;
        }
        DynamicObjectCollection rightRows = getModel().getEntryEntity((String) this.getCurControl(RIGHT_ENTRYGRIDKEY));
        if(CollectionUtils.isEmpty(rightRows)){
            getView().showTipNotification(ResManager.loadKDString("没有可执行的数据。","MultiDimAssignPermPlugin_11",SYSTEM_TYPE,new Object[0]));
            return;
        }
        String propKey = (String) this.getCurControl(LEFT_ENTRYDATAKEY);
        DynamicObject dynamicObject = (DynamicObject) getModel().getValue(propKey, rowIndexs[0]);
        Object leftId = dynamicObject.getPkValue();

        // The left row must already have cached records; otherwise the method returns without
        // setting the changed flag or showing any message.
        List<DimUserEdit> loadedAndModifiedData = getLoadedAndModifiedDataByLeftId(leftId);
        // 没有已加载的数据时不处理
        if (loadedAndModifiedData.isEmpty())
            return;

        this.getPageCache().put(PGCACHE_DATACHANGED, "true");
        boolean isLeftDim = Boolean.parseBoolean(getView().getPageCache().get(PGCACHE_ISLEFTDIM));
        String curDimType = (String) getModel().getValue("dimtype");
        // Admin scope checks. Org scope is fetched only for the "bos_org" dim type, and user scope
        // only on perm_roleassignuser_multi in the left-dimension view. A null list together with
        // a false "all" flag means no rows are permitted.
        List<Long> hasPermOrgs = null;
        boolean hasAllOrgPerm = false;
        List<Long> hasPermUsers = null;
        boolean hasAllUserPerm = false;
        String formId = getView().getFormShowParameter().getFormId();
        boolean needCheckAdminChargeUser = "perm_roleassignuser_multi".equals(formId) && isLeftDim;
        long currUserId = RequestContext.get().getCurrUserId();
        if (AdminUserCache.isAdminUser(currUserId + "")) {
            if ("bos_org".equals(curDimType)) {
                HasPermOrgResult adminChargeOrgAndBizUnit = new PermissionServiceImpl().getAdminChargeOrgAndBizUnit(currUserId);
                hasAllOrgPerm = adminChargeOrgAndBizUnit.hasAllOrgPerm();
                if (!hasAllOrgPerm) {
                    hasPermOrgs = adminChargeOrgAndBizUnit.getHasPermOrgs();
                }
            }
            if(needCheckAdminChargeUser) {
                UserScopeResult adminChargeUser = new PermissionServiceImpl().getAdminChargeUser(currUserId, true);
                hasAllUserPerm = adminChargeUser.isAllUser();
                if (!hasAllUserPerm) {
                    hasPermUsers = adminChargeUser.getUserIDs();
                }
            }
        }
        // Rows in either set are skipped; see getNoPermDimIdSet and getNoPermUserIdSet for the
        // rules that decide which sets are non-empty.
        Sets.SetView<Object> noPermDimIdSet = getNoPermDimIdSet(rightRows, isLeftDim, hasPermOrgs, hasAllOrgPerm);
        Sets.SetView<Object> noPermUserIdSet = getNoPermUserIdSet(rightRows, hasPermUsers, hasAllUserPerm, needCheckAdminChargeUser);

        // count starts at the number of right rows and drops by one for each changed row, so the
        // message afterwards can tell full, partial and no success apart.
        int count = rightRows.size();
        for (DynamicObject rightRow : rightRows) {
            DynamicObject rightObj = rightRow.getDynamicObject((String)getCurControl(RIGHT_ENTRYDATAKEY));
            Object pkValue = rightObj.getPkValue();
            if (noPermDimIdSet.contains(pkValue) || noPermUserIdSet.contains(pkValue)) {
                continue;
            }
            // Writes the flag into the visible right-row field, then mirrors it into every cached
            // record with the same id and dim type.
            rightRow.set((String)getCurControl(INCLUDESUBORGKEY), allInclude);

            count--;

            for (DimUserEdit dimUserEdit : loadedAndModifiedData) {
                Object id = null;
                if (!isLeftDim) {
                    id = dimUserEdit.getDimId();
                } else {
                    if (USER.equals(this.propKey))
                        id = dimUserEdit.getUserId();
                    else if (ROLE.equals(this.propKey))
                        id = dimUserEdit.getRoleId();
                    else if (USRGRP.equals(this.propKey))
                        id = dimUserEdit.getUsrGrpId();
                }

                if (Objects.equals(id, pkValue)) {
                    String dimType = dimUserEdit.getDimType();
                    if (!curDimType.equals(dimType))
                        continue;

                    // Stored records become UPDATE; INSERT records keep their status, since they
                    // are still saved as new.
                    DimUserEdit.DataStatus dataStatus = dimUserEdit.getDataStatus();
                    if (!DimUserEdit.DataStatus.INSERT.equals(dataStatus)) {
                        dimUserEdit.setDataStatus(DimUserEdit.DataStatus.UPDATE);
                    }
                    dimUserEdit.setIncludeSub(allInclude);
                }
            }
        }
        recordLoadedAndModifiedDataToCache(leftId, loadedAndModifiedData);
        String operName = allInclude ? ResManager.loadKDString("设置“分配组织及下级”","MultiDimAssignPermPlugin_12",SYSTEM_TYPE,new Object[0]) : ResManager.loadKDString("取消设置“分配组织及下级”","MultiDimAssignPermPlugin_13",SYSTEM_TYPE,new Object[0]);

        // For example, 5 rows with 2 outside scope leave count 2, which shows the partial-failure
        // tip. 0 means all succeeded, and 5 means all failed.
        if(count == 0){
            getView().showSuccessNotification(ResManager.loadKDString("全部数据已%s。","MultiDimAssignPermPlugin_14",SYSTEM_TYPE,new Object[]{operName}));
        }else if(count == rightRows.size()){
            getView().showErrorNotification(ResManager.loadKDString("所有数据都不在管理员管辖范围内，%s失败。","MultiDimAssignPermPlugin_15",SYSTEM_TYPE,new Object[]{operName}));
        }else{
            getView().showTipNotification(ResManager.loadKDString("存在不在管理员管辖范围内的数据，该部分数据%s失败。","MultiDimAssignPermPlugin_16",SYSTEM_TYPE,new Object[]{operName}));
        }
        getView().updateView((String)getCurControl(RIGHT_ENTRYGRIDKEY));
    }
    
    /**
     * Collects right-row ids only when a user-scope check is needed and the admin lacks all-user
     * scope, then subtracts hasPermUsers, with null treated as empty. For example, rows 10, 11 and
     * 12 with permitted [10] give {11, 12}. The result is a live Guava view over these sets.
     */
    private Sets.SetView<Object> getNoPermUserIdSet(DynamicObjectCollection rightRows, List<Long> hasPermUsers, boolean hasAllUserPerm, boolean needCheckAdminChargeUser) {
        Set<Object> userIdSet = new HashSet<>(8);
        for (DynamicObject rightRow : rightRows) {
            DynamicObject rightObj = rightRow.getDynamicObject((String)getCurControl(RIGHT_ENTRYDATAKEY));
            if(null == rightObj)
                continue;

            if (needCheckAdminChargeUser && !hasAllUserPerm) {
                userIdSet.add(rightObj.getPkValue());
            }
        }
        if (null == hasPermUsers) {
            hasPermUsers = new ArrayList<>(1);
        }
        Sets.SetView<Object> noPermUserIdSet = Sets.difference(userIdSet, new HashSet<>(hasPermUsers));
        return noPermUserIdSet;
    }

    /**
     * Collects right-row ids only in the right-dimension view when hasAllOrgPerm is false, then
     * subtracts hasPermOrgs, with null treated as empty. In the left-dimension view the set is
     * always empty.
     */
    private Sets.SetView<Object> getNoPermDimIdSet(DynamicObjectCollection rightRows, boolean isLeftDim, List<Long> hasPermOrgs,
        boolean hasAllOrgPerm) {
        Set<Object> dimIdSet = new HashSet<>(8);
        for (DynamicObject rightRow : rightRows) {
            DynamicObject rightObj = rightRow.getDynamicObject((String)getCurControl(RIGHT_ENTRYDATAKEY));
            if(null == rightObj)
                continue;

            if (!isLeftDim && !hasAllOrgPerm) {
                dimIdSet.add(rightObj.getPkValue());
            }
        }
        if (null == hasPermOrgs) {
            hasPermOrgs = new ArrayList<>(1);
        }
        Sets.SetView<Object> noPermDimIdSet = Sets.difference(dimIdSet, new HashSet<>(hasPermOrgs));
        return noPermDimIdSet;
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        Object source = afterDoOperationEventArgs.getSource();
        if (source instanceof DeleteEntry) {
            DeleteEntry delEntry = (DeleteEntry) source;
            String operateKey = delEntry.getOperateKey();
            // After a left-row delete, the first remaining left row is selected and its row-click
            // fires, so the right side shows that row.
            if (DELETEENTRY_LEFTDIM.equals(operateKey) || DELETEENTRY_LEFTPROP.equals(operateKey)) {
                selFirstRowInLeftEg();
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        Object returnData = closedCallBackEvent.getReturnData();
        boolean isLeftDim = Boolean.parseBoolean(this.getView().getPageCache().get(PGCACHE_ISLEFTDIM));
        // The add-auth-scope dialog returns "tabKey|tabName"; for example, "bos_org|Org" adds a
        // tab keyed "bos_org". Adding a tab counts as a data change.
        if (CLOSECALLBACK_ADDAUTHSCOPE.equals(actionId) && (returnData instanceof String)) {
            this.getPageCache().put(PGCACHE_DATACHANGED, "true");
            String[] returnDataArr = ((String) returnData).split("\\|");
            String tabKey = returnDataArr[0];
            String tabName = returnDataArr[1];
            // Builds the tab page from metadata and appends it to the active view's tab control.
            TabPageAp tabPageAp = new TabPageAp();
            tabPageAp.setKey(tabKey);
            tabPageAp.setName(new LocaleString(tabName));
            Tab tab = (Tab) getCurControl(DIMTAB);
            List<Map<String, Object>> items = new ArrayList<>(1);
            items.add(tabPageAp.createControl());
            tab.addControls(items);
            // 记录新增的页签key
            String tabKeysJson = (String) this.getView().getPageCache().get(PGCACHE_DIMTABKEYS);
            // The key list starts as null when no tab was added yet, so a new list is created.
            List<String> tabKeyList = JSON.parseObject(tabKeysJson, List.class);
            if (tabKeyList == null)
                tabKeyList = new ArrayList<>(10);
            tabKeyList.add(tabKey);
            this.getPageCache().put(PGCACHE_DIMTABKEYS, JSON.toJSONString(tabKeyList));

            // In the right-dimension view with one left prop row selected, the tab key is also
            // appended to that prop's own tab list. The list key is recorded so that init clears
            // it.
            if (!isLeftDim) {
                EntryGrid leftEg = (EntryGrid) this.getControl(LEFT_PROP_ENTRY);
                int[] selectRows = leftEg.getSelectRows();
                if (selectRows.length == 1) {
                    DynamicObject obj = (DynamicObject) this.getModel().getValue(this.LEFT_PROP, selectRows[0]);
                    Object id = obj.getPkValue();
                    String pgCacheKey = PGCACHE_PROPHASDIMTABKEYS + "_" + id;
                    String propHasDimTabs = this.getView().getPageCache().get(pgCacheKey);
                    List<String> propHasDimTabsList = JSON.parseObject(propHasDimTabs, List.class);
                    propHasDimTabsList.add(tabKey);
                    this.getPageCache().put(pgCacheKey, JSON.toJSONString(propHasDimTabsList));
                    this.recordKeysWillBeDeleted(pgCacheKey);
                }
            }

            // Selects and activates the new tab, so that it becomes the current tab.
            tab.selectTab(tabKey);
            tab.activeTab(tabKey);
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt){
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        // A substring match covers both the dimension and the prop variants of the all-include
        // buttons. "all_notinclude" does not contain "all_include", so the two branches never
        // overlap.
        if(itemKey.contains("all_include")){
            getView().showLoading(new LocaleString(ResManager.loadKDString("正在加载...","MultiDimAssignPermPlugin_17",SYSTEM_TYPE,new Object[0])));
            setAllInclude(true);
            getView().hideLoading();
        }else if(itemKey.contains("all_notinclude")){
            getView().showLoading(new LocaleString(ResManager.loadKDString("正在加载...","MultiDimAssignPermPlugin_17",SYSTEM_TYPE,new Object[0])));
            setAllInclude(false);
            getView().hideLoading();
        }else if(BARITEM_LEFT_DIM_ADD.equals(itemKey)||BARITEM_RIGHT_DIM_ADD.equals(itemKey)){
            showDimF7Form();
        }else if(BARITEM_QUERYPERM.equals(itemKey)){
            // Opens the role right overview as a modal for the role in the header, passing this
            // form's custom params plus the role id, its dim type list (empty when none) and
            // roleType "comrole".
            FormShowParameter fsp = new FormShowParameter();
            fsp.setFormId("perm_rolerightoverview");
            ShowType mainNewTabPage = ShowType.Modal;
            // With no role chosen, the click does nothing.
            DynamicObject role = (DynamicObject)this.getModel().getValue("role");
            if(role == null)
                return;

            String roleId = role.getString("id");
            Map<String, Object> param = this.getView().getFormShowParameter().getCustomParams();
            param.put("rId", roleId);
            Map<String, Set<String>> roleDimTypeSetMap = PermRoleHelper.getRoleDimTypeSetMap(Sets.newHashSet(roleId), false, true);
            Set<String> roleDimTypeSet = roleDimTypeSetMap.get(roleId);
            List<String> roleDimTypeList = new ArrayList<>(1);
            if (roleDimTypeSet != null)
                roleDimTypeList = new ArrayList<>(roleDimTypeSet);
            param.put("roleDimTypeList", roleDimTypeList);
            param.put("roleType", "comrole");
            fsp.getOpenStyle().setShowType(mainNewTabPage);
            fsp.setCustomParams(param);
            fsp.setStatus(this.getView().getFormShowParameter().getStatus());
            this.getView().showForm(fsp);
        }
    }

    protected void delDimTab(Tab tab, String delTabKey) {
        this.getPageCache().put(PGCACHE_DATACHANGED, "true");
        // The tab control is removed before the key list is checked, so a missing list still
        // removes the tab but skips the rest.
        tab.deleteControls(new String[]{delTabKey});
        String pageCache_tabKeys = this.getView().getPageCache().get(PGCACHE_DIMTABKEYS);
        List<String> tabKeyList = JSON.parseObject(pageCache_tabKeys, List.class);
        if (tabKeyList == null)
            return;

        tabKeyList.remove(delTabKey);
        this.getPageCache().put(PGCACHE_DIMTABKEYS, JSON.toJSONString(tabKeyList));

        // In the right-dimension view with one left prop row selected, the tab key is also removed
        // from that prop's tab list, which is recorded for cleanup.
        boolean isLeftDim = Boolean.parseBoolean(this.getView().getPageCache().get(PGCACHE_ISLEFTDIM));
        if (!isLeftDim) {
            EntryGrid leftEg = (EntryGrid) this.getControl(LEFT_PROP_ENTRY);
            int[] selectRows = leftEg.getSelectRows();
            if (selectRows.length == 1) {
                DynamicObject obj = (DynamicObject) this.getModel().getValue(this.LEFT_PROP, selectRows[0]);
                Object id = obj.getPkValue();
                String pgCacheKey = PGCACHE_PROPHASDIMTABKEYS + "_" + id;
                String propHasDimTabs = this.getView().getPageCache().get(pgCacheKey);
                List<String> propHasDimTabsList = JSON.parseObject(propHasDimTabs, List.class);
                propHasDimTabsList.remove(delTabKey);
                this.getPageCache().put(pgCacheKey, JSON.toJSONString(propHasDimTabsList));
                this.recordKeysWillBeDeleted(pgCacheKey);
            }
        }

        // Moves to the first remaining tab. When no tab is left, it clears the dimension entry and
        // dimtype, leaving no current dim type.
        if (!tabKeyList.isEmpty()) {
            String firstTabKey = tabKeyList.get(0);
            tab.selectTab(firstTabKey);
            tab.activeTab(firstTabKey);
        } else {
            String dimEntry = (String)getCurControl(DIM_ENTRYGRIDKEY);
            this.getModel().deleteEntryData(dimEntry);
            this.getModel().setValue(DIMTYPE, null);
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        final Object source = evt.getSource();
        // Only Vector clicks are handled: the add-tab and delete-tab icons of both layouts.
        if (source instanceof Vector) {
            String key = ((Vector) source).getKey();
            Tab tab = (Tab) this.getCurControl(DIMTAB);
            String tabKeysJson = this.getView().getPageCache().get(PGCACHE_DIMTABKEYS);
            if (LEFT_ADDDIMTAB.equals(key) || RIGHT_ADDDIMTAB.equals(key)) {
                // Adding a tab on the right-dimension side requires at least one selected left
                // prop row.
                if (RIGHT_ADDDIMTAB.equals(key)) {
                    EntryGrid leftEg = (EntryGrid) getCurControl(LEFT_ENTRYGRID);
                    int[] selectRows = leftEg.getSelectRows();
                    if (selectRows.length == 0) {
                        this.getView().showTipNotification(ResManager.loadKDString("请先勾选左侧分录内容。","MultiDimAssignPermPlugin_18",SYSTEM_TYPE,new Object[0]));
                        return;
                    }
                }
                FormShowParameter fsp = new FormShowParameter();
                fsp.setFormId(PERM_ADD_AUTH_SCOPE);
                // Existing tab keys are passed to the dialog under
                // showFormCustomParam_existCtrlTypes. The result returns to closedCallBack as
                // closeCallBack_addAuthScope.
                if (StringUtils.isNotEmpty(tabKeysJson)) {
                    List<String> tabKeys = JSON.parseObject(tabKeysJson, List.class);
                    fsp.setCustomParam(SHOWFORMCUSTOMPARAM_EXISTCTRLTYPES, tabKeys);
                }
                fsp.getOpenStyle().setShowType(ShowType.Modal);
                fsp.setHasRight(true);
                fsp.setCloseCallBack(new CloseCallBack(this, CLOSECALLBACK_ADDAUTHSCOPE));
                this.getView().showForm(fsp);
            } else if (RIGHT_DELDIMTAB.equals(key) || LEFT_DELDIMTAB.equals(key)) {
                // A missing or "[]" key list means no added tab can be deleted.
                String dimTabKeysJson = this.getPageCache().get(PGCACHE_DIMTABKEYS);
                if (dimTabKeysJson == null || "[]".equals(dimTabKeysJson)) {
                    this.getView().showTipNotification(ResManager.loadKDString("没有“权限控制类型”页签可删除。","MultiDimAssignPermPlugin_19",SYSTEM_TYPE,new Object[0]));
                    return;
                }
                // Set before the deletion check so that the next left-grid rebind keeps the right
                // entry. It is set even when the deletion is refused and stays until the next
                // rebind consumes it.
                this.getPageCache().put("pgcache_skip", "true");
                EntryGrid entryGrid = (EntryGrid) getCurControl(DIM_ENTRYGRID);
                EntryData entryData = entryGrid.getEntryData();
                if (entryData != null) {
                    DynamicObject[] dataEntitys = entryData.getDataEntitys();
                    // A tab is deleted only when the current dimension entry is empty. A null
                    // EntryData leaves both the tab and the message untouched.
                    if (dataEntitys.length != 0) {
                        this.getView().showTipNotification(ResManager.loadKDString("当前页签下存在分配的权限数据，请先清除权限数据。","MultiDimAssignPermPlugin_20",SYSTEM_TYPE,new Object[0]));
                    } else {
                        this.delDimTab(tab, tab.getCurrentTab());
                    }
                }
            }
        }
    }
    
    /**
     * 有效期或包含下级字段变更后，校验管理员管辖范围并记录修改
     * @param e
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Reacts only to the start time, end time and include-subordinate fields of either layout.
        String name = e.getProperty().getName();
        if (DIM_STARTTIME.equals(name) || this.PROP_STARTTIME.equals(name) || DIM_ENDTIME.equals(name) || this.PROP_ENDTIME.equals(name) || DIM_INCLUDESUBORG.equals(name) || this.PROP_INCLUDESUBORG.equals(name)) {
            // The "skip" marker comes from a rollback further down. Reverting a value fires this
            // event again, and the marker makes that pass a no-op once.
            if (this.getPageCache().get("skip") != null) {
                this.getPageCache().remove("skip");
                return;
            }

            EntryGrid leftEg = (EntryGrid) getCurControl(LEFT_ENTRYGRID);
            String leftPropKey = (String) getCurControl(LEFT_ENTRYDATAKEY);
            int[] leftSelRows = leftEg.getSelectRows();
            // Edits are recorded against exactly one selected left row; with any other selection
            // the change stays only in the grid.
            if(leftSelRows.length != 1)
                return;

            // Only the first change is handled, and the right row it targets is the row of that
            // change.
            ChangeData changeData = e.getChangeSet()[0];
            Object newValue = changeData.getNewValue();
            Object oldValue = changeData.getOldValue();
            int rowIndex = e.getChangeSet()[0].getRowIndex();

            String opName;
            if(DIM_STARTTIME.equals(name) || this.PROP_STARTTIME.equals(name) || DIM_ENDTIME.equals(name) || this.PROP_ENDTIME.equals(name)){
                opName = ResManager.loadKDString("设置有效期","MultiDimAssignPermPlugin_21",SYSTEM_TYPE,new Object[0]);
            }else{
                opName = ResManager.loadKDString("设置包含下级","MultiDimAssignPermPlugin_22",SYSTEM_TYPE,new Object[0]);
            }
            // Checks org scope first, which applies only when dimtype is "bos_org". A refusal
            // restores the old value with "skip" set, so the restore is not recorded.
            boolean setCancel = this.checkAdminChargeAndHint(opName, true);
            if(setCancel) {
                this.getPageCache().put("skip", "true");
                this.getModel().setValue(name, oldValue, rowIndex);
                return;
            }
            // On perm_roleassignuser_multi the selected prop rows are also checked against the
            // admin's user scope.
            String formId = this.getView().getFormShowParameter().getFormId();
            if ("perm_roleassignuser_multi".equals(formId)) {
                setCancel = this.checkAdminChargeAndHint(opName, false);
                if (setCancel) {
                    this.getPageCache().put("skip", "true");
                    this.getModel().setValue(name, oldValue, rowIndex);
                    return;
                }
            }

            // The changed flag is set before the cache lookup, so an unrecorded edit still
            // triggers the unsaved-data prompts.
            this.getPageCache().put(PGCACHE_DATACHANGED, "true");
            String rightPropKey = (String) getCurControl(RIGHT_ENTRYDATAKEY);
            String curDimType = (String) this.getModel().getValue("dimtype");

            DynamicObject dynamicObject = (DynamicObject) getModel().getValue(leftPropKey, leftSelRows[0]);
            Object leftId = dynamicObject.getPkValue();

            List<DimUserEdit> loadedAndModifiedData = getLoadedAndModifiedDataByLeftId(leftId);
            // 没有已加载的数据时不处理
            if (loadedAndModifiedData.isEmpty())
                return;

            // The right row at the change's row index gives the id used to find the matching
            // cached records.
            DynamicObject rightObj = (DynamicObject)getModel().getValue(rightPropKey, rowIndex);
            Object pkValue = rightObj.getPkValue();
            boolean isLeftDim = Boolean.parseBoolean(getView().getPageCache().get(PGCACHE_ISLEFTDIM));
            // Matches records by dim id in the right-dimension view and by prop id in the
            // left-dimension view, and only those of the current dim type.
            for (DimUserEdit dimUserEdit : loadedAndModifiedData) {
                Object id = null;
                if (!isLeftDim) {
                    id = dimUserEdit.getDimId();
                } else {
                    if (USER.equals(this.propKey))
                        id = dimUserEdit.getUserId();
                    else if (ROLE.equals(this.propKey))
                        id = dimUserEdit.getRoleId();
                    else if (USRGRP.equals(this.propKey))
                        id = dimUserEdit.getUsrGrpId();
                }

                if (pkValue.equals(id)) {
                    String dimType = dimUserEdit.getDimType();
                    if (!curDimType.equals(dimType))
                        continue;

                    DimUserEdit.DataStatus dataStatus = dimUserEdit.getDataStatus();
                    if (!DimUserEdit.DataStatus.INSERT.equals(dataStatus))
                        dimUserEdit.setDataStatus(DimUserEdit.DataStatus.UPDATE);

                    // Copies the new value into the matching record field, casting to Date for the
                    // time fields and to Boolean for include-subordinate.
                    if(DIM_STARTTIME.equals(name) || this.PROP_STARTTIME.equals(name)){
                        dimUserEdit.setStartTime((Date)newValue);
                    }else if(DIM_ENDTIME.equals(name) || this.PROP_ENDTIME.equals(name)){
                        dimUserEdit.setEndTime((Date)newValue);
                    }else{
                        dimUserEdit.setIncludeSub((Boolean)newValue);
                    }
                }
            }
            recordLoadedAndModifiedDataToCache(leftId, loadedAndModifiedData);
        }
    }

    /**
     *  左维度视图且左侧未选中数据时提示并返回null，否则返回属性分录中的id集合
     */
    protected Set<String> validateOrGetCurData(){
        // The null result is the failure signal, so callers must check it before using the id set.
        boolean isLeftDim = Boolean.parseBoolean(this.getView().getPageCache().get(PGCACHE_ISLEFTDIM));
        EntryGrid leftEg = (EntryGrid)this.getCurControl(LEFT_ENTRYGRID);
        int[] selIndexs = leftEg.getEntryState().getSelectedRows();
        // The tip names the current control type when one is found for dimtype; otherwise it asks
        // the user to add an authorization scope first.
        if(isLeftDim && selIndexs.length == 0){
            DynamicObject curCtrlTypeObj = QueryServiceHelper.queryOne("perm_ctrltype", "name",
                    new QFilter[]{new QFilter("bizobjectid", "=", this.getModel().getValue("dimtype"))});
            if (curCtrlTypeObj == null)
                getView().showErrorNotification(ResManager.loadKDString("请先新增授权范围。","MultiDimAssignPermPlugin_10",SYSTEM_TYPE,new Object[0]));
            else
                getView().showErrorNotification(ResManager.loadKDString("当前未选择“%s”。","MultiDimAssignPermPlugin_9",SYSTEM_TYPE,new Object[]{curCtrlTypeObj.getString("name")}));

            return null;
        }
        // Otherwise returns the ids in the active prop entry, in either view.
        return PermFormCommonUtil.getAllListIdSet(this.getModel(), (String)getCurControl(PROP_ENTRYGRIDKEY), (String)getCurControl(PROP_ENTRYDATAKEY));
    }

    /**
     * 校验数据是否有过改变，有改变时弹出确认框
     *
     * @param callBackId 确认回调标识
     */
    protected boolean ifDataChanged(String callBackId){
        // When changes are pending, shows a Yes/No confirm whose callback id later routes
        // confirmCallBack, and returns true so the caller cancels its own action. An unlisted id
        // gets an empty message.
        String dataChanged = this.getPageCache().get(PGCACHE_DATACHANGED);
        if("true".equals(dataChanged)){
            String info ="";
            switch (callBackId){
                case CALLBCKID_CLOSE:
                    info = ResManager.loadKDString("数据已经改变，是否继续退出？","MultiDimAssignPermPlugin_23",SYSTEM_TYPE,new Object[0]);
                    break;
                case CALLBCKID_ROLENUM:
                    info = ResManager.loadKDString("数据已经改变，是否继续切换角色？","MultiDimAssignPermPlugin_24",SYSTEM_TYPE,new Object[0]);
                    break;
                case CALLBCKID_USER:
                    info = ResManager.loadKDString("数据已经改变，是否继续切换用户？","MultiDimAssignPermPlugin_25",SYSTEM_TYPE,new Object[0]);
                    break;
                case CALLBCKID_USRGRP:
                    info = ResManager.loadKDString("数据已经改变，是否继续切换用户组？","MultiDimAssignPermPlugin_26",SYSTEM_TYPE,new Object[0]);
                    break;
                default:
                    break;
            }
            ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(callBackId, this);
            this.getView().showConfirm(info, MessageBoxOptions.YesNo, confirmCallBacks);
            return true;
        }
        return false;
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        // Acts only on Yes; any other answer leaves the pending changes and the current state
        // unchanged.
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        MessageBoxResult result = messageBoxClosedEvent.getResult();

        if(!result.equals(MessageBoxResult.Yes)){
            return;
        }

        switch (callBackId) {
            // Closing releases the edit locks before the form is closed.
            case CALLBCKID_CLOSE:
                release();
                PermFormCommonUtil.closeClientForm(this.getView());
                break;
            case CALLBCKID_USER:
                // Clears the changed flag before re-clicking the F7, so the F7 guard's
                // ifDataChanged check passes this time.
                this.getPageCache().remove(PGCACHE_DATACHANGED);
                BasedataEdit userF7 = (BasedataEdit) this.getControl(USER);
                userF7.click();
                break;
            case CALLBCKID_ROLENUM:
                this.getPageCache().remove(PGCACHE_DATACHANGED);
                BasedataEdit roleF7 = (BasedataEdit) this.getControl(ROLE);
                roleF7.click();
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        // Pending changes cancel the close and show the confirm. Without pending changes, the
        // locks are released here.
        if (ifDataChanged(CALLBCKID_CLOSE))
            e.setCancel(true);
        else{
            release();
        }
    }

    private void release() {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        // Locks are released only when the form was opened in EDIT status.
        if(formShowParameter.getStatus().equals(OperationStatus.EDIT)) {
            if (USER.equals(this.propKey) || USRGRP.equals(this.propKey)) {
                // For user and user-group forms, the role id is the page id text before the first
                // "-"; for example, "r1-abc" gives "r1".
                String roleId = this.getView().getPageId().split("-")[0];
                if (USER.equals(propKey))
                    MutexHelper.release("perm_role",OPER_KEY_DONOTHING_ROLEASSIGNORGUSER, roleId);
                else
                    MutexHelper.release("perm_role",OPER_KEY_DONOTHING_ROLEASSIGNORGUSRGRP, roleId);
            }else if(ROLE.equals(this.propKey)){
                // For role forms, the id is the third "|" segment of the page id; for example,
                // "a|b|123" gives "123".
                String[] pageInfo = this.getView().getPageId().split("\\|");
                String userId = pageInfo[2];
                String formId = formShowParameter.getFormId();
                // On the user form the user lock is released and the user is also removed from the
                // editing list. Other role forms release the user-group lock with that id.
                if ("perm_userassignrole_multi".equals(formId)) {
                    MutexHelper.release("bos_usergroup_user",OPER_KEY_ASSIGNROLE, userId);
                    UserHelper.delEditingPermUserId(Lists.<String>newArrayList(userId + ""));
                } else {
                    MutexHelper.release("bos_usrgrp",OPER_KEY_ASSIGNROLE, userId);
                }
            }
        }
    }

    /**
     *  获取左侧分录已有数据的id集合，优先取页面缓存，否则从数据库查询并缓存
     *
     * @param prop 属性类型
     * @param dimType 维度类型
     */
    protected List<String> getLeftEntryDataIds(String prop, String dimType){
        // The cache key follows the view: the dimtype value in the left-dimension view, otherwise
        // prop. A cached list is returned without a query, so edits stored by callers take
        // precedence over the database.
        String key = Boolean.parseBoolean(this.getView().getPageCache().get(PGCACHE_ISLEFTDIM)) ? (String) this.getModel().getValue(DIMTYPE) : prop;
        String leftEntryDataIdsJson = this.getPageCache().get(PGCACHE_LEFTENTRYDATAIDS + "_" + key);
        if(StringUtils.isNotEmpty(leftEntryDataIdsJson)){
            return JSON.parseArray(leftEntryDataIdsJson, String.class);
        }
        // Fills a set from the database, with ids kept as strings, so duplicates from the queries
        // collapse.
        Set<String> leftEntryDataIds = new HashSet<>(10);
        if (ROLE.equals(prop)) {
            // For prop ROLE, the "curFormIsUsrGrp" cache entry decides whether the header holds a
            // user (entry absent) or a user group.
            String curFormIsUsrGrp = this.getPageCache().get("curFormIsUsrGrp");
            if (StringUtils.isEmpty(curFormIsUsrGrp)) {
                DynamicObject user = (DynamicObject)getModel().getValue(USER);
                // With no header value, an empty list is returned and nothing is cached.
                if (user == null)
                    return new ArrayList<>(1);
                long userId = user.getLong("id");
                // Without a dim type, the query returns role ids whose dim type joins a control
                // type with fsystreefilter '1'. With a dim type, it returns the dimension ids of
                // that type.
                if (StringUtils.isEmpty(dimType)) {
                    String sql = "select ur.froleid from t_perm_userrole ur join t_perm_ctrltype ct on (ur.fdimtype = ct.fbizobjectid and ct.fsystreefilter = '1') where ur.fuserid = ?";
                    leftEntryDataIds = DB.query(DBRoute.permission, sql, new Object[]{userId}, resultSet -> {
                        Set<String> tempResult = new HashSet<>(10);
                        while (resultSet.next()) {
                            tempResult.add(resultSet.getString("froleid"));
                        }
                        return tempResult;
                    });
                } else {
                    String sql = "select forgid from t_perm_userrole where fdimtype = ? and fuserid = ?";
                    leftEntryDataIds = DB.query(DBRoute.permission, sql, new Object[]{dimType, userId}, resultSet -> {
                        Set<String> tempResult = new HashSet<>(10);
                        while (resultSet.next()) {
                            tempResult.add(resultSet.getLong("forgid") + "");
                        }
                        return tempResult;
                    });
                }
            } else {
                // The user-group branch follows the same pattern against t_perm_usrgrprole, keyed
                // by the user-group id.
                DynamicObject usrGrp = (DynamicObject)getModel().getValue(USRGRP);
                if(usrGrp == null)
                    return new ArrayList<>(1);
                long usrGrpId = usrGrp.getLong("id");
                if (StringUtils.isEmpty(dimType)) {
                    String sql = "select ugr.froleid from t_perm_usrgrprole ugr join t_perm_ctrltype ct on (ugr.fdimtype = ct.fbizobjectid and ct.fsystreefilter = '1') where ugr.fusrgrpid = ?";
                    leftEntryDataIds = DB.query(DBRoute.permission, sql, new Object[]{usrGrpId}, resultSet -> {
                        Set<String> tempResult = new HashSet<>(10);
                        while (resultSet.next()) {
                            tempResult.add(resultSet.getString("froleid"));
                        }
                        return tempResult;
                    });
                } else {
                    String sql = "select fdimid from t_perm_usrgrprole where fdimtype = ? and fusrgrpid = ?";
                    leftEntryDataIds = DB.query(DBRoute.permission, sql, new Object[]{dimType, usrGrpId}, resultSet -> {
                        Set<String> tempResult = new HashSet<>(10);
                        while (resultSet.next()) {
                            tempResult.add(resultSet.getLong("fdimid") + "");
                        }
                        return tempResult;
                    });
                }
            }
        } else if (USER.equals(prop)) {
            // For prop USER, OrgUserHelper supplies either the role's assigned users (no dim type)
            // or its assigned dimension ids for the given type, which may be absent.
            DynamicObject role = (DynamicObject)getModel().getValue(ROLE);
            if (role == null)
                return new ArrayList<>(1);
            String roleId = role.getString("id");
            if (StringUtils.isEmpty(dimType)) {
                Set<Long> roleAssignUser = OrgUserHelper.getRoleAssignUser(roleId, false);
                leftEntryDataIds = roleAssignUser.stream().map(k -> k + "").collect(Collectors.toSet());
            } else {
                Map<String, Set<Long>> roleAssignDimMap = OrgUserHelper.getRoleAssignDim(roleId, dimType);
                Set<Long> roleAssignDim = roleAssignDimMap.get(dimType);
                if(roleAssignDim != null){
                    leftEntryDataIds = roleAssignDim.stream().map(k -> k + "").collect(Collectors.toSet());
                }
            }
        } else if (USRGRP.equals(prop)) {
            DynamicObject role = (DynamicObject)getModel().getValue(ROLE);
            if(role == null)
                return new ArrayList<>(1);
            String roleId = role.getString("id");
            if (StringUtils.isEmpty(dimType)) {
                String sql = "select ugr.fusrgrpid from t_perm_usrgrprole ugr join t_perm_ctrltype ct on (ugr.fdimtype = ct.fbizobjectid and ct.fsystreefilter = '1') where ugr.froleid = ?";
                leftEntryDataIds = DB.query(DBRoute.permission, sql, new Object[]{roleId},resultSet -> {
                    Set<String> tempResult = new HashSet<>(10);
                    while (resultSet.next()) {
                        tempResult.add(resultSet.getString("fusrgrpid"));
                    }
                    return tempResult;
                });
            } else {
                String sql = "select fdimid from t_perm_usrgrprole where fdimtype = ? and froleid = ?";
                leftEntryDataIds = DB.query(DBRoute.permission, sql, new Object[]{dimType, roleId}, resultSet -> {
                    Set<String> tempResult = new HashSet<>(10);
                    while (resultSet.next()) {
                        tempResult.add(resultSet.getLong("fdimid") + "");
                    }
                    return tempResult;
                });
            }
        }
        // The result is cached and its key recorded, so init and validateBeforeSave can find it.
        // The returned ArrayList is a separate copy that callers may change.
        this.getPageCache().put(PGCACHE_LEFTENTRYDATAIDS + "_" + key, JSON.toJSONString(leftEntryDataIds));
        recordKeysWillBeDeleted("pgcache_leftentrydataids_" + key);
        return new ArrayList<>(leftEntryDataIds);
    }
    
    /**
     * 检查管理员分配范围。
     * @param opName 操作名称 例如：分配组织
     * @param isCheckOrg 是否是检查组织范围。
     * @return 是否需要取消操作
     */
    protected boolean checkAdminChargeAndHint (String opName, boolean isCheckOrg) {
        // Returns true when the calling action must be cancelled. Only admins are checked, and
        // never when the form was opened for the special user.
        boolean setCancel = false;
        long currUserId = RequestContext.get().getCurrUserId();
        boolean adminUser = PermissionServiceHelper.isAdminUser(currUserId);
        if (adminUser && !"true".equals(
                getView().getFormShowParameter().getCustomParam("FormShowParam_ShowForSpecialUser"))) {
            int[] selectRows = new int[0];
            int[][] rows = new int[0][];
            EntryGrid entryGrid;
            if (isCheckOrg) {
                // The org check applies only to the "bos_org" dim type and uses the rows selected
                // in the active dimension grid.
                boolean isOrgDimType = "bos_org".equals(getModel().getValue(DIMTYPE));
                if (!isOrgDimType)
                    return false;

                entryGrid = (EntryGrid) this.getCurControl(DIM_ENTRYGRID);
                selectRows = entryGrid.getSelectRows();
                rows = new PermissionServiceImpl().checkAdminChargeOrgsAndHint(getModel(), getView()
                        , null, (String) getCurControl(DIM_ENTRYDATAKEY), selectRows, currUserId, opName);
            } else {
                // The user check uses the prop grid of the active layout: the right prop entry in
                // the left-dimension view, otherwise the left prop entry.
                boolean isLeftDim = Boolean.parseBoolean(this.getView().getPageCache().get(PGCACHE_ISLEFTDIM));
                entryGrid = (EntryGrid) (isLeftDim ? getControl(RIGHT_PROP_ENTRY) : getControl(LEFT_PROP_ENTRY));
                selectRows = entryGrid.getSelectRows();
                rows = new PermissionServiceImpl().checkAdminChargeUsersAndHint(getModel(), getView()
                        , null, (String) getCurControl(PROP_ENTRYDATAKEY), selectRows, currUserId, opName);
            }
            // When the service's second array is non-null, a multi-row selection is narrowed to
            // rows[0], with its first row focused, or cancelled when rows[0] is null. A single
            // selected row is cancelled outright.
            if (rows[1] != null) {
                if (selectRows.length != 1) {
                    entryGrid.clearEntryState();
                    if (rows[0] != null) {
                        entryGrid.selectRows(rows[0], rows[0][0]);
                    } else {
                        setCancel = true;
                    }
                } else {
                    setCancel = true;
                }
            }
        }
        return setCancel;
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        // Picks an operation name for buttons that need the org-scope check. Dimension delete
        // buttons are checked in both views; prop add/delete and all-include buttons only in the
        // left-dimension view.
        String itemKey = evt.getItemKey();
        String opName = null;
        if(BARITEM_RIGHT_DIM_DELETE.equals(itemKey) || BARITEM_LEFT_DIM_DELETE.equals(itemKey)){
            opName = ResManager.loadKDString("删除","MultiDimAssignPermPlugin_27",SYSTEM_TYPE,new Object[0]);
        }
        boolean isLeftDim = Boolean.parseBoolean(this.getView().getPageCache().get(PGCACHE_ISLEFTDIM));
        if (isLeftDim) {
            if(BARITEM_RIGHT_PROP_ADD.equals(itemKey)){
                opName = ResManager.loadKDString("添加%s","MultiDimAssignPermPlugin_28",SYSTEM_TYPE,new Object[]{this.propName});
            }else if(BARITEM_RIGHT_PROP_DELETE.equals(itemKey)){
                opName = ResManager.loadKDString("删除%s","MultiDimAssignPermPlugin_29",SYSTEM_TYPE,new Object[]{this.propName});
            } else if (itemKey.contains("all_include")) {
                opName = ResManager.loadKDString("设置全分配","MultiDimAssignPermPlugin_30",SYSTEM_TYPE,new Object[]{this.propName});
            } else if (itemKey.contains("all_notinclude")) {
                opName = ResManager.loadKDString("设置全不分配","MultiDimAssignPermPlugin_31",SYSTEM_TYPE,new Object[]{this.propName});
            }
        }
        // Buttons without an operation name pass unchecked. For non-org dim types,
        // checkAdminChargeAndHint returns false, so nothing is cancelled.
        if(opName == null)
            return;
        evt.setCancel(checkAdminChargeAndHint(opName,true));
    }

    /**
     * 左侧维度分录添加根组织并选中
     *
     * @param dataModel
     */
    protected void handleIfIsSingleOrg(IDataModel dataModel, String curCtrlType) {
        // The new row is created before the root org is resolved; when no dimension is found for
        // it, the created row stays empty.
        int newRowIndex = dataModel.createNewEntryRow(LEFT_DIM_ENTRY);
        Long rootOrgId = OrgUnitServiceHelper.getRootOrgId();
        List<Long> orgIdList = new ArrayList<>(1);
        orgIdList.add(rootOrgId);
        Map<Object, DynamicObject> dimMap = IsoDimHelper.getDimDynMap(orgIdList, curCtrlType, null);
        DynamicObject dimObj = dimMap.get(rootOrgId);
        if (null == dimObj)
            return;
        dataModel.setValue(LEFT_DIMTYPE, curCtrlType, newRowIndex);
        dataModel.setValue(LEFT_DIMNUM, rootOrgId, newRowIndex);
        dataModel.setValue(LEFT_DIMNAME, dimObj.getString("name"), newRowIndex);
        // Sets the entry's current row to the new row, then selects the first left row and fires
        // its row click.
        dataModel.setEntryCurrentRowIndex(LEFT_DIM_ENTRY, newRowIndex);
        getView().updateView(LEFT_DIM_ENTRY);
        selFirstRowInLeftEg();
    }

    /**
     * 选择左侧的第一行
     */
    protected void selFirstRowInLeftEg() {
        // Selects row 0 and fires its row-click handler; an empty entry is left without a
        // selection.
        EntryGrid leftEg = (EntryGrid)this.getCurControl(LEFT_ENTRYGRID);
        int entryCount = this.getModel().getEntryRowCount((String)getCurControl(LEFT_ENTRYGRIDKEY));
        if (entryCount > 0) {
            leftEg.selectRows(0);
            leftEg.entryRowClick(0);
        }
    }

    /**
     * 选中左侧新添加的第一行
     * @param size 新添加的行数
     */
    protected void selFirstRowInLeftEg(int size) {
        // Selects the first of the last size rows; for example, 5 rows after adding 2 selects row
        // 3.
        EntryGrid leftEg = (EntryGrid)this.getCurControl(LEFT_ENTRYGRID);
        int entryCount = this.getModel().getEntryRowCount((String)getCurControl(LEFT_ENTRYGRIDKEY));
        if (entryCount > 0) {
            leftEg.selectRows(entryCount - size);
            leftEg.entryRowClick(entryCount - size);
        }
    }

    /**
     * 在左维度情况下添加维度
     *
     * @param selDimIdSet 选中的维度集合
     */
    protected void addDimsToViewIfLeftDim(Set<String> selDimIdSet) {
        // Reads the cached or queried dimension ids for the current type, so that the new ids can
        // be added to the same list.
        String curDimType = (String) this.getModel().getValue(DIMTYPE);
        List<String> leftEntryDataIds = this.getLeftEntryDataIds(this.propKey, curDimType);
        Map<String, String> loadedAndModifiedDataMap = getLoadedAndModifiedDataMap();
        // The "[]" placeholder marks each new dimension as present without records, so
        // validateBeforeSave blocks saving one that gets no props. putIfAbsent keeps existing
        // records.
        String emptyJson = SerializationUtils.toJsonString(new ArrayList<>(1));
        // Rows are created in bulk between beginInit and endInit, with the view refreshed once
        // afterwards.
        this.getModel().beginInit();
        TableValueSetter vs = new TableValueSetter();
        vs.addField(LEFT_DIMTYPE);
        vs.addField(LEFT_DIMNUM);
        vs.addField(LEFT_DIMNAME);
        List<Long> dimIdList = selDimIdSet.stream().map(Long::valueOf).collect(Collectors.toList());
        Map<Long, Dim> dimMap = IsoDimHelper.getDimMap(dimIdList, curDimType);
        // Ids that IsoDimHelper cannot resolve are skipped: they get no row, no placeholder and no
        // id-list entry.
        for (String dimId : selDimIdSet) {
            Dim dim = dimMap.get(Long.valueOf(dimId));
            if (dim == null) {
                continue;
            }
            vs.addRow(new Object[]{curDimType, dimId, dim.getDimName()});
            loadedAndModifiedDataMap.putIfAbsent(curDimType + "$" + dimId, emptyJson);
            leftEntryDataIds.add(dimId);
        }
        ((AbstractFormDataModel) this.getModel()).batchCreateNewEntryRow(LEFT_DIM_ENTRY, vs);
        this.getModel().endInit();
        this.getPageCache().put(PGCACHE_LOADEDANDMODIFIEDDATAMAP, SerializationUtils.toJsonString(loadedAndModifiedDataMap));
        this.getView().updateView(LEFT_DIM_ENTRY);
        // The list is stored through a HashSet, so an id added twice is kept once.
        this.getPageCache().put("pgcache_leftentrydataids_" + curDimType, JSON.toJSONString(new HashSet<>(leftEntryDataIds)));
        this.recordKeysWillBeDeleted("pgcache_leftentrydataids_" + curDimType);
        // The right prop entry is cleared before the new row is selected, since its rows belonged
        // to the previous left row.
        this.getModel().deleteEntryData(RIGHT_PROP_ENTRY);
        selFirstRowInLeftEg(selDimIdSet.size());
    }

    /**
     * Reads the prop id field that propKey selects; an unrecognized propKey returns null.
     */
    private Object getPropIdInDimUserEdit(DimUserEdit dimUserEdit) {
        if (USER.equals(this.propKey)) {
            return dimUserEdit.getUserId();
        } else if (USRGRP.equals(this.propKey)) {
            return dimUserEdit.getUsrGrpId();
        } else if (ROLE.equals(this.propKey)) {
            return dimUserEdit.getRoleId();
        }
        return null;
    }

    private void setPropIdInDimUserEdit(DimUserEdit dimUserEdit, Object id) {
        if(dimUserEdit == null) {
            return;
        }
        // User and user-group ids are parsed to Long, so they must be numeric text; role ids are
        // stored as strings.
        String idStr = id + "";
        if (USER.equals(this.propKey)) {
            dimUserEdit.setUserId(Long.valueOf(idStr));
        } else if (USRGRP.equals(this.propKey)) {
            dimUserEdit.setUsrGrpId(Long.valueOf(idStr));
        } else if (ROLE.equals(this.propKey)) {
            dimUserEdit.setRoleId(idStr);
        }
    }

    /**
     * 添加维度
     * <p>
     * 左维度视图时直接添加到左侧维度分录；
     * 否则左侧单选时记录到已加载及修改的数据中，多选时记录到批量添加的数据中，再将维度添加到右侧维度分录
     *
     * @param selDimIdSet 选择的维度 id 集合
     */
    protected void addDimsToView(Set<String> selDimIdSet) {
        // In the left-dimension view the chosen dimensions become left rows. Otherwise they are
        // assigned to the selected left prop rows and appended to the right dimension entry.
        boolean isLeftDim = Boolean.parseBoolean(this.getView().getPageCache().get(PGCACHE_ISLEFTDIM));
        String curDimType = (String) this.getModel().getValue(DIMTYPE);
        if (isLeftDim) {
            this.addDimsToViewIfLeftDim(selDimIdSet);
        } else {
            EntryGrid propEg = (EntryGrid)this.getControl(LEFT_PROP_ENTRY);
            int[] selectRows = propEg.getSelectRows();
            // With exactly one left prop row, the chosen dimensions go straight into that row's
            // cached records.
            if (selectRows.length == 1) {
                DynamicObject propEntity = (DynamicObject) getModel().getValue(LEFT_PROP, selectRows[0]);
                Object propId = propEntity.getPkValue();
                List<DimUserEdit> loadedAndModifiedData = getLoadedAndModifiedDataByLeftId(propId);
                List<String> existDimIdList = new ArrayList<>(10);
                Date defalueEndTime = DateUtil.toDate(ENDTIMECONST, "yyyy-MM-dd HH:mm:ss");
                // A chosen dimension that already has a record of the same type is reset to UPDATE
                // with no start time, the default end time and include-subordinate off, rather
                // than duplicated.
                if (!loadedAndModifiedData.isEmpty()) {
                    for (DimUserEdit dimUserEdit : loadedAndModifiedData) {
                        String dimId = dimUserEdit.getDimId() + "";
                        String dimType = dimUserEdit.getDimType();
                        if (curDimType.equals(dimType) && selDimIdSet.contains(dimId)) {
                            dimUserEdit.setDataStatus(DimUserEdit.DataStatus.UPDATE);
                            dimUserEdit.setStartTime(null);
                            dimUserEdit.setEndTime(defalueEndTime);
                            dimUserEdit.setIncludeSub(false);
                            existDimIdList.add(dimId);
                        }
                    }
                }
                // Every chosen dimension without a record gets a new INSERT record carrying the
                // prop id, dim type, dim id and default end time.
                for (String selDimId : selDimIdSet) {
                    if (existDimIdList.contains(selDimId))
                        continue;

                    DimUserEdit dimUserEdit = new DimUserEdit();
                    dimUserEdit.setDataStatus(DimUserEdit.DataStatus.INSERT);
                    setPropIdInDimUserEdit(dimUserEdit, propId);
                    dimUserEdit.setDimType(curDimType);
                    dimUserEdit.setDimId(Long.valueOf(selDimId));
                    dimUserEdit.setEndTime(defalueEndTime);
                    loadedAndModifiedData.add(dimUserEdit);
                }
                recordLoadedAndModifiedDataToCache(propId, loadedAndModifiedData);
            } else {
                // With zero or several left rows selected, the choice is stored as a batch
                // addition instead.
                String jsonMap = this.getPageCache().get(PGCACHE_BATCHADDDATAMAP);
                Map<String, List<String>> batchAddDataMap;
                if (StringUtils.isEmpty(jsonMap)) {
                    batchAddDataMap = new HashMap<>(10);
                } else {
                    batchAddDataMap = SerializationUtils.fromJsonString(jsonMap, Map.class);
                }
                List<String> tempDimIdList = new ArrayList<>(selDimIdSet.size());
                for (String id : selDimIdSet) {
                    tempDimIdList.add(curDimType + "$" + id);
                }
                // For example, prop "user", rows with ids 5 and 6, and dims 10 and 11 of "bos_org"
                // give key "user$5$6" with ["bos_org$10", "bos_org$11"]. With no rows selected the
                // key is just "user".
                StringBuilder batchAddDataKey = new StringBuilder(this.propKey);
                Map<String, String> loadedAndModifiedDataMap = getLoadedAndModifiedDataMap();
                DynamicObjectCollection propEntityCollection = this.getModel().getDataEntity(true).getDynamicObjectCollection(LEFT_PROP_ENTRY);
                for (int row : selectRows) {
                    DynamicObject propEntity = (DynamicObject) propEntityCollection.get(row);
                    Object propId = propEntity.get(this.LEFT_PROP + "_id");
                    batchAddDataKey.append("$").append(propId);
                    String key = this.propKey + "$" + propId;
                    String value = loadedAndModifiedDataMap.get(key);
                    // A "[]" placeholder of a selected row is dropped, since the batch addition
                    // now gives that row content.
                    if ("[]".equals(value)) {
                        loadedAndModifiedDataMap.remove(key);
                    }
                }
                batchAddDataMap.computeIfAbsent(batchAddDataKey.toString(), k -> new ArrayList<>(10)).addAll(tempDimIdList);
                this.getPageCache().put(PGCACHE_BATCHADDDATAMAP, SerializationUtils.toJsonString(batchAddDataMap));
                this.getPageCache().put(PGCACHE_LOADEDANDMODIFIEDDATAMAP, SerializationUtils.toJsonString(loadedAndModifiedDataMap));
            }


            // In both cases the resolved dimensions are appended to the right dimension entry. Ids
            // without a Dim get no row.
            this.getModel().beginInit();
            TableValueSetter vs = new TableValueSetter();
            vs.addField(RIGHT_DIMTYPE);
            vs.addField(RIGHT_DIMNUM);
            vs.addField(RIGHT_DIMNAME);
            List<Long> dimIdList = selDimIdSet.stream().map(Long::valueOf).collect(Collectors.toList());
            Map<Long, Dim> dimMap = IsoDimHelper.getDimMap(dimIdList, curDimType);
            for (Map.Entry<Long, Dim> entry : dimMap.entrySet()) {
                Dim dim = entry.getValue();
                if (dim != null) {
                    vs.addRow(new Object[]{curDimType, entry.getKey(), dim.getDimName()});
                }
            }
            ((AbstractFormDataModel) this.getModel()).batchCreateNewEntryRow(RIGHT_DIM_ENTRY, vs);
            this.getModel().endInit();
            this.getView().updateView(RIGHT_DIM_ENTRY);
        }
    }

    /**
     * 添加属性
     * 右维度视图时添加到左侧属性分录；
     * 否则左侧单选维度时记录到已加载及修改的数据中，多选时记录到批量添加的数据中，再将属性添加到右侧属性分录
     *
     * @param selPropIdSet 选的属性的id集合
     */
    protected void addPropsToView(Set<String> selPropIdSet) {
        // Mirrors addDimsToView with the sides swapped. In the right-dimension view the chosen
        // props become left rows; otherwise they are assigned to the selected left dimension rows.
        boolean isLeftDim = Boolean.parseBoolean(this.getView().getPageCache().get(PGCACHE_ISLEFTDIM));
        String curDimType = (String) this.getModel().getValue(DIMTYPE);
        if (!isLeftDim) {
            // The null dim type makes getLeftEntryDataIds load prop ids, cached under propKey.
            List<String> leftEntryDataIds = this.getLeftEntryDataIds(this.propKey, null);
            Map<String, String> loadedAndModifiedDataMap = getLoadedAndModifiedDataMap();
            String emptyJson = SerializationUtils.toJsonString(new ArrayList<>(1));
            this.getModel().beginInit();
            TableValueSetter vs = new TableValueSetter();
            vs.addField(LEFT_PROP);
            for (String selPropId : selPropIdSet) {
                vs.addRow(new Object[]{selPropId});
                // Each new prop gets a "[]" placeholder, so a prop left without dimensions blocks
                // the save. Existing records are kept by putIfAbsent.
                loadedAndModifiedDataMap.putIfAbsent(this.propKey + "$" + selPropId, emptyJson);
                leftEntryDataIds.add(selPropId);
            }
            ((AbstractFormDataModel) this.getModel()).batchCreateNewEntryRow(LEFT_PROP_ENTRY, vs);
            this.getModel().endInit();
            this.getPageCache().put(PGCACHE_LOADEDANDMODIFIEDDATAMAP, SerializationUtils.toJsonString(loadedAndModifiedDataMap));
            this.getView().updateView(LEFT_PROP_ENTRY);
            this.getPageCache().put("pgcache_leftentrydataids_" + this.propKey, JSON.toJSONString(new HashSet<>(leftEntryDataIds)));
            this.recordKeysWillBeDeleted("pgcache_leftentrydataids_" + this.propKey);
            // The right dimension entry is cleared before the first new left row is selected.
            this.getModel().deleteEntryData(RIGHT_DIM_ENTRY);
            selFirstRowInLeftEg(selPropIdSet.size());
        }else{
            EntryGrid dimEg = (EntryGrid) this.getControl(LEFT_DIM_ENTRY);
            int[] selectRows = dimEg.getSelectRows();
            // With one left dimension row, chosen props that already have a record are reset to
            // UPDATE with default times and include-subordinate off. The others become INSERT
            // records of that dimension.
            if (selectRows.length == 1) {
                DynamicObject dimEntity = (DynamicObject) getModel().getValue(LEFT_DIMNUM, selectRows[0]);
                Long dimId = (Long) dimEntity.getPkValue();
                List<DimUserEdit> loadedAndModifiedData = getLoadedAndModifiedDataByLeftId(dimId);
                List<String> existPropIdList = new ArrayList<>(10);
                Date defalueEndTime = DateUtil.toDate(ENDTIMECONST, "yyyy-MM-dd HH:mm:ss");
                if (!loadedAndModifiedData.isEmpty()) {
                    for (DimUserEdit dimUserEdit : loadedAndModifiedData) {
                        String propId = getPropIdInDimUserEdit(dimUserEdit) + "";
                        if (selPropIdSet.contains(propId)) {
                            dimUserEdit.setDataStatus(DimUserEdit.DataStatus.UPDATE);
                            dimUserEdit.setStartTime(null);
                            dimUserEdit.setEndTime(defalueEndTime);
                            dimUserEdit.setIncludeSub(false);
                            existPropIdList.add(propId);
                        }
                    }
                }
                for (String selPropId : selPropIdSet) {
                    if (existPropIdList.contains(selPropId))
                        continue;

                    DimUserEdit dimUserEdit = new DimUserEdit();
                    dimUserEdit.setDataStatus(DimUserEdit.DataStatus.INSERT);
                    dimUserEdit.setDimId(dimId);
                    dimUserEdit.setDimType(curDimType);
                    setPropIdInDimUserEdit(dimUserEdit, selPropId);
                    dimUserEdit.setEndTime(defalueEndTime);
                    loadedAndModifiedData.add(dimUserEdit);
                }
                recordLoadedAndModifiedDataToCache(dimId, loadedAndModifiedData);
            } else {
                // With several dimension rows, the batch key is the dim type plus each row's id.
                // For example, "bos_org" with rows 10 and 11 and prop "role" ids r1 and r2 gives
                // "bos_org$10$11" with ["role$r1", "role$r2"].
                String jsonMap = this.getPageCache().get(PGCACHE_BATCHADDDATAMAP);
                Map<String, List<String>> batchAddDataMap;
                if (StringUtils.isEmpty(jsonMap)) {
                    batchAddDataMap = new HashMap<>(10);
                } else {
                    batchAddDataMap = SerializationUtils.fromJsonString(jsonMap, Map.class);
                }
                StringBuilder batchAddDataKey = new StringBuilder(curDimType);
                List<String> tempPropIdList = new ArrayList<>(selPropIdSet.size());
                for (String id : selPropIdSet) {
                    tempPropIdList.add(this.propKey + "$" + id);
                }
                Map<String, String> loadedAndModifiedDataMap = getLoadedAndModifiedDataMap();
                DynamicObjectCollection dimEntityCollection = this.getModel().getDataEntity(true).getDynamicObjectCollection(LEFT_DIM_ENTRY);
                for (int row : selectRows) {
                    DynamicObject dimEntity = (DynamicObject) dimEntityCollection.get(row);
                    // The id comes from the row's "left_dimnum_id" field; a matching "[]"
                    // placeholder is dropped, since the batch gives that row content.
                    Long dimId = dimEntity.getLong("left_dimnum_id");
                    batchAddDataKey.append("$").append(dimId);
                    String key = curDimType + "$" + dimId;
                    String value = loadedAndModifiedDataMap.get(key);
                    if ("[]".equals(value)) {
                        loadedAndModifiedDataMap.remove(key);
                    }
                }
                batchAddDataMap.computeIfAbsent(batchAddDataKey.toString(), k -> new ArrayList<>(10)).addAll(tempPropIdList);
                this.getPageCache().put(PGCACHE_BATCHADDDATAMAP, SerializationUtils.toJsonString(batchAddDataMap));
                this.getPageCache().put(PGCACHE_LOADEDANDMODIFIEDDATAMAP, SerializationUtils.toJsonString(loadedAndModifiedDataMap));
            }
            // In both cases the chosen props are appended to the right prop entry in one bulk
            // creation, followed by a single view refresh.
            this.getModel().beginInit();
            TableValueSetter vs = new TableValueSetter();
            vs.addField(RIGHT_PROP);
            for (String propId : selPropIdSet) {
                vs.addRow(new Object[]{propId});
            }
            ((AbstractFormDataModel) this.getModel()).batchCreateNewEntryRow(RIGHT_PROP_ENTRY, vs);
            this.getModel().endInit();
            this.getView().updateView(this.RIGHT_PROP_ENTRY);
        }
    }

}
