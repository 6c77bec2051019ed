// Stand-in for the host platform's IBillView: TODO
package kd.bos.bill;

public interface IBillView {
}
