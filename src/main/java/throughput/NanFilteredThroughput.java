/*
 * Decorator that turns a NaN rate into 0 by comparing the string form with NaN. Infinite values
 * pass through unchanged, so clearing both cases needs both wrappers.
 */
package throughput;

public class NanFilteredThroughput implements Throughput {
    private final Throughput throughput;

    public NanFilteredThroughput(Throughput throughput) {
        this.throughput = throughput;
    }

    @Override
    public double getRxRate() {
        double rxRate = throughput.getRxRate();
        return String.valueOf(rxRate).equals("NaN") ? 0 : rxRate;
    }

    @Override
    public double getTxRate() {
        double txRate = throughput.getTxRate();
        return String.valueOf(txRate).equals("NaN") ? 0 : txRate;
    }
}
