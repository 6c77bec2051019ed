// Stand-in for the host platform's kd.bos.url.UrlService: makes an image path absolute. Full URLs stay as they are;
// relative paths get the base of the platform parameter image.server.url (none: the path is returned).
package kd.bos.url;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public class UrlService {

    public static String getImageFullUrl(String path) {
        if (path == null || path.startsWith("http://") || path.startsWith("https://")) {
            return path;
        }
        String base = DB.query(DBRoute.base, "select fvalue from t_standin_param where fkey = ?", new Object[] { "image.server.url"},
                rs -> rs.next() ? rs.getString(1) : null);
        if (base == null || base.isEmpty()) {
            return path;
        }
        return base.endsWith("/") || path.startsWith("/") ? base + path : base + "/" + path;
    }
}
