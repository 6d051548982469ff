/*
 * Checked exception that carries a TestReport; it sets no message or cause.
 */
package speedtest;

import model.TestReport;

public class RunTestException extends Exception {

    private final TestReport result;

    public RunTestException(TestReport result) {
        this.result = result;
    }

    public TestReport getResult() {
        return result;
    }
}
