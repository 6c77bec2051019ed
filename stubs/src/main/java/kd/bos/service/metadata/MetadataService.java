// Stand-in for the host platform's MetadataService: there is no gray-upgrade environment here, so
// the gray app and form lists are empty.
package kd.bos.service.metadata;

import java.util.ArrayList;
import java.util.List;

public class MetadataService {

    public List<String> loadGrayAppInfoList() {
        return new ArrayList<>();
    }

    public List<String> loadGrayFormConfigList(String appGroup) {
        return new ArrayList<>();
    }
}
