/*
 * Requests feedback data from the service: builds a query of location and country fields, encodes
 * it with the codec's signed Base64 encoder, then on a new thread picks the endpoint from the core
 * config by request type, fetches it and passes the decoded JSON to the listener. Only the
 * speed-test request is public; the builders also offer an others variant with connection type and
 * network system.
 */
package com.tm.monitoring.feedback;

import com.tm.config.CoreConfig;
import com.tm.consent.DataCodec;
import com.tm.location.LocationHelper;
import com.tm.message.UploadClient;
import com.tm.monitoring.NetPerformMonitor;

import org.json.JSONObject;

public class SpeedTestRequester
{
	public enum RequestType
	{
		SPEEDTEST, SPEEDTEST_OTHERS, NETWORK_QUALITY
	}

	/**
	 * The notifier calls onQuality only on listeners that implement this interface.
	 */
	public interface QualityListener extends ResultListener
	{
		void onQuality(QualityData quality);
	}

	public interface ResultListener
	{
		void onSuccess(JSONObject json);

		void onFailure();
	}

	public SpeedTestRequester()
	{

	}

	public void requestSpeedTest(ResultListener feedbackListener, double latitude, double longitude, int timeOut)
	{
		String query = buildQuery(latitude, longitude, RequestType.SPEEDTEST, null, null);
		// timeOut is handed unchanged to the upload client.
		sendRequest(query, RequestType.SPEEDTEST, feedbackListener, timeOut);
	}

	private String buildQuery(double latitude, double longitude, RequestType requestType, String connectionType, String networkSystem)
	{
		switch(requestType)
		{
			case SPEEDTEST:
				return buildSpeedTestQuery(latitude, longitude);
			case SPEEDTEST_OTHERS:
				return buildOthersQuery(latitude, longitude, connectionType, networkSystem);
		}
		// NETWORK_QUALITY has no builder here and yields an empty string.
		return "";
	}

	private static String buildSpeedTestQuery(double latitude, double longitude)
	{
		final byte[] body = encodeParams(latitude, longitude, null, null, null, null);
		// The result is ? followed by the encoded bytes read as a string in the default charset.
		return "?" + new String(body);
	}

	private static String buildOthersQuery(double latitude, double longitude, String connectionType, String networkSystem)
	{
		final byte[] body = encodeParams(latitude, longitude, null, null, connectionType, networkSystem);
		return "?" + new String(body);
	}

	private static byte[] encodeParams(double latitude, double longitude, Integer entity, String service, String connectionType,
			String networkSystem)
	{
		final StringBuilder builder = new StringBuilder();
		builder.append("lat=").append(latitude).append(";");
		builder.append("lon=").append(longitude).append(";");

		String countryCode = LocationHelper.countryCode();
		// A missing code, or one not two characters long, is sent as two spaces, so cc always has
		// two characters.
		if (countryCode==null || countryCode.length()!=2)
			countryCode = "  ";

		builder.append("cc=").append(countryCode).append(";");

		// Optional fields are added only when set, and text values are lower-cased, giving for
		// example lat=1.5;lon=2.0;cc=de;ct=wifi; before encoding.
		if (entity!=null)
		{
			builder.append("it=").append(entity).append(";");
		}
		if (service!=null && service.length()>0)
		{
			builder.append("pv=").append(service.toLowerCase()).append(";");
		}
		if (connectionType!=null && connectionType.length()>0)
		{
			builder.append("ct=").append(connectionType.toLowerCase()).append(";");
		}
		if (networkSystem!=null && networkSystem.length()>0)
		{
			builder.append("ns=").append(networkSystem.toLowerCase()).append(";");
		}

		return DataCodec.encodeSignedBase64(builder.toString());
	}

	private static void sendRequest(final String query, final RequestType requestType, final ResultListener listener, final int timeOut)
	{
		// Each request gets a fresh thread, so listener callbacks run there and not on the
		// caller's thread.
		new Thread(() ->
		{
			try
			{
				final CoreConfig config = NetPerformMonitor.getConfig();

				// Without a config the listener fails at once and no request is made.
				if (config==null)
				{
					listener.onFailure();
					return;
				}

				String apiPath = null;

				switch(requestType)
				{
					case SPEEDTEST:
						// Each endpoint joins a per-type base URL, the shared feedback service
						// path and a fixed suffix.
						apiPath = config.getFbkQosUrl() + config.getFeedbackServiceUrl() + "s2";
						break;
					case SPEEDTEST_OTHERS:
						apiPath = config.getFbkSpeedOthersUrl() + config.getFeedbackServiceUrl() + "sr2";
						break;
					case NETWORK_QUALITY:
						apiPath = config.getFbkAppUrl() + config.getFeedbackServiceUrl() + "a";
						break;
				}

				if (apiPath==null)
					return;

				byte[] result;

				// Network quality is posted, the speed-test kinds are fetched with GET, each with
				// the caller's timeout.
				if (requestType==RequestType.NETWORK_QUALITY)
				{
					result = UploadClient.post(apiPath, query, timeOut);
				}
				else
				{
					result = UploadClient.get(apiPath, query, timeOut);
				}

				if (result!=null && result.length>0)
				{
					// The body is unescaped before parsing; a null or empty body counts as
					// failure.
					final String json = DataCodec.unescapeJson(new String(result));
					listener.onSuccess(new JSONObject(json));
				}
				else
				{
					listener.onFailure();
				}
			}
			catch(Exception e)
			{
				// Any error, bad JSON included, is reported and turned into onFailure.
				NetPerformMonitor.reportError(e);
				listener.onFailure();
			}
		}).start();
	}
}
