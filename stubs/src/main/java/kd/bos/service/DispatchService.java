// Stand-in for the host platform's DispatchService: calls a method of a registered service by
// name (the factory name is not needed: one registry serves every app).
package kd.bos.service;

public class DispatchService {

    public Object invoke(String factoryName, String serviceName, String methodName, Object... args) {
        return ServiceFactory.call(serviceName, methodName, args);
    }
}
