package teragence

import android.app.Application
import android.content.Context
import android.telephony.ServiceState
import android.telephony.TelephonyManager
import configsaver.ConfigSaver
import counter.CounterProvider
import io.bravovia.adapters.TeragenceAdapter
import io.bravovia.models.Extras
import io.bravovia.networks.NetworkRegistry
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.teragence.TeragenceServer

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class TeragenceAdapterTest {

    @Test
    fun chosenByBravoviaAndStarted() = runBlocking {
        val server = TeragenceServer.startAndPoint()
        try {
            val context = RuntimeEnvironment.getApplication()
            val telephony = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
            shadowOf(telephony).setServiceState(ServiceState().apply { state = ServiceState.STATE_IN_SERVICE })
            val adapter = NetworkRegistry.getAdapters().single { it.id == "teragence" }
            assertTrue(adapter is TeragenceAdapter)

            adapter.initialize(context, Extras())
            adapter.onStart(context)
            val deadline = System.currentTimeMillis() + 20_000
            while (server.packets().size < 10 && System.currentTimeMillis() < deadline) Thread.sleep(50)
            adapter.onStop(context)

            assertEquals(1, server.received("register").size)
            assertEquals(1001L, CounterProvider(context).getCounter().getCount())
            assertEquals(3, context.getSharedPreferences(ConfigSaver.PREFS, Context.MODE_PRIVATE).getInt(ConfigSaver.KEY_VERSION, 0))
            assertEquals(1, server.received("config").size)
            assertEquals(10, server.packets().size)
        } finally {
            server.stop()
        }
    }
}
