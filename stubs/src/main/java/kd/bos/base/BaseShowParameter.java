// Stand-in for the host platform's BaseShowParameter: TODO
package kd.bos.base;

public class BaseShowParameter {
}
