/*
 * Checks that the before and after snapshots of a data-rule change carry the same data-rule
 * number. If the request asks for signing and permission logging is enabled, it then writes one
 * permission-change log record through BDLogHelper. justDrPermLog never throws: a number mismatch
 * or any exception gives a failed PermResult. A failure while writing the log only adds text to
 * the result message, and the result stays ok.
 */
package kd.bos.permission.service;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bd.log.api.model.BDLogInfo;
import kd.bos.bd.log.enums.EnumBDLogType;
import kd.bos.bd.log.helper.BDLogHelper;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.AppMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.helper.UserHelper;
import kd.bos.permission.cache.model.log.LogDrEvent;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.cache.util.PermLogUtil;
import kd.bos.permission.model.PermResult;
import kd.bos.permission.model.perm.LogDrInfo;
import kd.bos.permission.model.perm.req.PermLogReq;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;

public class DrService {

    private static final Log log = LogFactory.getLog(DrService.class);
    private static final String SYSTERM_TYPE = "bos-mservice-permission";


    /**
     * Both snapshots are validated first with labels "pre" and "after"; a failing check lands in
     * the catch below and becomes a failed result.
     */
    public static PermResult justDrPermLog(LogDrInfo pre, LogDrInfo after,Set<String> userIdSet, PermLogReq permLogReq)  {
        try{
            pre.check("pre");
            after.check("after");
            String lineSep = System.getProperty("line.separator");
            StringBuilder resultMsg = new StringBuilder();
            if (null != pre && null != after){
                String preDrNumber = pre.getDrNumber();
                String afterDrNumber = after.getDrNumber();
                // Example: pre number "A1" and after number "A2" give a fail result whose message
                // contains both numbers, and no log is written.
                if(!preDrNumber.equals(afterDrNumber)){
                    resultMsg.append(String.format(ResManager.loadKDString("操作前后，数据规则方案信息不一致，preDrNumber：%1$s， afterDrNumber：%2$s。%3$s",
                            "DrService_0", SYSTERM_TYPE, new Object[0]), preDrNumber, afterDrNumber, lineSep));
                    log.error("DrService.justPermLog, {}", resultMsg);
                    return PermResult.fail(resultMsg);
                }
            }

            // 签署权限日志并且已开启权限变更日志，则记录新建权限日志
            if (permLogReq.getSignPermLog() && PermCommonUtil.isEnablePermLog()) {
                toPermLog(pre, after, userIdSet, permLogReq ,resultMsg);
            }
            return PermResult.ok(resultMsg);
        }catch (Exception e){
            log.error("DrService.justPermLog, exception", e);
            return PermResult.fail(e.getLocalizedMessage());
        }
    }

    /**
     * Fills one log record whose keys are the permission log's column names, then hands it to
     * BDLogHelper; errors are reported only through resultMsg.
     */
    private static void toPermLog(LogDrInfo pre, LogDrInfo after,Set<String> userIdSet, PermLogReq permLogReq, StringBuilder resultMsg ){
        try {
            permLogReq.check(false);
            String formNum = permLogReq.getFormIdentity();
            // The app id comes from the form number and the cloud id from that app's metadata.
            String appId = BizAppServiceHelp.getAppIdByFormNum(formNum);
            String cloudId = AppMetadataCache.getAppInfo(appId).getCloudId();
            Map<String, Object> map = new HashMap<>(20);
            // Uses the caller-supplied number when the request says it generated one, otherwise a
            // number from PermLogUtil.
            map.put("number", permLogReq.getPermNumberSelfGen() ? permLogReq.getPermNumber() : PermLogUtil.getPermLogFnumber()) ;
            map.put("busi_from", permLogReq.getBusiFrom());
            map.put("busi_type", permLogReq.getBusiType());
            map.put("cloud_id", cloudId);
            map.put("app_id", appId);
            map.put("form_identity", formNum);
            map.put("op", permLogReq.getOp());
            map.put("opbtn", permLogReq.getOpbtn());
            map.put("interface_method", permLogReq.getInterfaceMethod());
            map.put("op_item_id", permLogReq.getOpItemId());
            map.put("op_item_number", permLogReq.getOpItemNumber());
            map.put("op_item_name", permLogReq.getOpItemName());

            // Each snapshot is wrapped in a LogDrEvent and stored as JSON; only the after event
            // carries the affected users.
            LogDrEvent preLDR = new LogDrEvent();
            preLDR.setBaseInfo(pre);

            LogDrEvent afterLDR = new LogDrEvent();
            afterLDR.setBaseInfo(after);

            // 查询受影响用户
            if (!CollectionUtils.isEmpty(userIdSet)){
                // Long.valueOf throws NumberFormatException for a non-numeric id, which is caught
                // below and reported in resultMsg.
                Set<Long> collect = userIdSet.stream().map(x -> Long.valueOf(x)).collect(Collectors.toSet());
                afterLDR.setAffectUserList(UserHelper.getUserListBySet(collect,RequestContext.get().getLang().name()));
            }
            // A new ObjectMapper is created for each serialization call.
            map.put("pre_data", new ObjectMapper().writeValueAsString(preLDR));
            map.put("after_data", new ObjectMapper().writeValueAsString(afterLDR));

            // 填充操作信息
            map.put("oper_id", RequestContext.get().getCurrUserId());
            map.put("oper_org_id", RequestContext.get().getOrgId());
            map.put("oper_time", permLogReq.getOperTime());

            // 填充客户端信息
            map.put("client_type", permLogReq.getClientType());
            map.put("client_ip", permLogReq.getClientIp());
            map.put("client_name", permLogReq.getClientType());

            List<Map<String, Object>> list = new ArrayList<>();
            list.add(map);
            // The record is wrapped in a one-element list and tagged with the permission log type.
            BDLogInfo info = new BDLogInfo(EnumBDLogType.PERM.getType(), list, true);

            BDLogHelper.addBDLog(info);
        }catch (Exception e) {
            log.error("DrService.toPermLog error.", e);
            String lineSep = System.getProperty("line.separator");
            resultMsg.append("DrService.toPermLog error.").append(lineSep).append(e.getMessage()).append(System.getProperty("line.separator"));
        }
    }
}
