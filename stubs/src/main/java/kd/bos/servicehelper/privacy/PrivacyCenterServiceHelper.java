// Stand-in for the host platform's PrivacyCenterServiceHelper: the privacy schemes are platform parameters
// (t_standin_param): privacy.encrypt lists the fields kept encrypted, privacy.desensitize.<SCENE> (e.g. LIST) the
// fields masked in that scene, each as ENTITY.FIELD, comma separated. A field listed nowhere is neither.
package kd.bos.servicehelper.privacy;

import java.util.Arrays;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.service.PlatformQuery;

public class PrivacyCenterServiceHelper {

    public static boolean isEncryptField(IDataEntityProperty property) {
        return listed("privacy.encrypt", property);
    }

    public static boolean isDesensitizeField(IDataEntityProperty property, String locale, String scene, Object param) {
        return listed("privacy.desensitize." + scene, property);
    }

    private static boolean listed(String key, IDataEntityProperty property) {
        if (property == null || property.getParent() == null) {
            return false;
        }
        String field = property.getParent().getName() + "." + property.getName();
        return PlatformQuery.strings("SELECT fvalue FROM t_standin_param WHERE fkey = ?", key).stream()
                .anyMatch(v -> v != null && Arrays.stream(v.split(",")).map(String::trim).anyMatch(field::equals));
    }
}
