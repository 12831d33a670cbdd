/*
 * Keeps a domain's main alias in component mainAlias, caching it after the first read or write,
 * and lets a caller register a one-shot callback that runs during the next commit preparation.
 */
package com.dorvavia.cm.app.policy.impl;

import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.policy.PolicyImplBase;

public class DomainAliasPolicy extends PolicyImplBase {

    private String mainAlias;

    private PreCommit preCommit;

    /**
     * No assumption on a determined format. No validation done.
     */
    public void setMainAlias(String alias) throws CMException {
        mainAlias = alias;
        setComponent("mainAlias", alias);
    }

    public String getMainAlias() throws CMException {
        if (mainAlias == null) {
            mainAlias = getComponent("mainAlias");
        }

        return mainAlias;
    }

    public void preCommit(PreCommit onCommit) {
        this.preCommit = onCommit;
    }

    @Override
    public void preCommit() throws CMException {
        super.preCommit();

        if (preCommit != null) {
            preCommit.preCommit(this);
            // Clearing the callback makes it run once per registration; a later commit runs it
            // only if preCommit(PreCommit) is called again.
            preCommit = null;
        }
    }
}
