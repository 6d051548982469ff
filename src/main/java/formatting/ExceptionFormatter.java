package formatting;

import java.io.PrintWriter;
import java.io.StringWriter;

/** The text of an exception as an error report carries it: its stack trace with causes. */
public class ExceptionFormatter {
    private final Exception exception;

    public ExceptionFormatter(Exception exception) {
        this.exception = exception;
    }

    @Override
    public String toString() {
        StringWriter writer = new StringWriter();
        PrintWriter printer = new PrintWriter(writer);
        exception.printStackTrace(printer);
        printer.flush();
        return writer.toString();
    }
}
