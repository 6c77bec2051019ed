// Stand-in for the host platform's IPageCache: TODO
package kd.bos.form;

public interface IPageCache {
}
