package kd.bos.permission.model;

/**
 * 管理员类型. The code stored in perm_admin.fadmintype (and perm_multiadmin.admintype) is the
 * ordinal, and toString() gives that code.
 */
public enum AdminType {
    /**
     * Order is the stored code: NotAdmin is 0 and Administrator 1. Inserting or reordering
     * constants changes what stored values mean.
     */
    NotAdmin,
    Administrator;

    /**
     * Maps a stored admin type code back to the constant; null or an unknown code gives null.
     */
    public static AdminType getAdminType(String code) {
        if (code == null) {
            return null;
        }
        for (AdminType one : values()) {
            // The code is trimmed first, so " 1" still maps to Administrator.
            if (one.toString().equals(code.trim())) {
                return one;
            }
        }
        return null;
    }

    @Override
    public String toString() {
        return String.valueOf(ordinal());
    }
}
