// Stand-in for the host platform's TimeService: the current time for filters on dates.
package kd.bos.service;

import java.util.Date;

public class TimeService {

    public Date getCurrentSystemTime() {
        return new Date();
    }
}
