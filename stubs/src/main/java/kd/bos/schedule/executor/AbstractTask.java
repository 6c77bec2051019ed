// Stand-in for the host platform's AbstractTask: the base of background tasks. execute does the work;
// progress and the data fed back are kept on the task (JobForm.dispatch reads them when the task ends);
// stop is asked for through isStop.
package kd.bos.schedule.executor;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;

public abstract class AbstractTask {
    private final Map<String, Object> customData = new LinkedHashMap<>();
    private final List<String> progress = new ArrayList<>();
    private volatile boolean stopRequested;

    public abstract void execute(RequestContext context, Map<String, Object> params) throws KDException;

    public void feedbackProgress(int percent, String desc, Object data) {
        progress.add(percent + "% " + (desc == null ? "" : desc));
    }

    public void feedbackCustomdata(Map<String, Object> data) {
        customData.putAll(data);
    }

    public boolean isStop() { return stopRequested; }
    public void stop() { stopRequested = true; }
    public Map<String, Object> getCustomData() { return customData; }
    public List<String> getProgress() { return progress; }
}
