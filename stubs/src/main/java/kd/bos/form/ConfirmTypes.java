// Stand-in for the host platform's ConfirmTypes: kind of confirmation; a constant only.
package kd.bos.form;

public enum ConfirmTypes {
    Save
}
