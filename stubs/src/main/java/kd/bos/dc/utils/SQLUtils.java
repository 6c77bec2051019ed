// Stand-in for the host platform's kd.bos.dc.utils.SQLUtils: closes a result set, statement and connection, each
// if present, ignoring close errors.
package kd.bos.dc.utils;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

public class SQLUtils {

    public static void cleanup(ResultSet rs, Statement statement, Connection conn) {
        for (AutoCloseable c : new AutoCloseable[] {rs, statement, conn}) {
            if (c != null) {
                try {
                    c.close();
                } catch (Exception e) {
                    // closing only
                }
            }
        }
    }
}
