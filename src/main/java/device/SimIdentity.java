package device;

public interface SimIdentity {
    String getSimOperator();
    String getSimOperatorName();
}
