/*
 * Resolves a service object from its class name through the shared TypesContainer, and rejects a
 * null or empty name before any lookup.
 */
package kd.bos.permission.log.factory;

import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.instance.Instance;
import kd.bos.util.StringUtils;

public class PermLogServiceFactory {

    public static Object getServiceByClassName(String className) {
        // An empty name fails with a RuntimeException whose localized message includes the current
        // application name.
        if (StringUtils.isEmpty(className)) {
            String appName = Instance.getAppName();
            throw new RuntimeException(String.format(ResManager.loadKDString("%1$s对应的服务实现在%2$s未找到", "PermLogServiceFactory_0", "bos-permission-log"), className, appName));
        }
        return TypesContainer.getOrRegisterSingletonInstance(className);
    }
}
