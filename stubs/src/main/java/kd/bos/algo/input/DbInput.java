// Stand-in for the host platform's DbInput: rows of a SQL query on the embedded database, typed by a RowMeta.
package kd.bos.algo.input;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Input;
import kd.bos.algo.RowMeta;
import kd.bos.standin.Store;
import kd.bos.standin.Values;

public class DbInput implements Input {
    private final String sql;
    private final Object[] params;
    private final RowMeta rowMeta;

    /**
     * algoKey and routeKey are ignored here, so every query runs on the one embedded database.
     */
    public DbInput(String algoKey, String routeKey, String sql, Object[] params, RowMeta rowMeta) {
        this.sql = sql;
        this.params = params;
        this.rowMeta = rowMeta;
    }

    @Override
    public DataSet read() {
        List<Object[]> rows = Store.query(sql, params, Store::rows);
        List<Object[]> out = new ArrayList<>(rows.size());
        int n = rowMeta.getFieldCount();
        for (Object[] r : rows) {
            Object[] v = new Object[n];
            for (int i = 0; i < n && i < r.length; i++) {
                v[i] = Values.fromJdbc(r[i]);
            }
            out.add(v);
        }
        return new DataSet(rowMeta, out);
    }
}
