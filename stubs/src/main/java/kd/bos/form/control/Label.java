// Stand-in for the host platform's Label: keeps the text the plug-in set.
package kd.bos.form.control;

public class Label extends Control {
    public void setText(String text) { state.put("text", text); }
}
