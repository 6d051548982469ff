package testconfig;

public class ParsedConfig {
    private final int version;
    private final TestSettings settings;

    public ParsedConfig(int version, TestSettings settings) {
        this.version = version;
        this.settings = settings;
    }

    public int getVersion() {
        return version;
    }

    public TestSettings getSettings() {
        return settings;
    }
}
