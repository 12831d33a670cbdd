/*
 * Serializable holder of a major's numeric id, name and configuration map, exposed through two
 * MajorInfo interfaces; configuration values are read by key through getString.
 */
package com.dorvavia.ejb.cm;

import com.dorvavia.cm.MajorInfo;
import com.dorvavia.common.lang.ObjectUtil;

import java.io.Serializable;
import java.util.Map;

public class MajorInfoEjbImpl implements Serializable, MajorInfo,
        com.dorvavia.service.cm.api.content.MajorInfo {
    static final long serialVersionUID = -4855496699034811212L;

    private final int id;

    private final String name;

    private final Map config;

    public static final String REMOTE_INTERFACE = "remoteInterface";

    public static final String CACHE_WRAPPER_CLASS = "cacheWrapperClassName";

    public static final String CLIENT_WRAPPER_CLASS = "clientWrapperClassName";

    public MajorInfoEjbImpl(int id, String name, Map config) {
        this.config = config;
        this.id = id;
        this.name = name;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /**
     * Only String values count: a missing key, a null value or a value of another type all end in
     * a RuntimeException naming the key, so callers get a value or an exception, never null.
     */
    public String getString(String name) {
        Object o = config.get(name);

        if (o != null && o instanceof String) {
            return (String) o;
        }

        throw new RuntimeException("Config read error, mandatory property '"
                + name + "' not set");
    }

    /**
     * The id alone is the hash, which stays consistent with equals because equal objects must
     * share an id.
     */
    @Override
    public int hashCode() {
        return id;
    }

    @Override
    public boolean equals(Object other) {
        if (other instanceof MajorInfoEjbImpl) {
            MajorInfoEjbImpl otherMajorInfo = (MajorInfoEjbImpl) other;

            return config.equals(otherMajorInfo.config) &&
                   id == otherMajorInfo.id &&
                   ObjectUtil.equals(name, otherMajorInfo.name);
        }
        else {
            return false;
        }
    }
}
