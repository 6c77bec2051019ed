// Stand-in for the host platform's kd.bos.dc.utils.MCDBUtil: opens a JDBC connection to an account's database
// from the connection properties (url, user, password).
package kd.bos.dc.utils;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

import kd.bos.dc.api.model.Account;

public class MCDBUtil {

    public static Connection getConnection(Account account, Properties dbInfo) throws SQLException {
        return DriverManager.getConnection(dbInfo.getProperty("url"), dbInfo);
    }
}
