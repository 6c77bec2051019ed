// Stand-in for the host platform's QEmptyValue: compared with "=" it matches null, '' and 0.
package kd.bos.orm.query;

public final class QEmptyValue {
    public static final QEmptyValue value = new QEmptyValue();

    private QEmptyValue() {}

    @Override
    public String toString() {
        return "EMPTY";
    }
}
