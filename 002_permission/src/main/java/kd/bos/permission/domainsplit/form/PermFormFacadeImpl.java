/*
 * Decides whether the current user may run a form operation and records any denial in the
 * operation's result. hasRight takes the operation and its context from a parameter map, copies
 * them into instance fields, infers a permission item when none is bound, and then sends list
 * views, bill views and other forms to their own checks. Those checks take the permission
 * dimension (organization, basic data or none) from entity metadata, call PermissionService for
 * one dimension value or for a batch, and for some permission items also match data rules against
 * the selected primary keys. Each denial becomes a fatal error under the "permission" key in the
 * shared OperationResult and is written as an over-permission log entry. All helpers read the
 * fields that hasRight fills, so hasRight must run first, and an instance holds the state of one
 * check at a time.
 */
package kd.bos.permission.domainsplit.form;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.IBillView;
import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.devportal.api.BizAppService;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.PermissionControlType;
import kd.bos.entity.QueryEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.Save;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.entity.validate.ValidationErrorInfo;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.facade.FacadeResult;
import kd.bos.facade.form.IFormLifecycleFacade;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.events.BeforeDoCheckDataPermissionArgs;
import kd.bos.form.operate.Copy;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operate.Modify;
import kd.bos.form.operate.New;
import kd.bos.form.operate.View;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.log.api.AppLogInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.PermissionService;
import kd.bos.permission.cache.helper.EntityMapHelper;
import kd.bos.permission.cache.helper.OrgHelper;
import kd.bos.permission.cache.helper.OrgViewSchemaHelper;
import kd.bos.permission.cache.helper.PermItemHelper;
import kd.bos.permission.cache.model.Org;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.model.CheckDimObjParam;
import kd.bos.service.ServiceFactory;
import kd.bos.service.TimeService;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.utils.DbTypeConverter;
import kd.bos.utils.LogPrintUtil;
import kd.bos.utils.SecurityTypeEnum;

public class PermFormFacadeImpl implements IFormLifecycleFacade {

    private static Log log = LogFactory.getLog(PermFormFacadeImpl.class);

    /**
     * Key under which every denial in this class is added to the result's validate errors.
     */
    private static final String PERMISSION = "permission";
    /**
     * Resource project passed to ResManager.loadKDString when loading the localized messages
     * below.
     */
    private static final String SYSTEM = "bos-mservice-permission";

    /**
     * The fields from here to listSelectedData are filled at the start of hasRight; the helpers
     * read them instead of taking parameters, so they must not be called before hasRight.
     */
    private FormOperate formOperate = null;
    private IFormView formView = null;
    private OperateOption option = null;
    private OperationResult operationResult = null;
    /**
     * Used for metadata lookups and every PermissionService call, while entityId is used only for
     * the caption in messages and as the business object in the log.
     */
    private String realEntityId = "";
    /**
     * May be replaced in hasRight by an item inferred from the operation type when the operation
     * binds none.
     */
    private String permissionItemId = "";

    private String operateKey = null;
    private boolean needSelectData = false;
    private LocaleString operateName = null;
    private String entityId = "";
    /**
     * Only used as the organization of log entries; buildLogInfo falls back to the request's
     * organization when it is null or 0.
     */
    private Long mainOrgId = null;
    private ListSelectedRowCollection listSelectedData = null;

    /**
     * Filled only by checkRightInListForm when the operation needs selected data.
     */
    private List<ListSelectedRow> checkRightRows = null;

