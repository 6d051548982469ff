package com.tm.location2;

import com.tm.monitoring.NetPerformMonitor;
import com.tm.timeutil.DateUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Turns a log of cell ID changes into intervals where many distinct cells were seen. Each interval
 * is written with a score as metadata under tag.
 */
public class CellDwellReporter
{
	private String tag;
	
	/**
	 * 
	 * @param tag - specify string of key under which dwell times will be reported
	 */
	public CellDwellReporter(String tag)
	{
		this.tag = tag;
	}
	
	/**
	 * 
	 * @param cellLog - tree map with cell id changes, where long as key represents timestamp and int refers to cell id
	 */
	public void reportCells(TreeMap<Long, Integer> cellLog)
	{
		if(cellLog == null)
			return;

		// The steps build on each other. Intervals come from the merged windows (1800000 timestamp
		// units, which is 30 minutes for millisecond timestamps, and 5 distinct cells). History is
		// taken from cellLog, and both the filter and the scores read that history.
		try{
			// merge log entries together
			TreeMap<Long,Long> timeMap = mergeIntervals(cellLog, 1800000, 5);

			// build intervals
			TreeMap<Integer,CellInterval> timeList = buildIntervalMap(timeMap);
			
			// Must run before removeSparseIntervals and computeIntervalScores, which both read the
			// cell history.
			assignCellHistory(timeList, cellLog);
			
			// post-processing
			removeSparseIntervals(timeList);
			
			computeIntervalScores(timeList);
			
			// final report is build here
			StringBuilder sb = new StringBuilder();
			// Each entry is "start,end,score|", with the score as a rounded percentage; for
			// example 0.734 gives 73. Nothing is written when no interval survives.
			for(Integer key : timeList.keySet())
			{
				long score = Math.round(timeList.get(key).getScore() * 100.0);
				sb.append(DateUtil.describeTimestamp(timeList.get(key).getStart()));
				sb.append(",");
				sb.append(DateUtil.describeTimestamp(timeList.get(key).getEnd()));
				sb.append(",");
				sb.append(score);
				sb.append("|");
			}

			if(sb.length() > 0)
			{
				final String report = "mobC{" + sb.toString() + "}";
				
				if(report != null)
					NetPerformMonitor.getInstance().writeMetadata(tag, report);
			}
		}
		catch(Exception e)
		{
			NetPerformMonitor.reportError(e);
		}
	}
	
	/**
	 * For each log entry, finds the shortest span ending there that still holds boundCellCount
	 * distinct cells within maxWinSize, keyed by its start. A later span with the same start
	 * overwrites the earlier end.
	 */
	private TreeMap<Long,Long> mergeIntervals(TreeMap<Long, Integer> cellLog, int maxWinSize, int boundCellCount)
	{
		TreeMap<Long,Long> timeMap = new TreeMap<Long,Long>();
		
		TreeMap<Long, Integer> window = new TreeMap<Long, Integer>();
		HashSet<Integer> cellSet = new HashSet<Integer>(boundCellCount);
		
		for(Long key : cellLog.keySet())
		{
			window.put(key, cellLog.get(key));
			cellSet.add(cellLog.get(key));
			
			// check if window size exceeds allowed limit of maxWinSize
			boolean limitExceeded = false;
			// The cell set is rebuilt only when entries fell out of the window. Otherwise adding
			// the new cell keeps it current.
			if(key - window.firstKey() > maxWinSize)
				limitExceeded = true;
			
			while(key - window.firstKey() > maxWinSize)
			{
				// remove first key
				window.remove(window.firstKey());
			}
			
			if(limitExceeded)
				cellSet = collectCellIds(window);
			
			// shrink the window once it holds boundCellCount unique cells
			if(cellSet.size() < boundCellCount)
				continue;
			
			// Drops the oldest entries until fewer than boundCellCount cells remain. The last
			// dropped key becomes the span start, and the rest of the window carries over to the
			// next entry.
			Long shrinkKey;
			do{
				shrinkKey = window.firstKey();
				window.remove(shrinkKey);
				cellSet = collectCellIds(window);
			}
			while(cellSet.size() >= boundCellCount);
			
			timeMap.put(shrinkKey, window.lastKey());
		}
		
		return timeMap;
	}
	
	private HashSet<Integer> collectCellIds(TreeMap<Long, Integer> window)
	{
		HashSet<Integer> cells = new HashSet<Integer>();
		for(Long key : window.keySet())
			cells.add(window.get(key));
		
		return cells;
	}
	
