// Stand-in for the host platform's FilterContainerFilterValues: TODO
package kd.bos.filter;

public class FilterContainerFilterValues {
}