    /**
     * Returns code 1 for allowed and 0 for denied; the details of a denial are written into the
     * OperationResult taken from the map, not into the FacadeResult.
     */
    @Override
    public FacadeResult hasRight(Map<String, Object> parameters) {
        FacadeResult facadeResult = new FacadeResult();
        // Starts as allowed, so every early return below lets the operation pass.
        facadeResult.setCode(1);
        this.formOperate = (FormOperate)parameters.get("formOperate");
        this.formView = formOperate.getView();
        this.operateKey = formOperate.getOperateKey();
        this.option = formOperate.getOption();
        this.entityId = formOperate.getEntityId();
        this.needSelectData = formOperate.needSelectData();
        this.operateName = formOperate.getOperateName();
        this.listSelectedData = formOperate.getListSelectedData();

        // The map must hold permissionItemId, operationResult, realEntityId and mainOrgId with
        // these types, or the casts throw ClassCastException.
        this.permissionItemId = (String)parameters.get("permissionItemId");
        this.operationResult = (OperationResult)parameters.get("operationResult");
        this.realEntityId = (String)parameters.get("realEntityId");
        this.mainOrgId = (Long) parameters.get("mainOrgId");
        log.info("PermFormFacadeImpl.hasRight: begin");
        if (log.isInfoEnabled()) {
            log.info("OperateKey={}, permissionItemId={}", this.operateKey, this.permissionItemId);
        }

        // The checks only run when function permission is controlled for the entity and the entity
        // declares at least one permission item; a null or empty item set passes at once.
        Set<String> permissionItems = EntityMetadataCache.getPermissionItems(this.realEntityId);
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(this.realEntityId);
        // 功能权限未启用则不校验
        if(!mainEntityType.getPermissionControlType().isControlFunction()
                || permissionItems == null || permissionItems.isEmpty()) {
            return facadeResult;
        }
        // 匿名用户则不校验
        if(mainEntityType.getPermissionControlType().isAnonymousUserControl()
                && RequestContext.get().getUserId().equalsIgnoreCase("-1")) {
            // The anonymous-user rule applies only when the entity enables it and the current user
            // id is "-1", ignoring case.
            return facadeResult;
        }
        // 排除已校验功能权限
        boolean isHasRight = Boolean.parseBoolean(this.option.getVariableValue("ishasright", String.valueOf(false)));
        // The option value defaults to "false"; Boolean.parseBoolean is true only for "true"
        // ignoring case, so an operation already marked by an earlier successful pass is not
        // checked again.
        if (isHasRight) {
            log.info("PermFormFacadeImpl.hasRight: option set ishasright = true, pass");
            return facadeResult;
        }
        // 操作未绑定权限项时，按操作类型推断权限项，推断不出则直接返回
        if (StringUtils.isBlank(this.permissionItemId)) {
            // Inference trace: a Save on a record not loaded from the database takes
            // "47156aff000000ac", one loaded from the database takes "4715a0df000000ac"; Modify
            // prefers "4715a0df000000ac" and falls back to "47150e89000000ac"; View takes
            // "47150e89000000ac". Each item is taken only if the entity declares it, so a Save on
            // an entity without it stays blank and passes at the check below.
            if (formOperate instanceof Save) {
                DynamicObject data = formOperate.getView().getModel().getDataEntity(true);
                // getFromDatabase is false for data not yet stored, which is what separates a new
                // record from an edited one here.
                boolean isNew = !data.getDataEntityState().getFromDatabase();
                if (isNew) {
                    if (permissionItems.contains("47156aff000000ac")) {
                        this.permissionItemId  = "47156aff000000ac";
                    }
                } else {
                    if (permissionItems.contains("4715a0df000000ac")) {
                        this.permissionItemId = "4715a0df000000ac";
                    }
                }
            } else if (formOperate instanceof Modify) {
                if (permissionItems.contains("4715a0df000000ac")) {
                    this.permissionItemId = "4715a0df000000ac";
                    log.info("Not found modify permission in OperteContext, reset permissionItemId to PermItemConst.ITEM_MODIFY ");
                } else if (permissionItems.contains("47150e89000000ac")) {
                    this.permissionItemId = "47150e89000000ac";
                    log.info("Not found modify permission in OperteContext, reset permissionItemId to PermItemConst.ITEM_VIEW");
                }
            } else if (formOperate instanceof View) {
                if (permissionItems.contains("47150e89000000ac")) {
                    this.permissionItemId = "47150e89000000ac";
                    log.info("Not found view permission in OperteContext, reset permissionItemId to PermItemConst.ITEM_VIEW");
                }
            }
            if (StringUtils.isBlank(this.permissionItemId)){
                log.info("PermFormFacadeImpl.hasRight: operate does not bind permissionItem, pass checkPerm.");
                return facadeResult;
            }
        }

        // New is checked with the four-argument checkPermission, without any dimension or data
        // rule, and returns before the ishasright marker is set.
        if (this.formOperate instanceof New) {
            long userId = RequestContext.get().getCurrUserId();
            PermissionService permService = (PermissionService)ServiceFactory.getService(PermissionService.class);
            String checkRightAppId = getCheckRightAppId();
            // checkRightAppId may be null when the form shows no check-right app.
            boolean hasPerm = permService.checkPermission(userId, checkRightAppId, this.realEntityId, this.permissionItemId);
            int ret = hasPerm ? 1 : 0;
            if (ret == 0) {
                String msg = this.getNoPermMsg();
                ValidateResult validateResult = new ValidateResult();
                ValidationErrorInfo info = new ValidationErrorInfo("", "", 0, 0, "001",
                        "", msg, ErrorLevel.FatalError);
                validateResult.addErrorInfo(info);

                this.operationResult.setSuccess(false);
                // Denial is reported both on the operation result and through code 0 in the facade
                // result.
                this.operationResult.getValidateResult().addValidateError(PERMISSION, validateResult);
                LogPrintUtil.writeLog(SecurityTypeEnum.OVERPERMISSION, this.buildLogInfo(msg, this.mainOrgId));
                facadeResult.setCode(ret);
            }
            return facadeResult;
        }

        // Marked before dispatching so a later hasRight with the same option passes at the
        // ishasright check; the marker is removed again below when the check fails, so a failed
        // operation is checked again next time.
        this.option.setVariableValue("ishasright", String.valueOf(true));

        // Stores the form's app id in the option variables; nothing in this class reads it back.
        this.option.setVariableValue("currbizappid", this.formView.getFormShowParameter().getAppId());
        // The list type is tested before the bill type, so a view that implements both takes the
        // list path.
        if (this.formView instanceof IListView) {
            this.checkRightInListForm(mainEntityType, this.operationResult);
        } else if (this.formView instanceof IBillView) {
            this.checkRightInBillForm(mainEntityType, this.operationResult);
        } else {
            this.checkRightInDynamicForm(mainEntityType, this.operationResult);
        }

        // The helpers report failure only through operationResult, so its success flag decides the
        // returned code.
        if (!this.operationResult.isSuccess()) {
            this.option.removeVariable("ishasright");
            facadeResult.setCode(0);
            return facadeResult;
        }

        return facadeResult;
    }

    /**
     * Builds the denial text from the caption of entityId and the name of the permission item.
     * When EntityMapHelper maps the entity to a different number, the text also names that entity
     * and its item; for example, entity A mapped to B yields a message asking for the item on B.
     * Any exception from the mapping is logged and the plain message is returned.
     */
    private String getNoPermMsg() {
        String curEntityName = FormMetadataCache.getFormConfig(this.entityId).getCaption().toString();
        String permItemName = PermItemHelper.getPermItemNameById(this.permissionItemId);
        String finalMsg = String.format(ResManager.loadKDString("无“%1$s”的“%2$s”权限，请联系管理员。", "PermFormFacadeImpl_0",
                SYSTEM), curEntityName, permItemName);

        try {
            if (StringUtils.isNotBlank(this.entityId)) {
                // Only the first element of the returned array is used as the entity number that
                // permissions are checked against.
                String newEntityNum = EntityMapHelper.changeCheckPermEntity(this.entityId, null)[0];
                if (!this.entityId.equals(newEntityNum)) {
                    String newEntityName = FormMetadataCache.getFormConfig(newEntityNum).getCaption().toString();
                    finalMsg = String.format(ResManager.loadKDString("无“%1$s”的“%2$s”的权限。“%3$s”已配置代理验权，请联系管理员给予“%4$s”的“%5$s”的权限。", "PermFormFacadeImpl_1",
                                    SYSTEM), curEntityName, permItemName, curEntityName, newEntityName, permItemName);
                }
            }
        } catch (Exception e) {
            // Errors here only affect the wording, so they are logged and do not stop the denial
            // from being reported.
            log.error(e);
        }

        return finalMsg;
    }

