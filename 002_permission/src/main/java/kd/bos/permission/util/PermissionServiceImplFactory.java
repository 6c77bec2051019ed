/*
 * Picks the PermissionService implementation for a form: a null form id gets the default
 * implementation; otherwise NoCodeRuntimeService decides whether the form is a no-code bill, which
 * gets the no-code implementation. Each call creates a new instance.
 */
package kd.bos.permission.util;

import kd.bos.nocode.NoCodeRuntimeService;
import kd.bos.permission.api.PermissionService;
import kd.bos.permission.nocode.service.NoCodePermissionServiceImpl;
import kd.bos.permission.service.PermissionServiceDefaultImpl;
import kd.bos.service.ServiceFactory;

/**
 * 权限服务实现工厂，通过该工厂能得到正确的服务实现
 */
public class PermissionServiceImplFactory {
    public static PermissionService getImpl(String formId) {
        if (null == formId) {
            return new PermissionServiceDefaultImpl();
        }
        NoCodeRuntimeService service = (NoCodeRuntimeService) ServiceFactory.getService(NoCodeRuntimeService.class);
        if (service.isNoCodeBill(formId)) {
            return new NoCodePermissionServiceImpl();
        } else {
            return new PermissionServiceDefaultImpl();
        }
    }
}
