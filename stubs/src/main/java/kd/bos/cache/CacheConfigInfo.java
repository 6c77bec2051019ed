// Stand-in for the host platform's CacheConfigInfo: size and time-out settings of a local cache (kept only).
package kd.bos.cache;

public class CacheConfigInfo {
    private int timeout;
    private int maxItemSize;
    private boolean timeToLive;

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public int getTimeout() {
        return timeout;
    }

    public void setMaxItemSize(int maxItemSize) {
        this.maxItemSize = maxItemSize;
    }

    public int getMaxItemSize() {
        return maxItemSize;
    }

    public void setTimeToLive(boolean timeToLive) {
        this.timeToLive = timeToLive;
    }
}
