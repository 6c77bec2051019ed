// Stand-in for the host platform's IBillPlugin: TODO
package kd.bos.bill;

public interface IBillPlugin {
}