    /**
     * 单据视图数据规则校验
     */
    protected int checkRightInBillForm(MainEntityType mainEntityType, OperationResult result) {
        // The function check comes first; the data-rule check only runs when it succeeded, so a
        // denied user does not also get data-rule errors.
        int hasRight = this.checkRightInDynamicForm(mainEntityType, result);
        if (!result.isSuccess()) {
            this.option.removeVariable("ishasright");
            return 0;
        }

        this.doDataRuleCheckInBill(mainEntityType, result);
        return hasRight;
    }

    /**
     * Runs the data-rule check on the single record shown in the bill; with no primary key, such
     * as an unsaved bill, nothing is checked.
     */
    private void doDataRuleCheckInBill(MainEntityType mainEntityType, OperationResult result) {
        if (mainEntityType == null) {
            return;
        }
        Object pkId = null;
        // 优先取单据展示参数中的主键，否则取模型数据的主键
        FormShowParameter showParameter = this.formView.getFormShowParameter();
        // The key given to the bill's show parameter wins over the model's key.
        if (showParameter instanceof BillShowParameter) {
            BillShowParameter billParam = (BillShowParameter)showParameter;
            pkId = billParam.getPkId();
        }
        if (pkId == null) {
            pkId = this.formView.getModel().getDataEntity().getPkValue();
        }

        if (pkId == null){
            return;
        }
        // 将id转换为dataEntityType主键对应的类型
        int dbType = mainEntityType.getPrimaryKey().getDbType();
        pkId = DbTypeConverter.safeConvert(dbType, pkId);

        BeforeDoCheckDataPermissionArgs checkArgs = new BeforeDoCheckDataPermissionArgs(this.formOperate);
        checkArgs.setPkId(pkId);
        // No bill-number map is passed, so a failure here uses the generic data-rule message.
        this.commonCheckDataRule(mainEntityType, result, checkArgs, new Object[]{ pkId }, null);
    }

    /**
     * dynamicForm form or billForm
     */
    protected int checkRightInDynamicForm(MainEntityType mainEntityType, OperationResult result) {

        // Checks one form record against the entity's permission dimension; the result is always
        // 1, and success or failure is read from result.
        long orgId = 0L;
        String dimType = mainEntityType.getPermissionControlType().getDimension();
        String dimFldKey = mainEntityType.getPermissionControlType().getDataDimensionField();
        String dimAssistFldKey = mainEntityType.getPermissionControlType().getDataAssistDimensionField();

        // 维度字段在实体中不存在则忽略
        if (StringUtils.isNotBlank(dimFldKey) && mainEntityType.findProperty(dimFldKey) == null) {
            // A configured field the entity does not have is dropped, so the check falls back as
            // if none were configured.
            dimFldKey = null;
        }
        if (StringUtils.isNotBlank(dimAssistFldKey) && mainEntityType.findProperty(dimAssistFldKey) == null) {
            dimAssistFldKey = null;
        }
        List<CheckDimObjParam> dimObjParamList = new ArrayList<>();
        // One parameter object carries the record's dimension value, assistant dimension value and
        // key to the batch check.
        CheckDimObjParam dimObjParam = new CheckDimObjParam();
        //辅助核算维度
        if (StringUtils.isNotBlank(dimAssistFldKey)) {
            DynamicObject tempAssistObjId = (DynamicObject)this.formView.getModel().getValue(dimAssistFldKey);
            // A blank assistant field value counts as 0.
            long dimAssistObjId = tempAssistObjId == null ? 0L : tempAssistObjId.getLong("id");
            dimObjParam.setAssistDimensionOrg(dimAssistObjId);
        }

        // 维度为业务组织且未设置维度字段时，取主业务组织字段
        if (StringUtils.equalsIgnoreCase(dimType, "DIM_ORG") && StringUtils.isBlank(dimFldKey)
                && StringUtils.isNotBlank(mainEntityType.getMainOrg())) {
            // Example: an organization dimension with no data field and main org field "org" reads
            // the record's "org" value.
            dimFldKey = mainEntityType.getMainOrg();
        }
        // 只有功能权限，取服务类型，DIM_NULL
        if (StringUtils.equalsIgnoreCase(dimType, "DIM_NULL") || StringUtils.isBlank(dimFldKey)) {
            // dimId 0 with a null type is turned into "DIM_NULL" by checkFunctionPermission, a
            // function-only check.
            this.doPermission(result, permissionItemId, 0L, null);
        } else {
            // Reached only with a non-blank field and a type other than "DIM_NULL", so the
            // blank-field test here never holds and only the type decides.
            if (StringUtils.equalsIgnoreCase(dimType, "DIM_ORG") || StringUtils.isBlank(dimFldKey)) {
                DynamicObject orgObject = (DynamicObject)this.formView.getModel().getValue(dimFldKey);
                // The organization id is read from the referenced object's primary key; a blank
                // field gives 0.
                orgId = orgObject == null ? 0L : (long)orgObject.getPkValue();
                dimObjParam.setDimensionOrg(orgId);
                dimObjParam.setId(this.formView.getModel().getDataEntity().getPkValue());
            } else {
                // 获取基础资料维度的值
                DynamicObject tempObjId = (DynamicObject)this.formView.getModel().getValue(dimFldKey);
                // Other dimensions read the referenced object's "id" property instead of its
                // primary key.
                long dimObjId = tempObjId == null ? 0L : tempObjId.getLong("id");
                dimObjParam.setDimensionOrg(dimObjId);
            }
            // Only a positive dimension value is checked in batch; an empty field falls back to a
            // dimension-only check with id 0 and the entity's dimension type.
            if (dimObjParam.getDimensionOrg() != null && dimObjParam.getDimensionOrg() > 0L) {
                dimObjParamList.add(dimObjParam);
                this.doPermissionBatch(result, this.permissionItemId, dimObjParamList, mainEntityType);
            } else {
                //如果维度id为0且不属于“catchAllOrg”则没有权限
                this.doPermission(result, permissionItemId, 0, dimType);
            }
        }
        // Callers must check result.isSuccess(), since the return value does not carry the
        // outcome.
        return 1;
    }

