// Stand-in for the host platform's FilterContainerFilterValues: the filter values a filter container holds.
package kd.bos.filter;

import kd.bos.entity.filter.FilterKeyValueCollections;

public class FilterContainerFilterValues {
    private FilterKeyValueCollections fastFilterValues;
    public FilterContainerFilterValues(FilterKeyValueCollections fastFilterValues) { this.fastFilterValues = fastFilterValues; }
    public FilterKeyValueCollections getFastFilterValues() { return fastFilterValues; }
}
