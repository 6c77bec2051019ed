// Stand-in for the host platform's JobType: how a job runs; the stand-in runs every job at once (JobForm.dispatch).
package kd.bos.schedule.api;

public enum JobType {
    REALTIME
}