    /**
     * Returns a new list, empty when nothing is selected, so callers can change it freely;
     * subclasses may override it to narrow the rows that are checked.
     */
    protected List<ListSelectedRow> getCheckRightRowsInList() {
        List<ListSelectedRow> list = new ArrayList();
        if (this.listSelectedData != null) {
            list.addAll(this.listSelectedData);
        }
        return list;
    }

    /**
     * Returns 1 when allowed and 0 when denied, and also sets the result; the page-cached
     * verifyOrg branch returns 1 directly, before the function-check outcome or the data rules are
     * looked at.
     */
    protected int checkRightInListForm(MainEntityType mainEntityType, OperationResult result) {

        // Operations that work without a selection check only the entity's dimension type with id
        // 0.
        if (!this.needSelectData) {
            PermissionControlType permissionControlType = mainEntityType.getPermissionControlType();
            String dimType = permissionControlType.getDimension();
            this.doPermission(result, this.permissionItemId, 0L, dimType);
        } else {
            this.checkRightRows = this.getCheckRightRowsInList();
            // A selecting operation with no rows falls back to a function-only check.
            if (CollectionUtils.isEmpty(this.checkRightRows)) {
                this.doPermission(result, this.permissionItemId, 0L, (String)null);
            } else {

                PermissionControlType permissionControlType = mainEntityType.getPermissionControlType();
                String dimType = permissionControlType.getDimension();
                String dimFldKey = permissionControlType.getDataDimensionField();
                String dimAssitFldKey = permissionControlType.getDataAssistDimensionField();
                // 维度字段在实体中不存在则忽略
                if (StringUtils.isNotBlank(dimFldKey) && mainEntityType.findProperty(dimFldKey) == null) {
                    dimFldKey = null;
                }
                if (StringUtils.isNotBlank(dimAssitFldKey) && mainEntityType.findProperty(dimAssitFldKey) == null) {
                    dimAssitFldKey = null;
                }
                // 校验过程中得到的维度值集合
                Set<Long> dimFldValues = new HashSet<>();

                // 前端给过来的核算组织
                IPageCache pageCache = (IPageCache)this.formView.getService(IPageCache.class);
                // The page cache may hold an organization id sent by the client; when present it
                // replaces all per-row dimension values.
                String verifyOrg = pageCache.get("verifyOrg");
                String orgType = dimType;
                // A null, empty or whitespace-only value counts as absent.
                if ((null == verifyOrg || verifyOrg.trim().length() <= 0)) {
                    //维度为业务组织或未设置维度字段时，按业务组织维度处理，并取主业务组织字段
                    if (StringUtils.equalsIgnoreCase(dimType, "DIM_ORG") || StringUtils.isBlank(dimFldKey)) {
                        // orgType can differ from dimType: a blank data field forces the
                        // organization dimension, and if the entity also has no main org field the
                        // field stays blank and the function-only branch runs.
                        orgType = "DIM_ORG";
                        if (StringUtils.isNotBlank(mainEntityType.getMainOrg())) {
                            dimFldKey = mainEntityType.getMainOrg();
                        }
                    }

                    if (!StringUtils.equalsIgnoreCase(orgType, "DIM_NULL") && !StringUtils.isBlank(dimFldKey)) {
                        // 拿到选中的数据id集合
                        Set<Object> pkIds = new HashSet(16);
                        // Duplicate primary keys collapse in the set, so each record is queried
                        // once.
                        for (ListSelectedRow row : this.checkRightRows) {
                            Object pkId = row.getPrimaryKeyValue();
                            pkIds.add(pkId);
                        }
                        QFilter[] filters = new QFilter[1];
                        // A single key uses "=" and several use "in"; the set is never empty here
                        // because checkRightRows is non-empty.
                        if (pkIds.size() == 1) {
                            filters[0] = new QFilter("id", "=", pkIds.iterator().next());
                        } else {
                            filters[0] = new QFilter("id", "in", pkIds.toArray());
                        }
                        // The entity name serves both as the query's algo key and as the entity to
                        // read.
                        String algoKey = mainEntityType.getName();
                        String entityName = mainEntityType.getName();
                        // Example: field "org", assistant "acct" and rows 10 and 11 give select
                        // "id,org,acct" with filter id in [10, 11]; the assistant field is skipped
                        // when blank or equal to the data field.
                        String selectFields = "id";
                        if (StringUtils.isNotBlank(dimFldKey)){
                            selectFields += ("," + dimFldKey);
                        }
                        if (null != dimAssitFldKey && StringUtils.isNotBlank(dimAssitFldKey) && !dimAssitFldKey.equals(dimFldKey)){
                            selectFields += ("," + dimAssitFldKey);
                        }
                        String orderBys = null;


                        // Reads the dimension values from the database rather than from the list
                        // rows, so the stored values are checked.
                        ORM orm = ORM.create();

                        List<CheckDimObjParam> dimObjParamList = new ArrayList<>();
                        // try-with-resources closes the DataSet even when conversion throws.
                        try (DataSet ds = orm.queryDataSet(algoKey, entityName, selectFields, filters, orderBys)) {
                            DynamicObjectCollection objs = orm.toPlainDynamicObjectCollection(ds);
                            // Each row read becomes one batch entry; selected keys with no stored
                            // row yield no entry.
                            for (DynamicObject obj : objs) {
                                CheckDimObjParam dimObjParam = new CheckDimObjParam();
                                // dimFldKey is always non-blank in this branch, so each entry gets
                                // a dimension value and its id.
                                if (StringUtils.isNotBlank(dimFldKey)){
                                    dimObjParam.setDimensionOrg(obj.getLong(dimFldKey));
                                    dimObjParam.setId(obj.get("id"));
                                }
                                if (null != dimAssitFldKey && StringUtils.isNotBlank(dimAssitFldKey) && !dimAssitFldKey.equals(dimFldKey)){
                                    dimObjParam.setAssistDimensionOrg(obj.getLong(dimAssitFldKey));
                                }

                                if (dimObjParam.getDimensionOrg() != null){
                                    dimObjParamList.add(dimObjParam);
                                }
                            }
                        }
                        // When no selected key matched a stored row the list is empty and a
                        // dimension-only check with id 0 and orgType runs instead.
                        if (!dimObjParamList.isEmpty()) {
                            this.doPermissionBatch(result, this.permissionItemId, dimObjParamList, mainEntityType);
                        } else {
                            //如果维度id为0且不属于“catchAllOrg”则没有权限
                            this.doPermission(result, this.permissionItemId, 0L, orgType);
                        }
                    } else {
                        // 只有功能权限，取服务类型，DIM_NULL
                        this.doPermission(result, this.permissionItemId, 0L, null);
                    }

                } else {
                    // Long.parseLong throws NumberFormatException for a non-numeric cached value;
                    // the set only ever holds this one organization.
                    dimFldValues.add(Long.parseLong(verifyOrg));
                    for (Long orgId : dimFldValues) {
                        this.doPermission(result, this.permissionItemId, orgId, null);
                    }
                    return 1;
                }
            }
        }
        // The ishasright marker is removed on failure so the operation is not treated as already
        // checked.
        if (!result.isSuccess()) {
            this.option.removeVariable("ishasright");
            return 0;
        } else {
            // Data rules run only after every function check passed.
            this.doDataRuleCheckInList(mainEntityType, result);
            if (!result.isSuccess()) {
                return 0;
            } else {
                return 1;
            }
        }
    }

