// Stand-in for the host platform's DistributeCacheHAPolicy: availability settings of a shared cache (kept only).
package kd.bos.cache;

public class DistributeCacheHAPolicy {
    public DistributeCacheHAPolicy(boolean localCache, boolean failover) {
    }
}
