// Stand-in for the host platform's FormConfigFactory: drops the users' cached form rights; the stand-in
// keeps no such cache (rights are asked of the permission service each time), so there is nothing to drop.
package kd.bos.mvc;

import java.util.List;
import java.util.Map;

public class FormConfigFactory {
    @SuppressWarnings("rawtypes")
    public static void cancelShowFormRights(List userIds) { }

    public static void cancelShowFormDataRights(List<Long> userIds) { }

    public static void cancelShowFormDataRights(List<Long> userIds, List<Map<String, String>> appEntities) { }
}
