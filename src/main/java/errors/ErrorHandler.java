/*
 * Single-method sink that receives exceptions for reporting.
 */
package errors;

public interface ErrorHandler {
    void reportError(Exception exception);
}
