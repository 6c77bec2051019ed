// Stand-in for the host platform's IBillWebApiPlugin: a web API plug-in of a bill: its custom service.
package kd.bos.bill;

import java.util.Map;
import kd.bos.entity.api.ApiResult;

public interface IBillWebApiPlugin {
    ApiResult doCustomService(Map<String, Object> params);
}
