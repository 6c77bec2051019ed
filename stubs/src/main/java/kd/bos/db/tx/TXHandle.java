// Stand-in for the host platform's TXHandle: one handle on the thread's JDBC transaction; closing the
// outermost handle commits, or rolls back if any handle of it was marked.
package kd.bos.db.tx;

import kd.bos.standin.Store;

public class TXHandle implements AutoCloseable {
    private final Store.Tx tx;
    private boolean closed;

    TXHandle(Store.Tx tx) {
        this.tx = tx;
    }

    public void markRollback() {
        tx.rollback = true;
    }

    public boolean isRollback() {
        return tx.rollback;
    }

    @Override
    public void close() {
        if (!closed) {
            closed = true;
            Store.end(tx);
        }
    }
}
