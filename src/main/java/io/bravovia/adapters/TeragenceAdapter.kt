package io.bravovia.adapters

import android.content.Context
import api.ApiClient
import app.AppIdentity
import async.AsyncService
import async.PhoneStateService
import async.ThreadedAsyncService
import com.teragence.client.Callback
import config.ConfigFetchUseCase
import config.ConfigFetcher
import config.ErrorReportingConfigFetcher
import config.ExecutorConfigFetcher
import configparse.IdentityProvider
import configsaver.ConfigSaver
import configstore.ConfigStore
import counter.CounterProvider
import device.BatteryStateProvider
import device.SimIdentityProvider
import device.TelephonyInfoProvider
import errorlog.AsyncLogErrorUseCase
import errorlog.ErrorQueueUseCase
import errorlog.LogErrorUseCase
import errorlog.LoggingLogErrorUseCase
import errorlog.SafeLogErrorUseCase
import errorqueue.FallbackSender
import errors.ErrorHandler
import errors.ErrorReporter
import errors.LoggingErrorHandler
import errors.SafeErrorHandler
import history.TestTimestampStore
import io.bravovia.BravoviaLog
import io.bravovia.models.Extras
import io.bravovia.networks.ConsentNetworkAdapter
import io.bravovia.networks.iab.TcfConfig
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import network.ActiveNetworkProvider
import registration.ContextUuidProvider
import registration.ErrorReportingRegisterDeviceUseCase
import registration.ExecutorRegisterDeviceUseCase
import registration.LoggingRegisterDeviceUseCase
import registration.RegisterDeviceUseCase
import registration.RegisterDeviceUseCaseImpl
import reporting.AsyncReportUseCase
import reporting.LoggingReportUseCase
import reporting.ReportSendUseCase
import reporting.ReportUseCase
import reporting.SafeReportUseCase
import request.TestRequest
import results.ResultPublisher
import speedtest.AsyncRunTestUseCase
import speedtest.LoggingRunTestUseCase
import speedtest.PacketTestRunner
import speedtest.PersistingRunTestUseCase
import speedtest.RunTestUseCase
import speedtest.SafeRunTestUseCase
import storage.DeadZoneStore
import storage.PendingReportStore

/**
 * Starts the Teragence use cases: registers the device, fetches the test config, runs the test in the network state
 * the phone reports, then sends the dead-zone, error and pending test reports. Errors go to the ErrorReporter.
 */
