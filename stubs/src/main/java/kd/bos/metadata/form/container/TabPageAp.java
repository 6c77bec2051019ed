// Stand-in for the host platform's TabPageAp: the description of a tab page; createControl gives the map a Tab adds.
package kd.bos.metadata.form.container;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;

public class TabPageAp {
    private String key;
    private LocaleString name;

    public String getKey() { return key; }
    public void setKey(String key) { this.key = key; }
    public void setName(LocaleString name) { this.name = name; }

    public Map<String, Object> createControl() {
        Map<String, Object> m = new HashMap<>();
        m.put("key", key);
        m.put("type", "tabpage");
        m.put("name", name == null ? null : name.toString());
        return m;
    }
}
