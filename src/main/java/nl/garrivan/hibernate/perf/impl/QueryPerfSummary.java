package nl.garrivan.hibernate.perf.impl;

import java.text.NumberFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.NavigableSet;
import java.util.TreeSet;

import nl.garrivan.hibernate.perf.DbTiming;

/**
 * Collects statistics on queries executed and outputs a summary in descending order of time spent.
 */
public final class QueryPerfSummary {
	/**
	 * Keeps track of query timings.
	 */
	private static final class QueryStats {
		private int invocationCount;
		private long durationMillis;

		public int getInvocationCount() {
			return invocationCount;
		}

		public long getTotalDurationMillis() {
			return durationMillis;
		}

		/**
		 * Adds an execution time to this query.
		 *
		 * @param millis
		 * 		the time the query was executed for.
		 */
		public void addInvocationDurationMillis(long millis) {
			invocationCount++;
			durationMillis += millis;
		}
	}

	/**
	 * Listener that matches queries with their execution times and calls {@link #notifyTimedQuery}.
	 */
	public static final DbTiming.IBeginEndListener LISTENER = new DbTiming.IBeginEndListener() {
		@Override public void begin() {}
		// The success flag is ignored, so failed queries are counted too. Nothing is recorded
		// unless collecting is on.
		@Override public void end(String queryString, boolean success, long elapsedTime) {
			notifyTimedQuery(queryString, elapsedTime);
		}
	};

	private static boolean collecting = false;
	/**
	 * Guarded by the class lock. Every public method is static synchronized, and makeSummary is
	 * reached only through summarize.
	 */
	private static Map<String, QueryStats> queryData = new HashMap<>();

	private QueryPerfSummary() {
	}

	/**
	 * Clears any data and will keep track of query timings.
	 */
	public synchronized static void startCollectingSummary() {
		// Earlier data is discarded only here. Stopping keeps the data, so summarize still works
		// afterwards.
		queryData.clear();
		collecting = true;
	}

	/**
	 * Stops collecting data. Use {@link #summarize} to get a log message.
	 */
	public static synchronized void stopCollectingSummary() {
		collecting = false;
	}

	/**
	 * @return a summary of the execution queries. This summary is built by {@link #makeSummary}.
	 */
	public synchronized static String summarize() {
		return makeSummary();
	}

	private static String makeSummary() {
		StringBuilder sb = new StringBuilder();
		// Totals are stored negated so the ascending TreeSet yields the largest first. Totals 120
		// and 30 become -120 and -30, so 120 is listed first.
		NavigableSet<Long> durations = new TreeSet<Long>();
		long totalDuration = 0;
		for (QueryStats stats : queryData.values()) {
			long durationMillis = stats.getTotalDurationMillis();
			// Equal totals collapse into one set element. The inner loop then prints every query
			// with that total, so each query still appears exactly once.
			durations.add(-durationMillis);
			totalDuration += durationMillis;
		}

		sb.append(String.format("%n***** Query summary *****"));
		for (long duration : durations) {
			for (Map.Entry<String, QueryStats> entry : queryData.entrySet()) {
				if (entry.getValue().getTotalDurationMillis() == -duration) {
					sb.append(log(entry.getKey(), entry.getValue(), totalDuration));
				}
			}
		}
		sb.append(String.format("%nTotal query time: %d ms.", totalDuration));
		return sb.toString();
	}

	private static String log(String query, QueryStats stats, long totalDuration) {
		long totalDurationMillis = stats.getTotalDurationMillis();
		// Share of all query time, formatted for the default locale: 300 ms out of 400 ms gives
		// 75%.
		return String.format("%n%7d ms(%s)(%d times): %s", totalDurationMillis, NumberFormat.getPercentInstance().format(1.0 * totalDurationMillis / totalDuration),
				stats.getInvocationCount(), query);
	}

	/**
	 * Records a query and the execution time.
	 *
	 * @param sql
	 * 		the SQL statement.
	 * @param durationMillis
	 * 		the execution time in milliseconds.
	 */
	public synchronized static void notifyTimedQuery(String sql, long durationMillis) {
		if (!collecting) {
			return;
		}

		// Keyed by the exact SQL string, so statements that differ only in whitespace or literals
		// are separate entries.
		QueryStats stats = queryData.get(sql);
		if (stats == null) {
			stats = new QueryStats();
			queryData.put(sql, stats);
		}

		stats.addInvocationDurationMillis(durationMillis);
	}

	/**
	 * @return true iff query timings are currently being kept.
	 */
	public synchronized static boolean isEnabled() {
		return collecting;
	}
}
