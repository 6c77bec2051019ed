// Stand-in for the host platform's Save operation class: named by callers as the save operation type.
package kd.bos.entity.operate;

public class Save {
}
