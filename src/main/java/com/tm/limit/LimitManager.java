/*
 * Keeps data and voice limits in memory and checks usage against them. reload fills both lists
 * from LimitStorage; the refresh methods run a check at most once per 30 seconds and queue the
 * work on TaskExecutor. Each check rolls expired periods forward, sums usage over the current
 * period, updates the warning and reached flags, reports new crossings to the event dispatcher and
 * saves the lists when anything changed.
 */
package com.tm.limit;

import com.tm.concurrent.TaskExecutor;
import com.tm.limit.BaseLimit.BillingCycle;
import com.tm.limit.DataLimit.ConnectionType;
import com.tm.limit.DataLimit.TrafficDirection;
import com.tm.limit.VoiceLimit.CallDirection;
import com.tm.location.SystemInfo;
import com.tm.monitoring.NetPerformMonitor;
import com.tm.monitoring.usage.UsageAggregator;
import com.tm.service.TrafficCounters;
import com.tm.service.usage.TrafficDay;
import com.tm.service.usage.TrafficSnapshots;
import com.tm.timeutil.DateUtil;
import com.tm.timeutil.TimeSpan;

import java.util.ArrayList;
import java.util.List;

public class LimitManager {
	private List<DataLimit> dataLimits = new ArrayList<>();
	private List<VoiceLimit> voiceLimits = new ArrayList<>();
	/**
	 * Time of the last check dispatch in ms; starting at 0 makes the first refresh run a check.
	 */
	private long lastDataCheckTime = 0L;
	private long lastVoiceCheckTime = 0L;

	private LimitStorage limitStorage = new LimitStorage();

	public void reload() {
		dataLimits = limitStorage.loadDataLimits();
		voiceLimits = limitStorage.loadVoiceLimits();
	}

	public void updateAll() {
		refreshDataLimits();
		refreshVoiceLimits();
	}

	public void refreshVoiceLimits() {
		long now = SystemInfo.getCurrentTime();
		// Math.abs lets a clock set back by more than 30 s also trigger a check; the time is
		// stored once the task is queued, not when it finishes.
		long timeDiff = Math.abs(now - lastVoiceCheckTime);
		if (timeDiff > 30000L) {
			checkVoiceLimits();
			lastVoiceCheckTime = now;
		}
	}

	public void checkVoiceLimits() {
		if (voiceLimits.isEmpty()) {
			return;
		}
		final UsageAggregator aggregator = new UsageAggregator();
		
		TaskExecutor.getInstance().execute(() -> {
			// Aggregates 40 days once per check, with the first limit's call counter; each limit
			// then sums only its own period from this result.
			final List<UsageAggregator.DailyEntry> daily = aggregator.aggregate(TimeSpan.lastDays(40), voiceLimits.get(0).getCallCounter());
			boolean needSave = false;
			
			for (VoiceLimit limit : voiceLimits) {
				if (limit == null || limit.getBillingCycle() == BillingCycle.DISABLED) {
					continue;
				}
				
				needSave |= resetIfExpired(limit);
				
				final CallDirection callDirection = limit.getCallDirection();

				// The summed duration for the chosen direction is divided by 60 with truncation,
				// so 119 gives 1, before it is compared with the remaining minutes.
				long value = aggregator.directionCounter(aggregator.sumRange(daily, limit.getPeriodStart(), limit.getPeriodEnd()), callDirection).getDurationSum() / 60L;

				needSave |= applyWarningThreshold(limit, value, limit.getRemainingMinutes());
				needSave |= applyLimit(limit, value, limit.getRemainingMinutes());
			}

			if (needSave) {
				limitStorage.saveVoiceLimits(voiceLimits);
			}
		});
	}


	public void refreshDataLimits() {
		long now = SystemInfo.getCurrentTime();
		long timeDiff = Math.abs(now - lastDataCheckTime);
		if (timeDiff > 30000L) {
			checkDataLimits();
			lastDataCheckTime = now;
		}
	}

