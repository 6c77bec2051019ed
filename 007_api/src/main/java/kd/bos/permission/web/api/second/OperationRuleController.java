/*
 * Exposes one POST endpoint under /operationRule that passes an OperationRuleReq to
 * OperationRuleService and returns its GetOperationRuleResp as a success result. The service is
 * looked up by name from PermServiceFactory on each request. Any exception is logged and returned
 * as a failure result with error code CODE_35000 and the exception message.
 */
package kd.bos.permission.web.api.second;

import java.io.Serializable;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.custom.annotation.ApiController;
import kd.bos.openapi.common.custom.annotation.ApiMapping;
import kd.bos.openapi.common.custom.annotation.ApiPostMapping;
import kd.bos.openapi.common.custom.annotation.ApiRequestBody;
import kd.bos.openapi.common.custom.annotation.ApiResponseBody;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.permission.enums.EnumApiErrorCode;
import kd.bos.permission.factory.PermServiceFactory;
import kd.bos.permission.model.perm.req.OperationRuleReq;
import kd.bos.permission.model.perm.resp.GetOperationRuleResp;
import kd.bos.permission.service.OperationRuleService;

@ApiController(value = "bos/perm", desc = "特殊数据权限")
@ApiMapping("/operationRule")
public class OperationRuleController implements Serializable {
    /**
     * Fixes the serialization version so serialized forms stay compatible when the class changes.
     */
    private static final long serialVersionUID = 8180458326383033553L;
    private static final Log log = LogFactory.getLog(OperationRuleController.class);

    /**
     * Not cached: each request repeats the lookup, and a failed cast surfaces inside the
     * endpoint's try block.
     */
    private static OperationRuleService getOperationRuleService() {
        return (OperationRuleService) PermServiceFactory.getService("OperationRuleService");
    }

    @ApiPostMapping(value = "/getOperationRule", desc = "获取特殊数据权限")
    public CustomApiResult<@ApiResponseBody("【获取特殊数据权限】 响应结果") GetOperationRuleResp> getOperationRule
            (@ApiRequestBody("【获取特殊数据权限】请求参数") OperationRuleReq operationRuleReq) {

        try {
            GetOperationRuleResp data = getOperationRuleService().getOperationRule(operationRuleReq);
            return CustomApiResult.success(data);
        } catch (Exception e) {
            log.error("【获取特殊数据权限】，失败。", e);
            return CustomApiResult.fail(EnumApiErrorCode.CODE_35000.getCode(), e.getMessage());
        }
    }

}
