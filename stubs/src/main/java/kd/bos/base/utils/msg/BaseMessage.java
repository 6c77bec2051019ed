// Stand-in for the host platform's BaseMessage: TODO
package kd.bos.base.utils.msg;

public class BaseMessage {
}
