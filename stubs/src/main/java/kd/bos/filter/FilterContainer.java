// Stand-in for the host platform's FilterContainer: TODO
package kd.bos.filter;

public class FilterContainer {
}
