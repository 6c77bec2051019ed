// Stand-in for the host platform's ImportLogger: the log of an import; keeps the lines logged.
package kd.bos.entity.plugin;

import java.util.ArrayList;
import java.util.List;

public class ImportLogger {
    private List<String> lines = new ArrayList<>();
}