    /**
     * list列表数据规则校验
     */
    private void doDataRuleCheckInList(MainEntityType mainEntityType, OperationResult result) {
        // Only operations that need a selection and have one are checked; without a focus row no
        // data rule is checked.
        if (needSelectData && !this.listSelectedData.isEmpty()) {
            // The event carries the whole selection, even when only the focus row is checked
            // below.
            BeforeDoCheckDataPermissionArgs checkArgs = new BeforeDoCheckDataPermissionArgs(this.formOperate);
            checkArgs.setListSelectedData(this.listSelectedData);
            ListSelectedRowCollection listSelectedRows = null;
            if (this.formOperate != null && this.formOperate.getListFocusRow() != null) {
                // 修改操作只校验焦点行
                if ("4715a0df000000ac".equals(this.permissionItemId) && formOperate instanceof Modify){
                    // For this Modify case only the focused row is checked and no bill numbers are
                    // passed, so a failure uses the generic message.
                    Object primaryKeyValue = this.formOperate.getListFocusRow().getPrimaryKeyValue();
                    if(primaryKeyValue != null) {
                        commonCheckDataRule(mainEntityType, result, checkArgs, new Object[]{ primaryKeyValue }, null);
                    }
                } else {
                    // The selection is read again from the operation; hasRight copied the field
                    // from the same call.
                    listSelectedRows = this.formOperate.getListSelectedData();
                    List<Object> primaryKeyValues = new ArrayList<>(listSelectedRows.size());
                    // Duplicate keys keep the last bill number in the map, while the key list
                    // keeps every entry.
                    Map<Object, String> pkBillNoMap = new HashMap<>(listSelectedRows.size());
                    for (ListSelectedRow listSelectedRow : listSelectedRows) {
                        Object primaryKeyValue = listSelectedRow.getPrimaryKeyValue();
                        primaryKeyValues.add(primaryKeyValue);
                        pkBillNoMap.put(primaryKeyValue, listSelectedRow.getBillNo());
                    }
                    // 校验报表类数据权限
                    if (!primaryKeyValues.isEmpty()) {
                        commonCheckDataRule(mainEntityType, result, checkArgs, primaryKeyValues.toArray(), pkBillNoMap);
                    }
                }
            }
        }
    }

