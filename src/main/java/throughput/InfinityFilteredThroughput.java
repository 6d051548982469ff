/*
 * Decorator that turns an infinite rate from the wrapped Throughput into 0. The check is a
 * substring test on the string form, so it catches both Infinity and -Infinity, while NaN passes
 * through.
 */
package throughput;

public class InfinityFilteredThroughput implements Throughput {
    private final Throughput throughput;

    public InfinityFilteredThroughput(Throughput throughput) {
        this.throughput = throughput;
    }

    @Override
    public double getRxRate() {
        double rxRate = throughput.getRxRate();
        return String.valueOf(rxRate).contains("Infinity") ? 0 : rxRate;
    }

    @Override
    public double getTxRate() {
        double txRate = throughput.getTxRate();
        return String.valueOf(txRate).contains("Infinity") ? 0 : txRate;
    }
}
