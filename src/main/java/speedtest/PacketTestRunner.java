package speedtest;

import com.teragence.client.NetworkHandle;
import com.teragence.client.TestResult;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;

import measurement.MeasurementException;
import network.NetworkProvider;
import registration.UuidSource;
import request.TestRequest;
import testconfig.TestSettings;

/**
 * Runs a test: sends the packets TestPacketBuilder builds to the test host of the request's settings, over the
 * network NetworkProvider gives, and waits for each echo. All echoed: a result; some lost: a partial result;
 * none: no measurement.
 */
public class PacketTestRunner implements TestRunner {
    private static final int ECHO_TIMEOUT_MILLIS = 2000;

    private final NetworkProvider networkProvider;
    private final UuidSource uuidSource;

    public PacketTestRunner(NetworkProvider networkProvider, UuidSource uuidSource) {
        this.networkProvider = networkProvider;
        this.uuidSource = uuidSource;
    }

    @Override
    public void run(TestRequest request, TestListener testListener) throws IOException, RunTestException, MeasurementException {
        TestSettings settings = request.getSettings();
        InetAddress address = resolve(settings);
        NetworkHandle network = networkProvider.getNetwork(address, request.getNetworkState().isNrConnected());
        int serverId = settings.getServer().getId();
        List<DatagramPacket> packets = new TestPacketBuilder(settings.getPacketCount(), settings.getPacketSize(),
                address, settings.getServer().getPort(), uuidSource.getUuid()).build();

        DatagramSocket socket = new DatagramSocket();
        int received = 0;
        long totalRtt = 0;
        try {
            network.bindSocket(socket);
            socket.setSoTimeout(ECHO_TIMEOUT_MILLIS);
            byte[] buffer = new byte[settings.getPacketSize()];
            for (int sequence = 0; sequence < packets.size(); sequence++) {
                long sentAt = System.nanoTime();
                socket.send(packets.get(sequence));
                if (awaitEcho(socket, buffer, sequence)) {
                    received++;
                    totalRtt += (System.nanoTime() - sentAt) / 1000000;
                }
                testListener.onProgress(new TestResult(serverId, sequence + 1, received, received == 0 ? 0 : totalRtt / received));
            }
        } finally {
            socket.close();
        }

        if (received == 0) {
            throw new MeasurementException("No echo from test host " + address.getHostAddress());
        }
        TestResult result = new TestResult(serverId, packets.size(), received, totalRtt / received);
        if (received < packets.size()) {
            testListener.onPartialResult(result);
        } else {
            testListener.onResult(result);
        }
    }

    private static InetAddress resolve(TestSettings settings) throws IOException {
        String primary = settings.getPrimaryHost();
        String secondary = settings.getSecondaryHost();
        if (primary.length() == 0 && secondary.length() == 0) {
            throw new UnknownHostException("The test config names no test host");
        }
        try {
            return InetAddress.getByName(primary.length() > 0 ? primary : secondary);
        } catch (UnknownHostException e) {
            if (primary.length() > 0 && secondary.length() > 0) {
                return InetAddress.getByName(secondary);
            }
            throw e;
        }
    }

    /** Waits for the echo of one packet (its LE sequence number first); false when it does not come in time. */
    private static boolean awaitEcho(DatagramSocket socket, byte[] buffer, int sequence) throws IOException {
        try {
            while (true) {
                DatagramPacket echo = new DatagramPacket(buffer, buffer.length);
                socket.receive(echo);
                if (echo.getLength() >= 2
                        && (ByteBuffer.wrap(buffer).order(ByteOrder.LITTLE_ENDIAN).getShort() & 0xFFFF) == (sequence & 0xFFFF)) {
                    return true;
                }
            }
        } catch (SocketTimeoutException e) {
            return false;
        }
    }
}
