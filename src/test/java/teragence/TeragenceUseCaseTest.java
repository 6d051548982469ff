package teragence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.telephony.ServiceState;

import com.google.gson.JsonObject;
import com.teragence.client.TestResult;
import com.teragence.client.service.ServiceResult;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import api.ApiClient;
import app.AppIdentity;
import config.ConfigFetchUseCase;
import config.ConfigFetcher;
import config.ErrorReportingConfigFetcher;
import configparse.IdentityProvider;
import configsaver.ConfigSaver;
import configstore.ConfigStore;
import counter.CounterProvider;
import device.BatteryStateProvider;
import device.SimIdentityProvider;
import device.TelephonyInfoProvider;
import errorlog.ErrorQueueUseCase;
import errorlog.LogErrorUseCase;
import errorqueue.FallbackSender;
import errors.ErrorReporter;
import errors.LoggingErrorHandler;
import errors.SafeErrorHandler;
import history.TestTimestampStore;
import measurement.MeasurementException;
import network.ActiveNetworkProvider;
import registration.ContextUuidProvider;
import registration.RegisterDeviceUseCase;
import registration.RegisterDeviceUseCaseImpl;
import reporting.ReportSendUseCase;
import reporting.ReportUseCase;
import request.TestRequest;
import results.ResultPublisher;
import speedtest.PacketTestRunner;
import speedtest.PersistingRunTestUseCase;
import speedtest.RunTestUseCase;
import storage.DeadZoneStore;
import storage.PendingReportStore;
import stubs.teragence.TeragenceServer;
import testconfig.TestServer;
import testconfig.TestSettings;

/** The Teragence use cases against the loopback stand-in of the Teragence service and its test host. */
@RunWith(RobolectricTestRunner.class)
public class TeragenceUseCaseTest {
    private static final ServiceResult IN_SERVICE = new ServiceResult(ServiceState.STATE_IN_SERVICE, 3, "LTE", null, false);

    private TeragenceServer server;
    private Context context;
    private CounterProvider counters;
    private ContextUuidProvider uuid;
    private DeadZoneStore deadZones;
    private PendingReportStore pending;
    private final Outcome outcome = new Outcome();

    @Before
    public void setUp() throws Exception {
        server = TeragenceServer.startAndPoint();
        context = RuntimeEnvironment.getApplication();
        counters = new CounterProvider(context);
        uuid = new ContextUuidProvider(context);
        deadZones = new DeadZoneStore(context);
        pending = new PendingReportStore(context);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void deadZoneReported() throws Exception {
        register();
        DatagramSocket silent = new DatagramSocket(0, InetAddress.getLoopbackAddress());
        String host = InetAddress.getLoopbackAddress().getHostAddress();
        runTest(new TestSettings(new TestServer(9, silent.getLocalPort()), host, "", 1, 64), new ArrayList<TestResult>());
        silent.close();
        assertTrue(outcome.error instanceof MeasurementException);

        new ReportSendUseCase(new ApiClient(), deadZones, counters, pending, new SimIdentityProvider(context),
                new BatteryStateProvider(context), new AppIdentity(context)).execute(outcome.reset());
        assertTrue(outcome.success);
        assertEquals(1, server.received("deadzones").get(0).getAsJsonArray("deadZones").size());
        JsonObject report = server.received("tests").get(0);
        assertEquals("Failed", report.get("status").getAsString());
        assertEquals("IN_SERVICE", report.get("networkState").getAsString());
    }

    @Test
    public void failedSendQueuedThenResent() throws Exception {
        TeragenceServer gone = TeragenceServer.startAndPoint();
        gone.stop();
        FallbackSender queue = new FallbackSender(context);
        errorReporter(queue).reportError(new IllegalStateException("lost"));
        assertTrue(server.received("errors").isEmpty());

        System.setProperty(ApiClient.URL_PROPERTY, server.url());
        new ErrorQueueUseCase(queue, new ApiClient()).execute(outcome);
        assertTrue(outcome.success);
        assertTrue(server.received("errors").get(0).get("error").getAsString().contains("lost"));
        assertEquals(0, queue.takeAll().length);
    }

    @Test
    public void errorReported() {
        ConfigFetcher fetcher = new ErrorReportingConfigFetcher(configFetchUseCase(new ConfigStore(), new IdentityProvider()),
                new SafeErrorHandler(new LoggingErrorHandler(errorReporter(new FallbackSender(context)))));
        fetcher.fetchConfig(outcome);
        assertTrue(outcome.error instanceof IllegalStateException);
        JsonObject report = server.received("errors").get(0);
        assertTrue(report.get("error").getAsString().contains("Device is not registered"));
        assertEquals(uuid.getUuid().toString(), report.get("uuid").getAsString());
    }

    private void register() {
        new RegisterDeviceUseCaseImpl(new ApiClient(), counters, uuid, new TelephonyInfoProvider(context),
                new SimIdentityProvider(context)).register(outcome);
        assertTrue(outcome.success);
        outcome.reset();
    }

    private ConfigFetchUseCase configFetchUseCase(ConfigStore store, IdentityProvider parser) {
        return new ConfigFetchUseCase(store, counters, parser, new ApiClient(), new ConfigSaver(context),
                new TelephonyInfoProvider(context), new SimIdentityProvider(context));
    }

    private void runTest(TestSettings settings, final List<TestResult> results) {
        new PersistingRunTestUseCase(new TestTimestampStore(context), new ResultPublisher(results::add, progress -> { }),
                deadZones, pending, new PacketTestRunner(new ActiveNetworkProvider(context), uuid))
                .execute(outcome, new TestRequest(IN_SERVICE, settings));
    }

    private ErrorReporter errorReporter(FallbackSender queue) {
        return new ErrorReporter(new ApiClient(), uuid, counters, new TelephonyInfoProvider(context), new AppIdentity(context), queue);
    }

    /** Records how a use case ended. */
    private static class Outcome implements RegisterDeviceUseCase.RegisterDeviceCallback, ConfigFetcher.ConfigFetchCallback,
            RunTestUseCase.RunTestCallback, ReportUseCase.ReportCallback, LogErrorUseCase.LogErrorCallback {
        boolean success;
        Exception error;

        Outcome reset() {
            success = false;
            error = null;
            return this;
        }

        @Override
        public void onSuccess() {
            success = true;
        }

        @Override
        public void onError(Exception e) {
            error = e;
        }

        @Override
        public void onFailure() {
            error = new Exception("failure");
        }
    }
}
