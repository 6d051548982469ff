package speedtest;

import domain.TestOutcome;

public class RunTestException extends Exception {

    private final TestOutcome result;

    public RunTestException(TestOutcome result) {
        this.result = result;
    }

    public TestOutcome getResult() {
        return result;
    }
}