public class TeragenceAdapter : ConsentNetworkAdapter(
    identifier = "teragence",
    name = "Teragence",
    version = "2.0.6b"
) {
    override val tcfConfig: TcfConfig = TeragenceTcfConfig

    private lateinit var executor: ExecutorService
    private lateinit var apiClient: ApiClient
    private lateinit var configParser: IdentityProvider
    private lateinit var pendingReports: PendingReportStore
    private lateinit var registerDevice: RegisterDeviceUseCase
    private lateinit var fetchConfig: ConfigFetcher
    private lateinit var stateService: AsyncService
    private lateinit var runTest: RunTestUseCase
    private lateinit var sendReports: ReportUseCase
    private lateinit var sendErrors: LogErrorUseCase

    @Volatile
    private var running = false

    override suspend fun onInitialize(context: Context, extras: Extras) {
        executor = Executors.newSingleThreadExecutor()
        apiClient = ApiClient()
        configParser = IdentityProvider()
        pendingReports = PendingReportStore(context)
        val uuidSource = ContextUuidProvider(context)
        val telephonyInfo = TelephonyInfoProvider(context)
        val simIdentity = SimIdentityProvider(context)
        val counterProvider = CounterProvider(context)
        val appIdentity = AppIdentity(context)
        val fallbackSender = FallbackSender(context)
        val deadZoneStore = DeadZoneStore(context)
        val errorHandler: ErrorHandler = SafeErrorHandler(LoggingErrorHandler(
            ErrorReporter(apiClient, uuidSource, counterProvider, telephonyInfo, appIdentity, fallbackSender)
        ))

        registerDevice = LoggingRegisterDeviceUseCase(ExecutorRegisterDeviceUseCase(ErrorReportingRegisterDeviceUseCase(
            RegisterDeviceUseCaseImpl(apiClient, counterProvider, uuidSource, telephonyInfo, simIdentity),
            errorHandler
        ), executor))
        fetchConfig = ExecutorConfigFetcher(ErrorReportingConfigFetcher(
            ConfigFetchUseCase(ConfigStore(), counterProvider, configParser, apiClient, ConfigSaver(context), telephonyInfo, simIdentity),
            errorHandler
        ), executor)
        stateService = ThreadedAsyncService(PhoneStateService(context))
        runTest = LoggingRunTestUseCase(AsyncRunTestUseCase(SafeRunTestUseCase(
            PersistingRunTestUseCase(
                TestTimestampStore(context),
                ResultPublisher(
                    Callback { BravoviaLog.d("Teragence test: $it") },
                    Callback { BravoviaLog.v("Teragence test progress: $it") }
                ),
                deadZoneStore,
                pendingReports,
                PacketTestRunner(ActiveNetworkProvider(context), uuidSource)
            ),
            errorHandler
        ), executor))
        sendReports = LoggingReportUseCase(AsyncReportUseCase(SafeReportUseCase(
            ReportSendUseCase(apiClient, deadZoneStore, counterProvider, pendingReports, simIdentity, BatteryStateProvider(context), appIdentity),
            errorHandler
        ), executor))
        sendErrors = LoggingLogErrorUseCase(AsyncLogErrorUseCase(SafeLogErrorUseCase(
            ErrorQueueUseCase(fallbackSender, apiClient)
        ), executor))
    }

    override suspend fun onStart(context: Context) {
        running = true
        registerDevice.register(object : RegisterDeviceUseCase.RegisterDeviceCallback {
            override fun onSuccess() = fetchTestConfig()

            override fun onError(error: Exception) = failed("registration", error)
        })
    }

    override suspend fun onStop(context: Context) {
        if (!isInitialized) {
            return
        }
        running = false
        stateService.stop()
        BravoviaLog.d("Teragence stopped")
    }

    private fun fetchTestConfig() {
        if (!running) return
        fetchConfig.fetchConfig(object : ConfigFetcher.ConfigFetchCallback {
            override fun onSuccess() = startTest()

            override fun onError(e: Exception) = failed("test config", e)
        })
    }

    private fun startTest() {
        if (!running) return
        stateService.fetch({ networkState ->
            val settings = configParser.getConfig()?.getSettings()
            if (!running || settings == null) {
                sendAllReports()
            } else {
                runTest.execute(object : RunTestUseCase.RunTestCallback {
                    override fun onSuccess() = sendAllReports()

                    override fun onError(e: Exception) = failed("test", e)
                }, TestRequest(networkState, settings))
            }
        }, true)
    }

    private fun failed(step: String, error: Exception) {
        BravoviaLog.d("Teragence $step failed: $error")
        sendAllReports()
    }

    /** Dead zones, then queued error reports, then test reports whose sending failed before. */
    private fun sendAllReports() {
        if (!running) return
        sendReports.execute(object : ReportUseCase.ReportCallback {
            override fun onSuccess() = sendQueuedErrors()

            override fun onError(e: Exception) = sendQueuedErrors()
        })
    }

    private fun sendQueuedErrors() {
        sendErrors.execute(object : LogErrorUseCase.LogErrorCallback {
            override fun onSuccess() = resendPendingReports()

            override fun onFailure() = resendPendingReports()
        })
    }

    private fun resendPendingReports() {
        executor.execute {
            for (report in pendingReports.takeAll()) {
                if (!apiClient.sendTestReport(report)) {
                    pendingReports.addTestReport(report)
                }
            }
            BravoviaLog.d("Teragence reports sent")
        }
    }
}
