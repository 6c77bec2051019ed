// Stand-in for the host platform's Image: a clickable picture; only its click listeners matter here.
package kd.bos.form.control;

public class Image extends Control {
}
