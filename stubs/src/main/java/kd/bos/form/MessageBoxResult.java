// Stand-in for the host platform's MessageBoxResult: the answer given to a confirm box (the runner's `yes`/`no`), with its button number.
package kd.bos.form;

public enum MessageBoxResult {
    Yes(6), No(7), Cancel(2);

    private final int value;

    MessageBoxResult(int value) { this.value = value; }

    public int getValue() { return value; }
}
