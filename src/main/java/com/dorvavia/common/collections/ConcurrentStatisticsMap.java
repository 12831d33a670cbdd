/*
 * Joins statistics reporting and ConcurrentMap's atomic operations into one map type.
 */
package com.dorvavia.common.collections;

import java.util.concurrent.ConcurrentMap;

public interface ConcurrentStatisticsMap<K, V> extends StatisticsMap<K,V>, ConcurrentMap<K,V> {

}
