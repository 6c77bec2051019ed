// Stand-in for the host platform's MessageBoxResult: the answer given to a confirm box (the runner's `yes`/`no` actions).
package kd.bos.form;

public enum MessageBoxResult {
    Yes, No, Cancel
}
