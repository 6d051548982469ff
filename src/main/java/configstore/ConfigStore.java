package configstore;

/** The version of the test config in use. */
public class ConfigStore {
    private volatile int version;

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }
}