	/**
	 * Merges overlapping spans into intervals keyed 0, 1, 2 and so on in creation order. A span is
	 * merged only into the first interval it overlaps, and count records how many spans landed
	 * there.
	 */
	private TreeMap<Integer,CellInterval> buildIntervalMap(TreeMap<Long,Long> timeMap)
	{
		TreeMap<Integer,CellInterval> timeList = new TreeMap<Integer,CellInterval>();
		for(Long k : timeMap.keySet())
		{
			Long v = timeMap.get(k);
			int index = -1;
			CellInterval ivl = null;
			for(Integer key : timeList.keySet())
			{
				ivl = timeList.get(key);
				
				// sub-interval
				if(k < ivl.getStart() && ivl.getEnd() < v)
				{
					index = key;
					ivl.setStart(k);
					ivl.setEnd(v);
					break;
				}
				
				// start within interval, end after current interval
				if(ivl.getStart() < k && k <= ivl.getEnd() && ivl.getEnd() < v)
				{
					index = key;
					ivl.setEnd(v);
					break;
				}
				
				// start before current interval, end within
				if(k < ivl.getStart() && ivl.getStart() <= v && v < ivl.getEnd())
				{
					index = key;
					ivl.setStart(k);
					break;
				}
				
				// interval contained within sub-interval
				if(ivl.getStart() <= k && v <= ivl.getEnd())
				{
					index = key;
					break;
				}
			}

			if(index >= 0)
			{
				if(ivl != null)
				{
					// count update
					ivl.setCount(ivl.getCount() + 1);
					timeList.put(index, ivl);
				}
			}
			else
			{
				// size() stays a fresh key because nothing is removed from timeList here.
				if(index == -1)
					timeList.put(timeList.size(), new CellInterval(k, v, 1));
			}
		}
		
		return timeList;
	}
	
	private void assignCellHistory(TreeMap<Integer, CellInterval> timeList, TreeMap<Long, Integer> cellLog)
	{
		for(Integer k : timeList.keySet())
		{
			CellInterval ivl = timeList.get(k);
			Long next = ivl.getEnd();
			// subMap excludes end, so the end entry is added by initCellHistory. Start and end are
			// always cellLog keys, taken from the merged spans.
			SortedMap<Long, Integer> head  = cellLog.subMap(ivl.getStart(), next);

			ivl.initCellHistory(head, cellLog.get(next));
			
			timeList.put(k,ivl);
		}
	}
	
	
	private void removeSparseIntervals(TreeMap<Integer, CellInterval> timeList)
	{
		if(timeList == null)
			return;

		// Keys are collected first because removing while iterating keySet would throw
		// ConcurrentModificationException.
		List<Integer> delList = new ArrayList<Integer>();

		for(Integer key : timeList.keySet())
		{
			// [1] remove intervals which do not represent dense distribution of unique cell count within
			// minimum unique cell count grows linearly with the merge count: 4/7 * (count - 2) + 6
			long ucells = Math.round(0.5714285714285714 * (timeList.get(key).getCount() - 2.0) + 6.0); 
			// For example, count 2 needs 6 distinct cells, and count 9 needs 10 (4/7 × 7 + 6).
			if(timeList.get(key).getCellCount() < ucells)
				delList.add(key);
		}
		
		// remove the collected intervals
		for(Integer key : delList)
		{
			if(timeList.containsKey(key))
				timeList.remove(key);
		}
	}
	
	/**
	 * Only fills each interval's cached score. The ranking described below is carried out in
	 * CellInterval.getScore.
	 */
	private void computeIntervalScores(TreeMap<Integer, CellInterval> timeList)
	{
		if(timeList == null)
			return;
		
		for(Integer key : timeList.keySet())
		{
			// use rule of thumb from start and end compute based on median of interval's duration
			// ranking based on median: 
			// percentage between 10-25% of duration rank from 0.0 to 1.0
			// percentage between 25-75% of duration = 1.0
			// percentage between 75-90% of duration rank from 1.0 to 0.0
			// percentage other rank is 0.0 no matter what value median is
			
			timeList.get(key).getScore();
		}	
	}
	
	
	/**
	 * Caches are filled on first use and never reset, so start, end and history must be settled
	 * before the first getter runs.
	 */
	private class CellInterval
	{
		private long start;
		private long end;
		private int count;		
		// for median and history
		private TreeMap<Long, Integer> cellHistory = null;		
		private Integer cellCount = null;
		
		private HashMap<Integer, Long> firstSeenMap = null;
		private HashMap<Integer, Long> lastSeenMap = null;
		
		private Double firstMedian = null;
		private Double lastMedian = null;
		
		private ArrayList<Long> firstDeltas = null;
		private ArrayList<Long> lastDeltas = null;
		
		private Double score = null;
		
		public CellInterval(long start, long end, int count)
		{
			this.start = start;
			this.end = end;
			this.count = count;
		}
		
		public long getStart(){return this.start;}
		public void setStart(long start){this.start = start;}
		public long getEnd(){return this.end;}
		public void setEnd(long end){this.end = end;}
		public long getDuration(){return this.end - this.start;}
		public int getCount(){return this.count;}
		public void setCount(int c){this.count = c;}
		
		/**
		 * Only the first call with a non-null head takes effect. The end entry is always appended,
		 * so the history is never empty and Collections.max in medianDelta has input.
		 */
		public boolean initCellHistory(SortedMap<Long, Integer> head, Integer last)
		{
			if(head == null)
				return false;
			
			if(this.cellHistory == null)
			{
				this.cellHistory = new TreeMap<Long, Integer>();
				// copy contents
				for(Long key : head.keySet())
					cellHistory.put(key, head.get(key));
				// append last key
				cellHistory.put(end, last);
				
				return true;
			}
			else
				return false;
		}
		
