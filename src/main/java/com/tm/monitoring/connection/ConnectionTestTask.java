/*
 * Performs one timed HTTP or HTTPS probe of the given URL on the thread that runs it and hands the
 * resulting ConnectionResult back to its ConnectionTestManager after a three-second delay.
 */
package com.tm.monitoring.connection;

import com.tm.net.probe.ProbeException;
import com.tm.net.probe.TimedHttpConnection;
import com.tm.net.probe.TimedHttpsConnection;
import com.tm.speedtest.result.ConnectionResult;
import com.tm.speedtest2.AbstractTask;
import com.tm.concurrent.TaskExecutor;

import java.net.URL;
import java.util.concurrent.TimeUnit;

public class ConnectionTestTask extends AbstractTask
{
	/** Connection test manager the result is reported to */
	private final ConnectionTestManager manager;
	private String url;
	private long	initTs;

	private boolean	running	= true;

	ConnectionTestTask(ConnectionTestManager manager, String url, long initTs)
	{
		this.manager = manager;
		this.url = url;
		this.initTs = initTs;
	}

	@Override
	public void run()
	{
		String message = "";
		int code = 0;
		int errorCode = 0;
		URL netURL;
		TimedHttpConnection conn = null;
		// The body runs at most once: every failure breaks out and success clears running; if
		// interrupt ran first, no attempt is made and the result carries error code 0.
		while (running)
		{
			try
			{
				netURL = new URL(this.url);
			}
			catch (Exception e)
			{
				message = e.getMessage();
				// Error codes mark the failing step: 501 bad URL, 510 probe failure or 502 other
				// failure on connect, 503 fetch, 504 body read.
				errorCode = 501;
				break;
			}
			conn = createConnection(netURL);
			try
			{
				conn.connect();
			}
			catch (ProbeException e)
			{
				message = e.getMessage();
				errorCode = 510;
				break;
			}
			catch (Exception e)
			{
				message = e.getMessage();
				errorCode = 502;
				break;
			}
			try
			{
				conn.fetch();
			}
			catch (Exception e)
			{
				message = e.getMessage();
				errorCode = 503;
				break;
			}
			try
			{
				conn.readBody();
			}
			catch (Exception e)
			{
				message = e.getMessage();
				errorCode = 504;
				break;
			}
			code = conn.getStatusCode();

			running = false;
		}
		ConnectionResult speedResult;
		// conn is null only when the URL could not be parsed or no attempt was made; then the
		// result has no timings.
		if (conn != null)
		{
			conn.close();
			speedResult = conn.buildTimings(errorCode, message);
		}
		else
		{
			speedResult = new ConnectionResult();
			speedResult.setErrorCode(errorCode);
			speedResult.setErrorMessage(message);
		}
		// The HTTP code stays 0 unless every step succeeded.
		speedResult.setHttpCode(code);
		postResult(this.initTs, speedResult);
	}

	private TimedHttpConnection createConnection(URL netURL)
	{
		String protocol = netURL.getProtocol().toLowerCase();
		// Any scheme other than https, compared case-insensitively, gets a plain HTTP connection.
		if (protocol.equals("https"))
			return new TimedHttpsConnection(netURL);
		else
			return new TimedHttpConnection(netURL);
	}
	private void postResult(long initTs, final ConnectionResult connectionResult)
	{
		TaskExecutor.getInstance().schedule(3, TimeUnit.SECONDS,
				() -> {
					if (manager != null)
					{
						manager.onTestComplete(initTs, connectionResult);
					}
				});
	}

	@Override
	public void interrupt()
	{
		running = false;
	}
}
