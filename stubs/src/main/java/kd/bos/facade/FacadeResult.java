// Stand-in for the host platform's kd.bos.facade.FacadeResult: the answer of a domain facade (code 1 = allowed).
package kd.bos.facade;

public class FacadeResult {

    private int code;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }
}
