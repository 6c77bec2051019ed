// Stand-in for the host platform's PrivacyCenterServiceHelper: no privacy schemes are configured,
// so no field is encrypted or masked.
package kd.bos.servicehelper.privacy;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class PrivacyCenterServiceHelper {

    public static boolean isEncryptField(IDataEntityProperty property) {
        return false;
    }

    public static boolean isDesensitizeField(IDataEntityProperty property, String locale, String scene, Object param) {
        return false;
    }
}