	public void checkDataLimits() {
		if (dataLimits.isEmpty()) {
			return;
		}
		final TrafficSnapshots snapshots = TrafficSnapshots.getInstance();
		
		// The window ends at the end of today and reaches 40 days of 86,400,000 ms back from it.
		long referenceTime = DateUtil.endOfDay(SystemInfo.getCurrentTime());
		long endTime = referenceTime;
		// 40 days back
		long startTime = referenceTime - 3456000000L;

		TaskExecutor.getInstance().execute(() -> {
			for (DataLimit limit : dataLimits) {
				List<TrafficDay> days = snapshots.getEntries(startTime, endTime, limit.getSubscriptionId());
				boolean needSave = false;

				if (limit.getBillingCycle() == BillingCycle.DISABLED) {
					continue;
				}
				needSave |= resetIfExpired(limit);
				
				final TrafficDirection trafficDirection = limit.getDirection();
				final ConnectionType connectionType = limit.getConnectionType();
				final TrafficDay limitUsage = TrafficSnapshots.sumEntries(days, limit.getPeriodStart(), limit.getPeriodEnd());
				long value = selectTraffic(limitUsage.getTraffic(), trafficDirection, connectionType);

				needSave |= applyWarningThreshold(limit, value, limit.getRemainingBytes());
				needSave |= applyLimit(limit, value, limit.getRemainingBytes());

				// needSave is per limit, so the whole list is written once for each limit that
				// changed.
				if (needSave) {
					limitStorage.saveDataLimits(dataLimits);
				}
			}
		});
	}

	/**
	 * SUMOF adds receive and transmit for the chosen connection; for example mobile 300 rx and 100
	 * tx give 400.
	 */
	private static long selectTraffic(TrafficCounters limitUsage1, TrafficDirection trafficDirection,
			ConnectionType connectionType) {
		if (trafficDirection == TrafficDirection.RX) {
			return connectionType == ConnectionType.MOBILE ? limitUsage1.mobileRx : limitUsage1.wifiRx;
		}
		if (trafficDirection == TrafficDirection.TX) {
			return connectionType == ConnectionType.MOBILE ? limitUsage1.mobileTx : limitUsage1.wifiTx;
		}
		return connectionType == ConnectionType.MOBILE ? (limitUsage1.mobileRx + limitUsage1.mobileTx)
				: (limitUsage1.wifiRx + limitUsage1.wifiTx);
	}

	/**
	 * Advances the period once when now reaches its end: a monthly period ending Mar 31
	 * 23:59:59.999 plus one day is truncated by setPeriodStart to Apr 1. Both flags and the usage
	 * offset are cleared.
	 */
	private boolean resetIfExpired(BaseLimit limit) {
		long now = SystemInfo.getCurrentTime();
		long end = limit.getPeriodEnd();
		if (now >= limit.getPeriodEnd()) {
			limit.setPeriodStart(end + 86400000L);
			limit.setLimitReached(false);
			limit.setWarningReached(false);
			limit.resetUsage();
			return true;
		}
		return false;
	}

	/**
	 * limitValue is the remaining amount (limit minus offset, floored at 0). Reports and sets the
	 * flag once per crossing, never for a zero limit, and clears it when positive usage falls
	 * below a positive remaining value; returns true when the flag changed.
	 */
	boolean applyLimit(BaseLimit limit, long value, long limitValue) {
		if (!limit.isLimitReached() && !limit.isLimitExhausted() && value >= limitValue) {
			reportLimitReached(limit);
			limit.setLimitReached(true);
			return true;
		}
		if (limit.isLimitReached() && limitValue > 0L && value > 0L && value < limitValue) {
			limit.setLimitReached(false);
			return true;
		}
		return false;
	}

	/**
	 * The threshold is percentage times remaining over 100 with integer division, so 80 percent of
	 * 801 gives 640; a percentage of 0 or -1 never warns.
	 */
	boolean applyWarningThreshold(BaseLimit limit, long value, long limitValue) {
		if (!limit.isWarningReached() && !limit.isLimitExhausted() && limit.getWarningPercentage() > 0
				&& value >= limit.getWarningPercentage() * limitValue / 100L) {
			reportWarningReached(limit);
			limit.setWarningReached(true);
			return true;
		}
		if (limit.isWarningReached() && limit.getWarningPercentage() > 0 && limitValue > 0L && value > 0L
				&& value < limitValue * limit.getWarningPercentage() / 100L) {
			limit.setWarningReached(false);
			return true;
		}
		return false;
	}

	public List<VoiceLimit> getVoiceLimits() {
		return voiceLimits;
	}

	public List<DataLimit> getDataLimits() {
		return dataLimits;
	}

	private void reportWarningReached(BaseLimit limit) {
		NetPerformMonitor.getEventDispatcher().notifyLimitCleared(limit);
	}

	private void reportLimitReached(BaseLimit limit) {
		NetPerformMonitor.getEventDispatcher().notifyLimitExceeded(limit);
	}
}
