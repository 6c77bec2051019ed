package kd.bos.permission.api.group;

/**
 * Validation group marker, named in {@code @Validated(...)} and in commonValidate.
 */
public interface PermLog {
}