    /**
     * 对给定主键的数据进行数据规则校验，不满足时写入校验错误
     */
    private void commonCheckDataRule(MainEntityType mainEntityType, OperationResult result, BeforeDoCheckDataPermissionArgs checkArgs, Object[] primaryKeyValues, Map<Object, String> pkBillNoMap) {
        // 未启用旧数据规则时才进行校验
        if (!hasEnableOldDataRule()) {
            // Plugins may cancel the operation or skip the data check through
            // BeforeDoCheckDataPermissionArgs before the service is called.
            FormViewPluginProxy formViewPluginProxy = (FormViewPluginProxy)this.formView.getService(FormViewPluginProxy.class);
            formViewPluginProxy.fireBeforeCheckDataPermission(checkArgs);

            // A cancel is reported as a fatal error with the plugin's message and stops the
            // data-rule match below.
            if (checkArgs.isCancel()) {
                ValidateResult validateResult = new ValidateResult();
                ValidationErrorInfo info = new ValidationErrorInfo("", "", 0, 0, "001", "", checkArgs.getCancelMessage(), ErrorLevel.FatalError);
                validateResult.addErrorInfo(info);

                result.setSuccess(false);
                result.getValidateResult().addValidateError(PERMISSION, validateResult);
            }
            if (checkArgs.isSkipCheckDataPermission()) {
                // Records the plugin's choice in the operation option's variables.
                this.option.getVariables().put("skipCheckDataPermission", "true");
            }

            // Data rules are matched only for the items accepted by isExtraFormOperate.
            if (!checkArgs.isSkipCheckDataPermission() && !checkArgs.isCancel() && isExtraFormOperate()) {
                long userId = RequestContext.get().getCurrUserId();
                String bizAppId = this.formView.getFormShowParameter().getAppId();
                PermissionService permService = (PermissionService)ServiceFactory.getService(PermissionService.class);
                // Stays empty if matchDataRule throws, so no key is then counted as failing.
                Map<Object, Boolean> pkMatchMap = new HashMap<>(8);
                // 校验数据权限
                boolean existError = false;
                String fatalErrorMsg = null;
                try {
                    // The service returns each primary key mapped to whether it satisfies the
                    // user's data rules for this item.
                    pkMatchMap = permService.matchDataRule(userId, bizAppId, mainEntityType.getName(), this.permissionItemId, new QFilter[] {new QFilter("id", "in", primaryKeyValues)}, null);
                } catch (KDException e) {
                    // Only the unsupported-view code is turned into a notification and an error;
                    // other coded exceptions are rethrown, and an exception without a code leaves
                    // the map empty.
                    ErrorCode errorCode = e.getErrorCode();
                    if (errorCode != null) {
                        if ("ERR_DATARULE_NOT_SUPPORTED_NOTVIEW_MULBD".equals(errorCode.getCode())) {
                            fatalErrorMsg = errorCode.getMessage();
                            formView.showErrorNotification(fatalErrorMsg);
                            existError = true;
                        } else {
                            throw e;
                        }
                    }
                }

                String entityName = mainEntityType.getDisplayName().getLocaleValue();
                // The bill count is the number of checked keys, not the number that failed.
                result.setBillCount(primaryKeyValues.length);

                ValidateResult validateResult = new ValidateResult();
                List<Object> errorBillNos = new ArrayList<>(primaryKeyValues.length);
                // Example: keys 1, 2 and 3 with 2 unmatched add only the bill number of key 2;
                // without a bill-number map the list stays empty.
                for (Map.Entry<Object, Boolean> entry : pkMatchMap.entrySet()) {
                    Object pkId = entry.getKey();
                    if (!entry.getValue()) {
                        existError = true;
                        if (pkBillNoMap != null){
                            errorBillNos.add(pkBillNoMap.get(pkId));
                        }
                    }
                }

                if (existError) {
                    String errorMsg = null;
                    // Message order: the service's fatal message first, then the list of failing
                    // bill numbers, then the generic denial.
                    if (StringUtils.isNotBlank(fatalErrorMsg)) {
                        errorMsg = fatalErrorMsg;
                    } else if (!errorBillNos.isEmpty()) {
                        String errorBillNosStr = errorBillNos.toString();
                        // Strips the brackets of List.toString, so [A001, A002] becomes "A001,
                        // A002".
                        String substring = errorBillNosStr.substring(1, errorBillNosStr.length() - 1);
                        errorMsg = String.format(ResManager.loadKDString("%1$s失败，只有全部单据满足【%2$s】【%3$s】的数据规则权限才可成功执行。其中有【%4$s】条单据不满足数据规则，具体为：%5$s。", "PermFormFacadeImpl_2",
                                SYSTEM), getLocaleOperateName(), entityName, PermItemHelper.getPermItemNameById(this.permissionItemId), errorBillNos.size(), substring);
                    } else {
                        errorMsg = String.format(ResManager.loadKDString("不能%1$s。您没有【%2$s】【%3$s】的数据规则权限，请联系管理员。", "PermFormFacadeImpl_4",
                                SYSTEM), getLocaleOperateName(), entityName, PermItemHelper.getPermItemNameById(this.permissionItemId));
                    }

                    ValidationErrorInfo info = new ValidationErrorInfo("", "", 0, 0, "errorcode_001", getLocaleOperateName(),
                            errorMsg, ErrorLevel.FatalError);
                    validateResult.addErrorInfo(info);

                    result.setSuccess(false);
                    result.getValidateResult().addValidateError(PERMISSION, validateResult);
                }
            }
        }
    }

    /**
     * Reads the settings row with key 1 from the cache; when the row is missing the old rule
     * counts as enabled, which disables the check in commonCheckDataRule.
     */
    private static boolean hasEnableOldDataRule() {
        DynamicObjectType type = EntityMetadataCache.getDataEntityType("perm_olddataruleenable");
        Map<Object, DynamicObject> rets = BusinessDataReader.loadFromCache(new Object[]{1L}, type, false);
        DynamicObject dObj = rets.get(1L);
        if (dObj == null)
            return true;
        return dObj.getBoolean("enable_olddatarule");
    }

    private void doPermission(OperationResult result, String permissionItemId, long dimId, String dimType) {
        // A result other than 1 is treated as denied.
        int ret = this.checkFunctionPermission(dimId, dimType, permissionItemId);
        if (ret != 1) {
            String msg = this.getNoPermMsg();
            ValidateResult validateResult = new ValidateResult();
            ValidationErrorInfo info = new ValidationErrorInfo("", "",
                    0, 0, "001", "", msg, ErrorLevel.FatalError);
            validateResult.addErrorInfo(info);

            result.setSuccess(false);
            result.getValidateResult().addValidateError(PERMISSION, validateResult);

            // Logged with mainOrgId, not the checked dimension id.
            LogPrintUtil.writeLog(SecurityTypeEnum.OVERPERMISSION, this.buildLogInfo(msg, this.mainOrgId));
        }
    }

