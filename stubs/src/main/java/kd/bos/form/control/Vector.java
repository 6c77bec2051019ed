// Stand-in for the host platform's Vector (an icon control): clickable; only its click listeners matter here.
package kd.bos.form.control;

public class Vector extends Control {
}
