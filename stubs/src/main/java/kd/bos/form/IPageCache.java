// Stand-in for the host platform's IPageCache: the string cache of one page; the view's is a plain map
// (kd.bos.standin.FormView keeps one per page id).
package kd.bos.form;

import java.util.List;
import java.util.Map;

public interface IPageCache {
    String getPageId();
    String get(String key);
    void put(String key, String value);
    void put(Map<String, String> values);
    void remove(String key);
    void batchRemove(List<String> keys);
    String getBigObject(String key);
    void putBigObject(String key, String value);
    void removeBigObject(String key);
    Map<String, String> getAll();
}
