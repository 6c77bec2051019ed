// Stand-in for the host platform's FilterMetaData: what a filter grid offers; here the logics
// (AND first, then OR).
package kd.bos.entity.filter;

import java.util.Arrays;
import java.util.List;

public class FilterMetaData {

    public List<LogicOperate> getLogics() {
        return Arrays.asList(LogicOperate.AND, LogicOperate.OR);
    }
}
