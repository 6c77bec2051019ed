// Stand-in for the host platform's Algo: makes DataSets from builders or inputs (unions their rows).
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;

public class Algo {
    private Algo() {}

    public static Algo create(String algoKey) {
        return new Algo();
    }

    public DataSetBuilder createDataSetBuilder(RowMeta meta) {
        return new DataSetBuilder(meta);
    }

    public DataSet createDataSet(Input[] inputs) {
        DataSet first = inputs[0].read();
        List<DataSet> rest = new ArrayList<>();
        for (int i = 1; i < inputs.length; i++) {
            rest.add(inputs[i].read());
        }
        return first.union(rest.toArray(new DataSet[0]));
    }
}
