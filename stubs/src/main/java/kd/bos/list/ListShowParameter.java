// Stand-in for the host platform's ListShowParameter: TODO
package kd.bos.list;

public class ListShowParameter {
}
