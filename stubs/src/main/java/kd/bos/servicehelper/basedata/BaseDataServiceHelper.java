// Stand-in for the host platform's BaseDataServiceHelper: no base data control (sharing) strategy
// is configured for any entity.
package kd.bos.servicehelper.basedata;

public class BaseDataServiceHelper {

    public static Boolean checkBaseDataCtrl(String entityNumber) {
        return Boolean.FALSE;
    }
}
