/*
 * Holds a reporter name and an operation along with three switches for duration, operation and
 * last-value logging. Identity and ordering use only name and operation, so the setters can change
 * the switches without moving an instance within a hash set or sorted collection.
 */
package com.dorvavia.metrics.impl;

public class MetricsReporterMetaData implements Comparable<MetricsReporterMetaData>{
    private String _name;
    private String _operation;
    private boolean _shouldLogDuration;
    private boolean _shouldLogOperation;        
    private boolean _shouldLogLastValue;

    MetricsReporterMetaData(String name, String operation, boolean shouldLogDuration, boolean shouldLogOperation, boolean shouldLogLastValue)
    {
        _name = name;
        _operation = operation;
        _shouldLogDuration = shouldLogDuration;
        _shouldLogOperation = shouldLogOperation;
        _shouldLogLastValue = shouldLogLastValue;
    }

    /**
     * Both fields must be non-null, since hashCode, equals and compareTo call methods on them.
     */
    public int hashCode() {
        return _name.hashCode()*17 + _operation.hashCode();
    }

    public boolean equals(Object o)
    {
        if (!(o instanceof MetricsReporterMetaData)) {
            return false;
        }
        MetricsReporterMetaData b = (MetricsReporterMetaData) o;
        if (!_name.equals(b.getName())) {
            return false;
        }
        return _operation.equals(b.getOperation());
    }


    /**
     * Orders by name, then operation, which agrees with equals: the result is 0 exactly when both
     * fields match.
     */
    public int compareTo(MetricsReporterMetaData b) 
    {
        int x = _name.compareTo(b.getName());
        if (x != 0) {
            return x;
        }
        return _operation.compareTo(b.getOperation());
    }

    public String getName() {
        return _name;
    }

    public String getOperation() {
        return _operation;
    }
    
    public boolean shouldLogDuration() {
        return _shouldLogDuration;
    }
    
    public void setShouldLogDuration(boolean f) {
        _shouldLogDuration = f;
    }
    
    public boolean shouldLogOperation() {
        return _shouldLogOperation;
    }
    
    public void setShouldLogOperation(boolean f) {
        _shouldLogOperation = f;
    }

    public boolean shouldLogLastValue() {
        return _shouldLogLastValue;
    }
    
    public void setShouldLogLastValue(boolean f) {
        _shouldLogLastValue = f;
    }    
}
