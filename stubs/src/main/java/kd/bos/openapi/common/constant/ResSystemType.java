// Stand-in for the host platform's kd.bos.openapi.common.constant.ResSystemType: resource system types; BASE is the one used.
package kd.bos.openapi.common.constant;

public enum ResSystemType {
    BASE("bos-openapi-base");

    private final String type;

    ResSystemType(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
