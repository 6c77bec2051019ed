// Stand-in for the host platform's kd.bos.zk.ZKFactory: the root path part of a coordination-service URL
// ("host:port/a/b" gives "/a/b/"; no path gives "/").
package kd.bos.zk;

public class ZKFactory {

    public static String getZkRootPath(String url) {
        if (url == null) {
            return "/";
        }
        String rest = url.replaceFirst("^[a-zA-Z]+://", "");
        int slash = rest.indexOf('/');
        String path = slash < 0 ? "/" : rest.substring(slash).replaceFirst("\\?.*$", "");
        return path.endsWith("/") ? path : path + "/";
    }
}
