/*
 * Keeps up to two samples per target, newest first, and returns the difference between them. A new
 * sample is taken when fewer than two exist or the newest is older than 10 seconds. The map is
 * guarded by synchronizing on it, while sampling runs outside the lock.
 */
package com.dorvavia.management.troubleshooting.cmclient.cache;

import com.dorvavia.common.lang.CurrentTimeProvider;
import com.dorvavia.management.troubleshooting.util.MBeanAttributeHelper;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MissRateCollector {

	private Map<String, List<MissRate>> map = new HashMap<String, List<MissRate>>();
	private CurrentTimeProvider timeProvider;

	public MissRateCollector(CurrentTimeProvider timeProvider) {
		this.timeProvider = timeProvider;
	}

	public MissRateStatistics getMissRates(String applicationName, String moduleName,
			String componentName) throws UnknownHostException {

		// The key joins the three names, so each distinct target keeps its own history.
		String attributeName = "missrate-" + applicationName + "," + moduleName + "," + componentName;

		List<MissRate> dataPoints;

		synchronized (map) {
			dataPoints = map.get(attributeName);

			if (dataPoints == null) {
				dataPoints = new ArrayList<MissRate>(2);
			}
		}

		// 1000 * 10 is 10,000 ms. The first call finds no list, samples and stores one point, then
		// returns null. A second call samples again and has two points.
		if (dataPoints.size() < 2 || timeProvider.getTime() - dataPoints.get(0).getTimestamp() > 1000 * 10) {
			MissRateSampler sample = new MissRateSampler(timeProvider, new MBeanAttributeHelper(applicationName, moduleName, componentName));

			MissRate missRates = sample.getMissRates();

			// A sample with no data is dropped and the stored points stay as they were.
			if (missRates.hasData()) {
				// A fresh list replaces the old one instead of mutating it, so a thread still
				// holding the old list sees stable contents. The oldest point is discarded.
				ArrayList<MissRate> tmp = new ArrayList<MissRate>(2);
				tmp.add(0,  missRates);
				if (dataPoints.size() > 0) {
					tmp.add(1, dataPoints.get(0));
				}

				synchronized (map) {
					map.put(attributeName, tmp);
					dataPoints = tmp;
				}
			}
		}

		// Null until two points exist for this key.
		if (dataPoints.size() == 2) {
			return new MissRateStatistics(dataPoints.get(0), dataPoints.get(1));
		} else {
			return null;
		}
	}
}
