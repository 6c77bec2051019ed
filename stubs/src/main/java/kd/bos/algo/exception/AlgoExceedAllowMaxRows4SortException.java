// Stand-in for the host platform's AlgoExceedAllowMaxRows4SortException: too many rows to sort (never thrown here).
package kd.bos.algo.exception;

public class AlgoExceedAllowMaxRows4SortException extends RuntimeException {
    private static final long serialVersionUID = 1L;
}
