// Stand-in for the host platform's NumberFormatProvider: number formats for exported report data (none here).
package kd.bos.entity;

public class NumberFormatProvider {
}
