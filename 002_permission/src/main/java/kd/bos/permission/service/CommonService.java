/*
 * Validates request objects against bean-validation constraint groups and checks that the current
 * user holds a permission item on an entity. Either check throws a RuntimeException whose message
 * starts with the calling method's name, taken from the stack trace, so the error points at
 * whoever called into this class rather than at this class itself.
 */
package kd.bos.permission.service;

import java.util.Set;

import javax.validation.ConstraintViolation;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormMetadataCache;
import kd.bos.openapi.service.custom.validation.ValidatorUtil;
import kd.bos.permission.api.PermissionService;
import kd.bos.permission.cache.helper.PermItemHelper;
import kd.bos.permission.model.perm.req.CommonReq;
import kd.bos.service.ServiceFactory;

public class CommonService {

    /**
     * Looks the service up through ServiceFactory on every call; no reference is kept between
     * calls.
     */
    private static PermissionService getPermissionService(){
        return ServiceFactory.getService(PermissionService.class);
    }

    public <T> void commonValidate(T req, Class<?>... groups) {
        // Index 0 of the trace is getStackTrace itself and index 1 is this method, so index 2 is
        // the caller whose name prefixes the message.
        String methodName = Thread.currentThread().getStackTrace()[2].getMethodName();
        StringBuilder msg = new StringBuilder();
        msg.append(methodName).append(".");
        Set<ConstraintViolation<T>> constraintViolations = ValidatorUtil.validate(req, groups);
        if (!constraintViolations.isEmpty()) {
            for (ConstraintViolation<T> constraint : constraintViolations) {
                constraint.getPropertyPath().forEach(x -> msg.append(x).append("."));
                msg.append(constraint.getMessage()).append(";");
            }
            // Replaces the trailing ";" of the last violation with a full-width stop. For example,
            // caller "save" with a violation on path "userId" and message "must not be null"
            // yields "save.userId.must not be null。".
            msg.deleteCharAt(msg.length() - 1).append("。");
            throw new RuntimeException(msg.toString());
        }
    }

    public <T> void checkPerm(String entityNum,String permItemId,T req) {
        String methodName = Thread.currentThread().getStackTrace()[2].getMethodName();
        StringBuilder msg = new StringBuilder();
        msg.append(methodName).append('.');

        // The request must be a CommonReq or this cast throws ClassCastException; its app id
        // scopes the permission check.
        CommonReq commonReq = (CommonReq)req;
        PermissionService permissionService = getPermissionService();
        boolean checkPermission = permissionService.checkPermission(RequestContext.get().getCurrUserId(), commonReq.getCheckPermAppId(), entityNum, permItemId);
        if (!checkPermission){
            // The message names the entity by its form caption and the permission item by its
            // display name.
            msg.append(String.format(ResManager.loadKDString("无“%1$s”的“%2$s”权限，请联系管理员。", "CommonService_0", "bos-mservice-permission", new Object[0]),
                            FormMetadataCache.getFormConfig(entityNum).getCaption().toString(), PermItemHelper.getPermItemNameById(permItemId))).append(';');
            throw new RuntimeException(msg.toString());
        }
    }
}
