package domain;

public enum TestStatus {
    Failed
}
