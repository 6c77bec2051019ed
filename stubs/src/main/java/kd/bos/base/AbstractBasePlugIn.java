// Stand-in for the host platform's AbstractBasePlugIn: TODO
package kd.bos.base;

public class AbstractBasePlugIn {
}
