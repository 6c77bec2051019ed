// Stand-in for the host platform's ILocaleString: a text in several languages (language code -> text),
// with the map methods callers use (LocaleString is the map).
package kd.bos.dataentity.entity;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

public interface ILocaleString {
    String getLocaleValue();

    void setLocaleValue(String value);

    String getItem(String lang);

    void setItem(String lang, String value);

    String get(Object lang);

    String put(String lang, String value);

    Collection<String> values();

    Set<String> keySet();

    Set<Map.Entry<String, String>> entrySet();

    boolean containsKey(Object lang);

    boolean isEmpty();

    int size();
}
