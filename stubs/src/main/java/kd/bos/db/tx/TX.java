// Stand-in for the host platform's TX: opens thread-bound transactions on the embedded database.
package kd.bos.db.tx;

import kd.bos.standin.Store;

public final class TX {
    private TX() {}

    /** Joins the thread's transaction, or starts one. */
    public static TXHandle required() {
        return new TXHandle(Store.begin(false));
    }

    public static TXHandle required(String name) {
        return required();
    }

    /** Always starts a transaction of its own on another connection. */
    public static TXHandle requiresNew() {
        return new TXHandle(Store.begin(true));
    }

    public static TXHandle requiresNew(String name) {
        return requiresNew();
    }
}