    /**
     * The copy check runs first and adds its own error, so an invalid organization is reported
     * once and the permission batch is not called.
     */
    private void doPermissionBatch(OperationResult result, String permissionItemId, List<CheckDimObjParam> dimObjParamList, MainEntityType mainEntityType) {
        if (!this.checkOrgBusiOperValid(result, permissionItemId, dimObjParamList)) {
            return;
        }

        // Keeps the entries as they were sent, so they can be compared with the entries the
        // service returns.
        List<CheckDimObjParam> tempDimObjParamList = new ArrayList(dimObjParamList);
        //校验无权限业务对象集合
        List<CheckDimObjParam> checkList = this.checkFunctionPermissionBatch(permissionItemId, dimObjParamList);
        // For query entities the denial depends on the primary keys of the returned entries; for
        // other entities any returned entry or a null answer denies.
        if (mainEntityType instanceof QueryEntityType){
            // Entries without an id add null, so several such entries collapse into one key.
            Set<Object> pkIds = new HashSet(8);
            for (CheckDimObjParam tempParam : tempDimObjParamList){
                Object pkId = tempParam.getId();
                pkIds.add(pkId);
            }
            // 报表类列表：剩下的主键即为无权限的数据
            if (checkList != null){
                int checkListCount = checkList.size();
                // An empty returned list means every entry is permitted.
                if (checkListCount == 0){
                    return ;
                }
                // removeAll matches entries by CheckDimObjParam.equals; the keys of the entries
                // left, the permitted ones, are removed so only the denied keys remain. Example:
                // entries with ids 1, 2 and 3 and entry 2 returned leave pkIds {2}.
                tempDimObjParamList.removeAll(checkList);
                for (CheckDimObjParam tempParam : tempDimObjParamList){
                    Object pkId = tempParam.getId();
                    pkIds.remove(pkId);
                }
            }

            // 没有权限的
            if (!pkIds.isEmpty()) {
                // A null answer keeps every key in pkIds, so it also denies.
                String msg = this.getNoPermMsg();
                ValidateResult validateResult = new ValidateResult();
                ValidationErrorInfo info = new ValidationErrorInfo("", "",
                        0, 0, "001", "", msg, ErrorLevel.FatalError);
                validateResult.addErrorInfo(info);
                result.setSuccess(false);
                result.getValidateResult().addValidateError(PERMISSION, validateResult);
                LogPrintUtil.writeLog(SecurityTypeEnum.OVERPERMISSION, this.buildLogInfo(msg, this.mainOrgId));
            }
        } else{
            // A null answer is treated as a denial.
            if (checkList == null || !checkList.isEmpty()) {
                String msg = this.getNoPermMsg();
                ValidateResult validateResult = new ValidateResult();
                ValidationErrorInfo info = new ValidationErrorInfo("", "",
                        0, 0, "001", "", msg, ErrorLevel.FatalError);
                validateResult.addErrorInfo(info);

                result.setSuccess(false);
                result.getValidateResult().addValidateError(PERMISSION, validateResult);

                LogPrintUtil.writeLog(SecurityTypeEnum.OVERPERMISSION, this.buildLogInfo(msg, this.mainOrgId));
            }
        }
    }

    /**
     * 组织设置的业务动作权限标识校验结果有效性
     */
    private boolean checkOrgBusiOperValid(OperationResult result, String permissionItemId, List<CheckDimObjParam> dimObjParamList) {
        // The copy check is only used when all the conditions below hold; each failed condition
        // returns true so the normal permission check continues.
        if (!(this.formOperate instanceof Copy)) {//只有复制需要进行结果有效性校验
            return true;
        }
        // Only a single-entry batch is checked, as from one bill; list batches with several rows
        // skip it.
        if (null == dimObjParamList || dimObjParamList.isEmpty() || !Objects.equals(1, dimObjParamList.size())) {
            return true;
        }
        CheckDimObjParam checkDimObjParam = dimObjParamList.get(0);
        if (null == checkDimObjParam) {
            return true;
        }
        Long dimId = checkDimObjParam.getDimensionOrg();
        // A missing or 0 organization has nothing to validate.
        if (null == dimId || Objects.equals(0L, dimId)) {
            return true;
        }
        // Only the item "47156aff000000ac" is checked here.
        if (!"47156aff000000ac".equals(permissionItemId)) {
            return true;
        }
        //只针对组织需要进行校验
        String dimType = EntityMetadataCache.getPermissionControlType(this.realEntityId).getDimension();
        // Both "bos_org" and "DIM_ORG" count as organization dimensions.
        if (!("bos_org".equals(dimType) || "DIM_ORG".equals(dimType))) {
            return true;
        }

        //获取默认受控组织权限视图方案
        String viewNum = PermCommonUtil.getPermOrgViewScheme(this.realEntityId);
        // The organization view follows the entity's permission view scheme.
        long viewId = OrgViewSchemaHelper.getViewId(viewNum);//根据受控组织权限视图方案拿到视图id
        List<Long> filterOrgList = Lists.newArrayList(dimId);
        String orgFunc = PermCommonUtil.getPermOrgFuncId(this.realEntityId);//获取业务实体/单据对应的组织功能id
        boolean orgOK = true;
        // Organization function "01" only needs the organization not to be frozen; other functions
        // need it enabled as well.
        if ("01".equals(orgFunc)) {//组织功能为01时只校验是否冻结
            List<Long> notFreezeList = OrgUnitServiceHelper.filterOrg(filterOrgList, viewId, false, true);//根据视图id和组织功能未冻结的组织子集，无时间参数
            if (!notFreezeList.contains(dimId)) {
                orgOK = false;
            }
        } else {
            List<Long> enableList = OrgUnitServiceHelper.filterOrg(filterOrgList, viewId, true, false);//根据视图id和组织功能已启用的组织子集，无时间参数
            // Example: an organization that is enabled but frozen is still rejected after the
            // second lookup.
            if (enableList.contains(dimId)) {
                List<Long> notFreezeList = OrgUnitServiceHelper.filterOrg(filterOrgList, viewId, false, true);//根据视图id和组织功能未冻结的组织子集，无时间参数
                if (!notFreezeList.contains(dimId)) {
                    orgOK = false;
                }
            } else {
                orgOK = false;
            }
        }

        // Adds its own fatal error and returns false, which makes doPermissionBatch stop.
        if (!orgOK) {//组织状态不正确
            Map<Long, Org> orgMap = OrgHelper.getOrgMap(filterOrgList);
            Org org = (null == orgMap || orgMap.isEmpty()) ? null : orgMap.get(dimId);
            // A missing organization leaves the name empty in the message instead of failing.
            String orgName = (null == org) ? "" : org.getOrgName();
            String msg = ResManager.loadKDString("“%s”已经禁用或职能封存，不能复制。", "PermFormFacadeImpl_5", SYSTEM, orgName);
            ValidateResult validateResult = new ValidateResult();
            ValidationErrorInfo info = new ValidationErrorInfo("", "", 0, 0, "001", "", msg, ErrorLevel.FatalError);
            validateResult.addErrorInfo(info);
            result.setSuccess(false);
            result.getValidateResult().addValidateError("permission", validateResult);
            return false;
        }

        return true;
    }