		public HashMap<Integer, Long> getFirstSeenMap()
		{
			if(firstSeenMap == null && cellHistory != null)
			{
				firstSeenMap = new HashMap<Integer,Long>();
				for(Long key : cellHistory.keySet())
				{
					// Ascending key order keeps the earliest timestamp per cell. The plain put in
					// getLastSeenMap keeps the latest.
					if(!firstSeenMap.containsKey(cellHistory.get(key)))
						firstSeenMap.put(cellHistory.get(key), key);
				}
			}
			
			return firstSeenMap;
		}
		
		public HashMap<Integer, Long> getLastSeenMap()
		{
			if(lastSeenMap == null && cellHistory != null)
			{
				lastSeenMap = new HashMap<Integer,Long>();
				for(Long key : cellHistory.keySet())
					lastSeenMap.put(cellHistory.get(key), key);
			}
			
			return lastSeenMap;
		}
			
		// get number of unique cells
		public Integer getCellCount()
		{
			if(cellCount == null && getLastSeenMap()!= null)
			{
				cellCount = this.lastSeenMap.size();
			}
			
			return cellCount;
		}
		
		// returns median of distribution
		public Double medianDelta(HashMap<Integer,Long> delta, int flag)
		{
			// Deltas are distances to the latest timestamp in the map; for example {10, 40, 70}
			// gives {60, 30, 0} and a median of 30. Flag 1 or 2 also stores the deltas for
			// consistency().
			if(delta == null)
				return null;
			
			List<Long> timeStamps = new ArrayList<Long>(delta.size());
			for(Integer k : delta.keySet())
				timeStamps.add(delta.get(k));
			
			Long compare = Collections.max(timeStamps);
			
			ArrayList<Long> ls = new ArrayList<Long>(delta.size());
			for(Long x : timeStamps)
				ls.add(compare - x);
			
			if(flag == 1)
				this.firstDeltas = ls;
			if(flag == 2)
				this.lastDeltas = ls;
			
			Collections.sort(ls);

			int size = ls.size();
			int mid = size / 2;
			if (size % 2 == 1) 
				return (double) ls.get(mid);
			else 
				return (ls.get(mid - 1) + ls.get(mid)) / 2.0;
		}
		
		// membership score computed based on median value
		// method returns 1.0 for value within 25%-75% of interval left hard threshold is 10% and right is 90%
		public double getScore()
		{
			// returns value from trapezoid membership function
			if(score == null)
			{
				// Both medians must be computed before consistency(), which reads the deltas
				// stored by medianDelta. The score is the mean of the three parts.
				if(firstMedian == null || firstDeltas == null)
					firstMedian = medianDelta(this.getFirstSeenMap(), 1);

				if(lastMedian == null || lastDeltas == null)
					lastMedian = medianDelta(this.getLastSeenMap(), 2);
					
				score = (membershipScore(firstMedian) + membershipScore(lastMedian) + consistency()) / 3.0;
			}
			
			return score;
		}
		
		private double membershipScore(double value)
		{
			// Trapezoid over the duration. With a duration of 1000 it rises from 100 to 250, stays
			// at 1.0 up to 750 and falls to 900. A value of 175 or 825 gives 0.5, and values at or
			// below 100 or at or above 900 give 0.
			double split = 10 / 100.0;
			double left = split * this.getDuration();
			double middle = 25 / 100.0;
			double right = 75 / 100.0;
			double split2 = 90 / 100.0;
			
			double membership = 0.0;
			if(left < value && value <= middle*this.getDuration())
				// slope of line is 1/(middle-left)
				membership = 0 + ( 1 / (middle*this.getDuration() - left) ) * (value - left); 
			else if(middle*this.getDuration() < value && value <= right*this.getDuration())
				membership = 1.0;
			else if(right*this.getDuration() <= value && value < split2*this.getDuration())
				membership = 1 + ( -1 / (split2*this.getDuration() - right*this.getDuration()) ) * (value - right*this.getDuration());
			
			return membership;
		}
		
		private double consistency()
		{
			// cumulative computation of delta distances from first seen and last seen maps
			// indicates difference between boundaries of interval
			long firstCumulative = 0, lastCumulative = 0;
			
			if(firstDeltas != null)
				for(Long x : firstDeltas)
					firstCumulative += x;
			
			if(lastDeltas != null)
				for(Long x : lastDeltas)
					lastCumulative += x;			
			
			double consistency;
			// For example, a first sum of 100 and a last sum of 80 give 1 - 20/50 = 0.6. The
			// result is not clamped, so a large gap goes negative. It is 0 when the first sum is
			// 0.
			double centralPoint = firstCumulative / 2.0;
			if(centralPoint > 0.0)
				consistency = 1 - Math.abs(firstCumulative - lastCumulative) / centralPoint;
			else
				consistency = 0.0;
			
			return consistency;
		}
		
	}

}
