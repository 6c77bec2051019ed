// Stand-in for the host platform's AbstractOperateWebApi: TODO
package kd.bos.form.operate.webapi;

public class AbstractOperateWebApi {
}
