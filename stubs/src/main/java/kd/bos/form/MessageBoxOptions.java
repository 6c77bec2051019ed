// Stand-in for the host platform's MessageBoxOptions: the buttons of a confirm box; recorded with the message.
package kd.bos.form;

public enum MessageBoxOptions {
    OKCancel, YesNo
}
