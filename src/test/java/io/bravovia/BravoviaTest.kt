package io.bravovia

import android.app.Activity
import android.app.Application
import android.util.Base64
import com.obrazo.sdk.utils.MetricsCache
import com.telvedor.TelveDor
import com.telvedor.TelveDorException
import io.bravovia.api.models.ApiException
import io.bravovia.consent.models.ConsentData
import io.bravovia.consent.models.ConsentSource
import io.bravovia.networks.NetworkRegistry
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import ovh.sauzanaprod.meteoarmenie.AppDriver

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class BravoviaTest {

    companion object {
        @BeforeClass
        @JvmStatic
        fun servers() = AppDriver.startServers()
    }

    private val app: Application get() = RuntimeEnvironment.getApplication()

    private fun initialize() = runBlocking { Bravovia.initialize(app, "bravovia.test").await() }

    private fun set(consent: ConsentData) = runBlocking { Bravovia.Consent.set(app, consent).await() }

    // A TCF v2 core string consenting to the purposes and special features given
    private fun tcf(purposes: List<Int>, specialFeatures: List<Int>): String {
        val bits = BooleanArray(176)
        bits[4] = true
        specialFeatures.forEach { bits[139 + it] = true }
        purposes.forEach { bits[151 + it] = true }
        val bytes = ByteArray(22) { i -> (0 until 8).fold(0) { b, j -> (b shl 1) or (if (bits[i * 8 + j]) 1 else 0) }.toByte() }
        return Base64.encodeToString(bytes, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
    }

    @Test
    fun theConfigNamesTheNetworksAndOnlyTheAdaptersPresentAreInitialised() {
        val config = initialize()

        assertEquals(listOf("obrazo", "umlaut"), config.networks.map { it.id })
        assertTrue(NetworkRegistry.getAdapters().single { it.id == "obrazo" }.isInitialized)
        assertNull(NetworkRegistry.getAdapters().find { it.id == "umlaut" })
    }

    @Test
    fun consentStartsTheAdapterAndItsRefusalStopsIt() {
        initialize()
        set(ConsentData(granted = true))
        val started = MetricsCache.getInstance2().startTime
        assertTrue(started > 0)

        set(ConsentData(granted = false))
        assertTrue(MetricsCache.getInstance2().endTime >= started)
    }

    @Test
    fun aTcfStringStartsTheAdapterOnlyWhenItGrantsAllItsPurposes() {
        initialize()
        set(ConsentData(granted = true, iabString = tcf(listOf(1, 9, 10), listOf(1))))
        val started = MetricsCache.getInstance2().startTime

        set(ConsentData(granted = true, iabString = tcf(listOf(1, 10), listOf(1))))
        val stopped = MetricsCache.getInstance2().endTime
        assertTrue(stopped >= started)

        set(ConsentData(granted = true, iabString = "not a TC string"))
        assertTrue(MetricsCache.getInstance2().endTime >= stopped)
        assertEquals(started, MetricsCache.getInstance2().startTime)
    }

    @Test
    fun theConsentIsAskedAgainOnceTheServerNoLongerHoldsIt() {
        initialize()
        set(ConsentData(granted = false))
        initialize()
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        runBlocking { Bravovia.Consent.askIfNeeded(activity).await() }
        ShadowLooper.idleMainLooper()
        assertNull(ShadowDialog.getLatestDialog())

        AppDriver.bravovia.consents.clear()
        initialize()
        runBlocking { Bravovia.Consent.askIfNeeded(activity).await() }
        ShadowLooper.idleMainLooper()
        AppDriver.click(activity, "Allow")

        AppDriver.waitFor { Bravovia.Consent.get(app)?.source == ConsentSource.DIALOG }
        assertTrue(Bravovia.Consent.get(app)!!.granted)
    }

    @Test
    fun anAdapterWhoseSdkRefusesItsKeyStaysUninitialised() {
        assertThrows(TelveDorException::class.java) { TelveDor(app, "unlicensed") }

        runBlocking { Bravovia.initialize(app, app.packageName).await() }
        assertFalse(NetworkRegistry.getAdapters().single { it.id == "netperform" }.isInitialized)
    }

    @Test
    fun anErrorAnswerReachesTheCaller() {
        val error = assertThrows(ApiException::class.java) {
            runBlocking { Bravovia.initialize(app, "unknown.asset").await() }
        }
        assertEquals("Unknown asset unknown.asset", error.message)
    }
}
