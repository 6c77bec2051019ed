// Stand-in for the host platform's kd.bos.devportal.api.BizAppService: the app a form belongs to, answered from the
// app metadata through BizAppServiceHelp.
package kd.bos.devportal.api;

import kd.bos.servicehelper.devportal.BizAppServiceHelp;

public class BizAppService {

    public String getAppIdByFormNum(String formNum) {
        return BizAppServiceHelp.getAppIdByFormNum(formNum);
    }
}
