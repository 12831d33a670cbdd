/*
 * An alias of LogMessageTimeComparator in this package, with nothing added.
 */
package com.dorvavia.statistics;

public class LogMsgTimeComparator extends com.dorvavia.statistics.message.impl.LogMessageTimeComparator {
}
