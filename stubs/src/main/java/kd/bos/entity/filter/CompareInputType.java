// Stand-in for the host platform's CompareInputType: the kind of value a compare type takes.
package kd.bos.entity.filter;

public enum CompareInputType {
    TEXT, INTEGER, NONE
}
