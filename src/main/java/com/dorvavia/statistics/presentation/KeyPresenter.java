package com.dorvavia.statistics.presentation;

import java.io.Serializable;

public interface KeyPresenter extends Serializable {
    /**
     * @return the name of this presenter.
     */
    public String getName();

    /**
     * Turns a report key into display text. Implementations differ in how they treat a null key.
     */
    public String presentKey(Object key);
}
