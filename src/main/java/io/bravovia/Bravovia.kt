package io.bravovia

import android.app.Activity
import android.app.Dialog
import android.content.Context
import io.bravovia.api.models.ApiException
import io.bravovia.api.models.Response
import io.bravovia.config.models.Config
import io.bravovia.config.request.ConfigRequestBuilder
import io.bravovia.consent.api.ConsentApiProvider
import io.bravovia.consent.iab.models.TcfString
import io.bravovia.consent.models.ConsentData
import io.bravovia.consent.models.ConsentRequest
import io.bravovia.consent.models.ConsentSettings
import io.bravovia.consent.models.ConsentSource
import io.bravovia.consent.policy.isNewerThan
import io.bravovia.consent.policy.needsSync
import io.bravovia.consent.policy.needsUpdate
import io.bravovia.consent.policy.tcfString
import io.bravovia.core.ui.ConsentDialogBinding
import io.bravovia.device.ProcessHelper
import io.bravovia.extensions.MOSHI
import io.bravovia.extensions.tryOrNull
import io.bravovia.network.getConfigApi
import io.bravovia.networks.ConsentNetworkAdapter
import io.bravovia.networks.NetworkRegistry
import io.bravovia.networks.iab.TcfConfig
import java.util.Locale
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async

/**
 * The SDK's entry point: loads the remote config, initialises the adapters it names and starts or stops them by the
 * user's consent.
 */
object Bravovia {
    private const val PREFS = "bravovia"
    private const val KEY_CONSENT = "consent"

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val initialized = CopyOnWriteArrayList<ConsentNetworkAdapter>()

    @Volatile
    private var asset: String? = null

    @Volatile
    private var config: Deferred<Config>? = null

    /**
     * Posts the config request for [asset], then initialises each network of the answer whose adapter is in the app,
     * with its extras, and starts or stops it by the consent.
     */
    @JvmStatic
    fun initialize(context: Context, asset: String): Deferred<Config> {
        val appContext = context.applicationContext
        this.asset = asset
        return scope.async {
            try {
                check(ProcessHelper.instance.isMainProcess(appContext)) { "Not the main process" }
                val config = getConfigApi().postConfig(ConfigRequestBuilder.buildRequest(appContext, asset)).get()
                Consent.sync(appContext, config.consent)
                val adapters = NetworkRegistry.getAdapters()
                for (network in config.networks) {
                    val adapter = adapters.find { it.id == network.id } ?: continue
                    try {
                        adapter.initialize(appContext, network.extras)
                        initialized.addIfAbsent(adapter)
                    } catch (e: Exception) {
                        BravoviaLog.d("${adapter.name} failed to initialise: $e")
                    }
                }
                Consent.apply(appContext)
                config
            } catch (e: Exception) {
                BravoviaLog.d("Initialisation failed: $e")
                throw e
            }
        }.also { config = it }
    }

    private fun <T> Response<T>.get(): T =
        result.takeIf { success } ?: throw ApiException(error?.toString() ?: "No result")

    object Consent {

        /**
         * Stores the user's answer, starts or stops the adapters by it and sends it to the server.
         */
        @JvmStatic
        fun set(context: Context, granted: Boolean): Deferred<Unit> =
            set(context, ConsentData(granted = granted, source = ConsentSource.APP))

        @JvmStatic
        fun get(context: Context): ConsentData? =
            prefs(context).getString(KEY_CONSENT, null)?.let { tryOrNull { MOSHI.adapter(ConsentData::class.java).fromJson(it) } }

        /**
         * Shows the consent dialog when the policy says the consent must be asked again.
         */
        @JvmStatic
        fun askIfNeeded(activity: Activity): Deferred<Unit> = scope.async {
            val remote = tryOrNull { config?.await() }?.consent
            val local = get(activity)
            if (local == null || local.needsUpdate(remote)) {
                val settings = ConsentApiProvider.getApi().getSettings(requireNotNull(asset), Locale.getDefault().toString()).get()
                activity.runOnUiThread { show(activity, requireNotNull(settings)) }
            }
        }

        internal fun set(context: Context, consent: ConsentData): Deferred<Unit> {
            val appContext = context.applicationContext
            store(appContext, consent)
            return scope.async {
                apply(appContext)
                post(appContext, consent)
            }
        }

        internal suspend fun sync(context: Context, remote: ConsentData?) {
            val local = get(context)
            when {
                local == null -> remote?.let { store(context, it) }
                remote == null || local.needsSync(remote) -> try { post(context, local) } catch (e: Exception) { BravoviaLog.d("Consent sync failed: $e") }
                remote.isNewerThan(local) -> store(context, remote)
            }
        }

        internal suspend fun apply(context: Context) {
            val consent = get(context)
            for (adapter in initialized) {
                try {
                    if (consent.allows(adapter.tcfConfig)) adapter.onStart(context) else adapter.onStop(context)
                } catch (e: Exception) {
                    BravoviaLog.d("${adapter.name} failed to apply the consent: $e")
                }
            }
        }

        private fun ConsentData?.allows(tcfConfig: TcfConfig): Boolean =
            this != null && granted && (iabString == null || tcfString?.let(tcfConfig::isAllowedBy) == true)

        private suspend fun post(context: Context, consent: ConsentData) {
            val asset = asset ?: return
            ConsentApiProvider.getApi().postUpdate(ConsentRequest.create(context, asset, consent)).let {
                if (!it.success) throw ApiException(it.error?.toString() ?: "Consent not saved")
            }
        }

        private fun store(context: Context, consent: ConsentData) {
            prefs(context).edit().putString(KEY_CONSENT, MOSHI.adapter(ConsentData::class.java).toJson(consent)).apply()
        }

        private fun prefs(context: Context) = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

        private fun show(activity: Activity, settings: ConsentSettings) {
            val binding = ConsentDialogBinding.inflate(activity.layoutInflater)
            val dialog = Dialog(activity)
            binding.textMessage.text = settings.message
            binding.buttonAllow.text = settings.allowText
            binding.buttonDeny.text = settings.denyText
            binding.buttonAllow.setOnClickListener {
                set(activity, ConsentData(granted = true, source = ConsentSource.DIALOG))
                dialog.dismiss()
            }
            binding.buttonDeny.setOnClickListener {
                set(activity, ConsentData(granted = false, source = ConsentSource.DIALOG))
                dialog.dismiss()
            }
            dialog.setContentView(binding.root)
            dialog.setCancelable(!settings.required)
            dialog.show()
        }
    }
}
