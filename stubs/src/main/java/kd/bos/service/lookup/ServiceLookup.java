// Stand-in for the host platform's ServiceLookup: every app's services come from the one registry.
package kd.bos.service.lookup;

import kd.bos.service.DispatchService;
import kd.bos.service.ServiceFactory;

public class ServiceLookup {

    public static <T> T lookup(Class<T> type, String appId) {
        return type == DispatchService.class ? type.cast(new DispatchService()) : ServiceFactory.getService(type);
    }
}
