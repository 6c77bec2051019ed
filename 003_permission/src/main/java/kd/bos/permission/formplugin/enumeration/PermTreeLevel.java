package kd.bos.permission.formplugin.enumeration;

/**
 * 功能权限树的层级。节点ID为 "ID#后缀"：根 "#FIRST"、云 "#cloud"、应用 "#app"、实体 "#entity"、权限项 "#permItem"；
 * toString 返回该后缀。
 */
public enum PermTreeLevel {
    /**
     * Node ids carry the suffix, not the constant name. FIRST is the only level whose suffix
     * equals its name.
     */
    FIRST("FIRST", 1), SECOND("cloud", 2), THIRD("app", 3), FOURTH("entity", 4), FIFTH("permItem", 5);

    private final String suffix;
    private final int intLevel;

    PermTreeLevel(String suffix, int intLevel) {
        this.suffix = suffix;
        this.intLevel = intLevel;
    }

    public int getIntLevel() {
        return intLevel;
    }

    /**
     * By node suffix or level name; anything else counts as the deepest level.
     */
    public static PermTreeLevel findPermTreeLevel(String level) {
        for (PermTreeLevel one : values()) {
            // Either form is accepted, e.g. "app" or "THIRD" both give THIRD.
            if (one.suffix.equals(level) || one.name().equals(level)) {
                return one;
            }
        }
        // Null or any unmatched text gives FIFTH, so an unknown suffix is treated as a
        // permission-item node.
        return FIFTH;
    }

    @Override
    public String toString() {
        return suffix;
    }
}
