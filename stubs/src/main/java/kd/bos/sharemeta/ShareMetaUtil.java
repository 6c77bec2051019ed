// Stand-in for the host platform's kd.bos.sharemeta.ShareMetaUtil: the local cache region of an entity. No entity
// metadata is shared between accounts here, so every entity stays in the given (account) region.
package kd.bos.sharemeta;

public class ShareMetaUtil {

    public static String getLocalCacheRegion(String region, String entityNumber) {
        return region;
    }
}
