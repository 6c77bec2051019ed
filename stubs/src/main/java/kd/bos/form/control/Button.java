// Stand-in for the host platform's Button: a clickable control; its click listeners are fired by the runner's `click KEY`.
package kd.bos.form.control;

public class Button extends Control {
}
