// Stand-in for the host platform's ICloseCallBack: marker of a class that receives close call-backs.
package kd.bos.form;

public interface ICloseCallBack {
}
