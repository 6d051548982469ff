/*
 * Describes the host app for JSON serialization by Moshi: its package name, feature flags, granted
 * and requested permission lists, and version. The factory assembles all of this from a Context.
 */
package io.bravovia.models

import android.content.Context

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

import io.bravovia.extensions.getCompatVersionCode
import io.bravovia.extensions.getPackageInfo
import io.bravovia.managers.PermissionManager

@JsonClass(generateAdapter = true)
data class ClientInfo(
  @Json(name = "appId")
  val appId: String,
  @Json(name = "features")
  val features: ClientFeatures,
  @Json(name = "permissions")
  val permissions: List<String>,
  @Json(name = "requestedPermissions")
  val requestedPermissions: List<String>,
  @Json(name = "version")
  val version: Long?,
  @Json(name = "versionName")
  val versionName: String?
) {
  companion object Factory {
    fun create(context: Context): ClientInfo {
      val packageInfo = context.getPackageInfo(0)
      // packageInfo may be null. In that case both version and versionName stay null, while appId
      // is still taken from context.packageName.
      val version = packageInfo?.getCompatVersionCode()
      return ClientInfo(
          appId = context.packageName,
          features = ClientFeatures.create(context),
          permissions = PermissionManager.getGranted(context),
          requestedPermissions = PermissionManager.get(context),
          version = version,
          versionName = packageInfo?.versionName
      )
    }
  }
}
