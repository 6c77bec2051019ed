// Stand-in support (not a host class): the Host's `form PLUGIN [k=v ...] [ACTION ...]` command; see FormRunner.
package kd.bos.standin;

import java.util.List;

public final class FormCommand {
    private FormCommand() { }

    public static void run(List<String> args) throws Exception {
        System.out.println(FormRunner.run(args.toArray(new String[0])));
    }
}
