// Stand-in for the host platform's IBasedataController: TODO
package kd.bos.base;

public interface IBasedataController {
}
