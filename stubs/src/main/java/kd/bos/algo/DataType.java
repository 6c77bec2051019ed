// Stand-in for the host platform's DataType: the type tag of a DataSet field.
package kd.bos.algo;

public final class DataType {
    public static final DataType StringType = new DataType("String");
    public static final DataType LongType = new DataType("Long");
    public static final DataType IntegerType = new DataType("Integer");
    public static final DataType BooleanType = new DataType("Boolean");
    public static final DataType BigDecimalType = new DataType("BigDecimal");
    public static final DataType DateType = new DataType("Date");
    public static final DataType TimestampType = new DataType("Timestamp");
    public static final DataType AnyType = new DataType("Any");

    private final String name;

    private DataType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /** The type of a JDBC/Java value. */
    public static DataType of(Object v) {
        if (v instanceof Long) {
            return LongType;
        }
        if (v instanceof Integer || v instanceof Short || v instanceof Byte) {
            return IntegerType;
        }
        if (v instanceof Boolean) {
            return BooleanType;
        }
        if (v instanceof java.math.BigDecimal) {
            return BigDecimalType;
        }
        if (v instanceof java.util.Date) {
            return DateType;
        }
        return v instanceof String ? StringType : AnyType;
    }

    @Override
    public String toString() {
        return name;
    }
}
