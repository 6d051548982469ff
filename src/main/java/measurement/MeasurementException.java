package measurement;

public class MeasurementException extends Exception {
    public MeasurementException(String message) {
        super(message);
    }
}