    /**
     * Builds an over-permission log entry for the current user, app, business object,
     * organization, time, client and operation name.
     */
    protected AppLogInfo buildLogInfo(String msg, Long orgId) {
        AppLogInfo logInfo = new AppLogInfo();
        logInfo.setUserID(RequestContext.get().getCurrUserId());
        String appNumber = this.formView.getFormShowParameter().getAppId();
        // Starts as a single space, which StringUtils.isBlank treats as blank, so the bill-form
        // lookup runs when the app number gives no id.
        String appId = " ";
        if (StringUtils.isNotEmpty(appNumber)) {
            AppInfo appInfo = AppMetadataCache.getAppInfo(appNumber);
            if (null != appInfo) {
                appId = appInfo.getId();
            }
        }

        if (StringUtils.isBlank(appId)) {//根据单据id转换应用id
            // The form id comes from a list's bill form or from the bill's own form; for other
            // forms no lookup is made and the id stays a single space.
            BizAppService bizAppService = (BizAppService)ServiceFactory.getService(BizAppService.class);
            String billFormId = "";
            if (this.formView.getFormShowParameter() instanceof ListShowParameter) {
                ListShowParameter param = (ListShowParameter) this.formView.getFormShowParameter();
                billFormId = param.getBillFormId();
            } else if (this.formView.getFormShowParameter() instanceof BillShowParameter) {
                BillShowParameter param = (BillShowParameter) this.formView.getFormShowParameter();
                billFormId = param.getFormId();
            }

            if (StringUtils.isNotBlank(billFormId)) {
                appId = bizAppService.getAppIdByFormNum(billFormId);
            }
        }

        logInfo.setBizAppID(appId);
        logInfo.setBizObjID(this.entityId);
        // null or 0 falls back to the request's organization, so the log always has an
        // organization id.
        if (orgId == null || Long.compare(0L, orgId) == 0) {
            orgId = RequestContext.get().getOrgId();
        }

        logInfo.setOrgID(orgId);
        // The time comes from TimeService rather than the local clock.
        TimeService timeService = new TimeService();
        logInfo.setOpTime(timeService.getCurrentSystemTime());
        logInfo.setClientType(RequestContext.get().getClient());
        logInfo.setClientIP(RequestContext.get().getLoginIP());
        logInfo.setOpName(this.getLocaleOperateName());
        logInfo.setOpDescription(msg);
        return logInfo;
    }

    private String getLocaleOperateName() {
        // LocaleString.toString gives the text for the current locale; a null text becomes an
        // empty string.
        String localeName = this.operateName.toString();
        return localeName == null ? "" : localeName;
    }

    /**
     * Returns the service's int result, where 1 is read as allowed by doPermission.
     */
    protected int checkFunctionPermission(long dimId, String dimType, String permissionItemId) {
        long userId = RequestContext.get().getCurrUserId();
        PermissionService permService = (PermissionService)ServiceFactory.getService(PermissionService.class);
        String bizAppId = this.getCheckRightAppId();
        String dimensionType = "";
        // Derives the dimension type when none is given: id 0 gives "DIM_NULL", any other id gives
        // "DIM_ORG"; a given type is used as is. Example: doPermission(result, item, 0L, null)
        // checks "DIM_NULL".
        if (StringUtils.isEmpty(dimType)) {
            if (Objects.equals(0L, dimId)) {
                dimensionType = "DIM_NULL";
            } else {
                dimensionType = "DIM_ORG";
            }
        } else {
            dimensionType = dimType;
        }

        // The check is against realEntityId, not the entity of the shown form.
        return permService.checkPermission(userId, dimensionType, dimId, bizAppId, this.realEntityId, permissionItemId);
    }

    protected List<CheckDimObjParam> checkFunctionPermissionBatch(String permissionItemId, List<CheckDimObjParam> dimObjParamList) {
        long userId = RequestContext.get().getCurrUserId();
        PermissionService permService = (PermissionService)ServiceFactory.getService(PermissionService.class);
        String bizAppId = this.getCheckRightAppId();
        // Returns the entries the service reports, which doPermissionBatch reads as the denied
        // ones.
        return permService.checkPermissionBatch(userId, bizAppId, this.realEntityId, permissionItemId, dimObjParamList);
    }

    private String getCheckRightAppId() {
        // The check-right app is configured as an app number and converted to the app id that
        // PermissionService expects.
        String bizAppNumber = this.formView.getFormShowParameter().getCheckRightAppId();
        if (StringUtils.isNotBlank(bizAppNumber)) {
            AppInfo appInfo = AppMetadataCache.getAppInfo(bizAppNumber);
            return appInfo.getId();
        } else {
            // With no check-right app number, null is passed to the service as the app id.
            return null;
        }
    }

    /**
     * && binds before ||, so "4715a0df000000ac" counts only for Modify while "4730fc9e000000ac"
     * counts for any operation.
     */
    private boolean isExtraFormOperate() {
        // 修改操作及报表类权限项进行数据权限校验
        return "4715a0df000000ac".equals(this.permissionItemId) && this.formOperate instanceof Modify
                || "4730fc9e000000ac".equals(this.permissionItemId);
    }

}
