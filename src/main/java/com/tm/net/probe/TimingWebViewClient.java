/*
 * Forwards WebView page-load events to a Handler. Message 402 carries the start time, 403 the
 * finish time and 507 the error code as text. After a finish or an error, pending 509 and 400
 * messages are cleared and a new 400 is posted one second later, so only the last such event's
 * delayed 400 arrives. Exceptions are reported rather than thrown.
 */
package com.tm.net.probe;

import android.graphics.Bitmap;
import android.os.Handler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.tm.location.SystemInfo;
import com.tm.monitoring.NetPerformMonitor;

public final class TimingWebViewClient extends WebViewClient {

	private final Handler handler;
	private final int timeoutMillis;

	public TimingWebViewClient(Handler handler, int timeoutMillis) {
		this.handler = handler;
		this.timeoutMillis = timeoutMillis;
	}

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		try {
			long now = SystemInfo.getCurrentTime();
			handler.obtainMessage(402, now).sendToTarget();
		} catch (Exception e) {
			NetPerformMonitor.reportError(e);
		}
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		try {
			removePendingMessages();
			long now = SystemInfo.getCurrentTime();
			handler.obtainMessage(403, now).sendToTarget();
			scheduleTimeout();
		} catch (Exception e) {
			NetPerformMonitor.reportError(e);
		}
	}

	@Override
	public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		try {
			removePendingMessages();
			handler.obtainMessage(507, String.valueOf(errorCode)).sendToTarget();
			scheduleTimeout();
		} catch (Exception e) {
			NetPerformMonitor.reportError(e);
		}
	}

	private void removePendingMessages() {
		// Removing both message types under one lock keeps them paired against another caller
		// doing the same on this client.
		synchronized (this) {
			handler.removeMessages(509);
			handler.removeMessages(400);
		}
	}

	private void scheduleTimeout() {
		handler.sendEmptyMessageDelayed(400, 1000L);
	}
}
