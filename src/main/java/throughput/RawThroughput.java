/*
 * Immutable receive and transmit rates returned exactly as given, with no check for NaN or
 * infinite values.
 */
package throughput;

public class RawThroughput implements Throughput {
    private final double rxRate;
    private final double txRate;

    public RawThroughput(double rxRate, double txRate) {
        this.rxRate = rxRate;
        this.txRate = txRate;
    }

    @Override
    public double getRxRate() {
        return rxRate;
    }

    @Override
    public double getTxRate() {
        return txRate;
    }
}
