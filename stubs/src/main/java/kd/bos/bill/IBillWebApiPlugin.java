// Stand-in for the host platform's IBillWebApiPlugin: TODO
package kd.bos.bill;

public interface IBillWebApiPlugin {
}
