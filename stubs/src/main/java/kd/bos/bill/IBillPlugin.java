// Stand-in for the host platform's IBillPlugin: marker of a bill screen plug-in.
package kd.bos.bill;

public interface IBillPlugin {
}
