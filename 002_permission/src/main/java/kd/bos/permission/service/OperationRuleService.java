/*
 * Public API for reading operation rules. It first checks the caller's right on the operation-rule
 * assignment form, then validates the request fields. Only after both pass are the rules fetched
 * through OperationRuleHelper and wrapped in a response.
 */
package kd.bos.permission.service;

import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.permission.api.PermissionService;
import kd.bos.permission.cache.helper.OperationRuleHelper;
import kd.bos.permission.model.perm.OperationRule;
import kd.bos.permission.model.perm.req.OperationRuleReq;
import kd.bos.permission.model.perm.resp.GetOperationRuleResp;
import kd.bos.service.ServiceFactory;
import kd.bos.util.StringUtils;

/**
 * 操作规则API类
 */
public class OperationRuleService extends CommonService {
    /** 日志模块 */
    private static final Log log = LogFactory.getLog(OperationRuleService.class);

    /**
     * Resolves PermissionService through the service factory on each call.
     */
    private static PermissionService getPermissionService() {
        return (PermissionService) ServiceFactory.getService(PermissionService.class);
    }

    /**
     * 查询操作规则
     * @param req 权限请求
     * @return 查询操作规则结果
     * 入参处理:
     *      appId和entityNum不能单独为空;
     *      operationType为空时不能传入operationKey
     */
    public GetOperationRuleResp getOperationRule(OperationRuleReq req) {
        super.checkPerm("perm_operationruleassign", "47150e89000000ac", req);
        this.validateReq(req);
        List<OperationRule> operationRules = OperationRuleHelper.getOperationRule(req);
        return new GetOperationRuleResp(operationRules);
    }

    /**
     * The application id and form identifier must be given together or both left empty, and an
     * operation key needs an operation type. Example: appId filled but entityNum empty fails the
     * first check, while both empty passes. Each failed check throws a RuntimeException with a
     * localized message.
     */
    private void validateReq(OperationRuleReq req) {
        String appId = req.getAppId();
        String entityNum = req.getEntityNum();
        String opType = req.getOperationType();
        String opKey = req.getOperationKey();
        if(!StringUtils.isEmpty(appId) && StringUtils.isEmpty(entityNum)) {
            throw new RuntimeException(ResManager.loadKDString("请填写表单标识。", "OperationRuleService_0", "bos-mservice-permission"));
        }
        if(StringUtils.isEmpty(appId) && !StringUtils.isEmpty(entityNum)) {
            throw new RuntimeException(ResManager.loadKDString("请填写应用id。", "OperationRuleService_1", "bos-mservice-permission"));
        }
        if(StringUtils.isEmpty(opType) && !StringUtils.isEmpty(opKey)) {
            throw new RuntimeException(ResManager.loadKDString("请填写操作类型。", "OperationRuleService_3", "bos-mservice-permission"));
        }
    }
}
