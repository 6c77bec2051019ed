/*
 * Resolves permission services by short name to singleton instances. A static table maps names to
 * implementation class names; it is filled when the class loads and can be extended or overwritten
 * through putService. getService(Class) first checks a per-thread map of instances keyed by the
 * class's simple name. If no instance is found there, it looks up that simple name in the table
 * and has TypesContainer supply the singleton. A name missing from the table raises a
 * RuntimeException whose localized message names the service and the current app.
 */
package kd.bos.permission.factory;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 权限API服务工厂
 */
public class PermServiceFactory {

    /**
     * Shared by all callers. putService replaces an existing entry with the same name, so a later
     * registration wins.
     */
    private static Map<String,String> serviceMap = new HashMap<>();
    private static Log log = LogFactory.getLog("PermApiServiceFactory");
    /**
     * Per-thread instances keyed by simple class name. When the current thread has an entry for a
     * key, it takes precedence over serviceMap.
     */
    private static final ThreadLocal<Map<String,Object>> serviceInstanceMap = new ThreadLocal<>();

    static {
        serviceMap.put("ComRoleService","kd.bos.permission.service.ComRoleService");
        serviceMap.put("BusiRoleService","kd.bos.permission.service.BusiRoleService");
        serviceMap.put("UserDirectPermService","kd.bos.permission.service.UserDirectPermService");
        serviceMap.put("OperationRuleService","kd.bos.permission.service.OperationRuleService");
        serviceMap.put("PermissionServiceHelper","kd.bos.servicehelper.permission.PermissionServiceHelper");
    }

    @SuppressWarnings("unchecked")
    public static <T> T getService(Class<T> clazz){
        // The simple name drops the package, so ComRoleService.class becomes "ComRoleService",
        // which matches the table keys. Two classes with the same simple name therefore resolve to
        // the same entry.
        String key = clazz.getSimpleName();
        if(serviceInstanceMap.get() != null && serviceInstanceMap.get().containsKey(key)){
            return (T)serviceInstanceMap.get().get(key);
        }else{
            return (T)getService(key);
        }
    }

    public static void putService(String serviceName,String serviceImpl){
        serviceMap.put(serviceName, serviceImpl);
    }

    /**
     * Fails fast on an unregistered name. Otherwise TypesContainer returns the singleton for the
     * class name, registering it on first use, so repeated calls share one instance.
     */
    public static Object getService(String serviceName){
        String className = serviceMap.get(serviceName);
        if(className == null){
            String appName = Instance.getAppName();
            throw new RuntimeException(String.format(
                    ResManager.loadKDString("%1$s对应的服务实现在%2$s未找到", "PermServiceFactory_0", "bos-mservice-permission"),
                    serviceName,appName));
        }
        return TypesContainer.getOrRegisterSingletonInstance(className);
    }
}
