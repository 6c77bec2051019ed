/*
 * A scheduled job that reloads user-group standard records from the cache with no filter and asks
 * UserGroupService to resynchronise the users of all of them in a single call marked as a timed
 * sync. execute times start() and catches every exception, so a failure is only logged and never
 * reaches the scheduler. getPermLogReq builds the permission-log request passed with the sync. It
 * is filled from the current RequestContext only when permission logging is enabled.
 */
package kd.bos.permission.formplugin.task;

import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.cache.util.PermCommonUtil;
import kd.bos.permission.enums.GrpUsrFromTypeEnum;
import kd.bos.permission.log.model.PermLogBusiType;
import kd.bos.permission.log.service.PermLogService;
import kd.bos.permission.model.PermResult;
import kd.bos.permission.model.UgstdSyncUserParam;
import kd.bos.permission.model.perm.req.PermLogReq;
import kd.bos.permission.service.UserGroupService;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.util.StringUtils;

/**
 * kd.bos.permission.formplugin.task.UgStdSyncUserTimeTask
 * <p>
 * 用户组同步用户-定时任务
 *
 */
public class UgStdSyncUserTimeTask extends AbstractTask {

    private static Log log = LogFactory.getLog(UgStdSyncUserTimeTask.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        log.info("用户组同步用户-定时任务, 启动");
        try {
            long startTime = System.currentTimeMillis();
            start();
            // Elapsed wall-clock time in milliseconds, covering the load and the sync call.
            long spendTime = System.currentTimeMillis() - startTime;
            log.info("用户组同步用户-定时任务, 完成花费总时长：{}", spendTime);
        } catch (Exception e) {
            log.error("用户组同步用户-定时任务, 执行异常", e);
        }
    }

    /**
     * 任务的具体执行方法入口
     */
    private void start() throws Exception {
        // 先加载所有用户组标准
        Map<Object, DynamicObject> ugstdDBMaps = BusinessDataServiceHelper.loadFromCache("perm_usergroupstandard", "id", null);
        // With no standards loaded, the sync service is never called.
        if (CollectionUtils.isEmpty(ugstdDBMaps)) {
            log.info("UgStdSyncUserTimeTask.start, ugstdDBMaps is empty");
            return;
        }
        // The map keys are the record ids; each is cast to Long to build the id set the sync
        // parameter needs.
        Set<Long> ugstdIdSet = ugstdDBMaps.keySet().stream()
                .map(x -> (Long) x)
                .collect(Collectors.toSet());
        PermResult permResult = UserGroupService.syncUserByUgstd(new UgstdSyncUserParam(ugstdIdSet, GrpUsrFromTypeEnum.TIME_SYNC, this.getPermLogReq()));
        // A code of 0 means success. Any other code logs the service message at info level, and
        // the task still ends normally.
        if (0 == permResult.getCode()) {
            log.info("用户组同步用户-定时任务, 同步成功");
        } else {
            log.info("用户组同步用户-定时任务, 同步失败，失败原因：{}", permResult.getMsg());
        }
    }

    /**
     * 构造权限日志Req
     */
    private PermLogReq getPermLogReq() {
        PermLogReq permLogReq = new PermLogReq();
        boolean enablePermLog = PermCommonUtil.isEnablePermLog();
        // When logging is disabled, the request carries only the false flag, and none of the other
        // fields are set.
        if (!enablePermLog) {
            permLogReq.setSignPermLog(Boolean.FALSE);
            return permLogReq;
        }

        //记录权限日志
        permLogReq.setSignPermLog(Boolean.TRUE);
        PermLogBusiType permLogBusiType = PermLogService.getPermLogBusiType("usergroup_syncbytime");
        // If no business type is registered under this key, both the source and the type are
        // logged as empty strings.
        permLogReq.setBusiFrom(null == permLogBusiType ? "" : permLogBusiType.getBusiTypeDesc());
        permLogReq.setBusiType(null == permLogBusiType ? "" : permLogBusiType.getBusiType());

        // The log entry records the operation as the schedule form's execute button, with the
        // opbtn text loaded from resources.
        permLogReq.setFormIdentity("sch_schedule");
        permLogReq.setOp("btnexecute");
        permLogReq.setOpbtn(ResManager.loadKDString("手工执行", "UgStdSyncUserTimeTask_0", "bos-permission-formplugin"));
        permLogReq.setInterfaceMethod("kd.bos.permission.formplugin.task.UgStdSyncUserTimeTask.execute");

        permLogReq.setOperTime(TimeServiceHelper.now());
        RequestContext requestContext = RequestContext.get();
        permLogReq.setClientType(requestContext.getClient());
        // An empty login IP, for example when no interactive client is involved, is replaced with
        // the IPv6 loopback literal.
        permLogReq.setClientIp(StringUtils.isEmpty(requestContext.getLoginIP()) ? "[0:0:0:0:0:0:0:1]" : requestContext.getLoginIP());
        return permLogReq;
    }

}
