// Stand-in for the host platform's AfterSearchClickListener: marker of a class told after a filter search.
package kd.bos.form.control.events;

public interface AfterSearchClickListener {
}
