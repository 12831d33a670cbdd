/*
 * Holds an array of ContentRepository objects, with a copy constructor and a readable toString.
 */
package com.dorvavia.cm.client;

import com.dorvavia.config.ConfigUtil;
import com.dorvavia.service.cm.api.server.ContentRepository;

import java.util.Arrays;

public class DelegatingRepositorySettings {
    private ContentRepository[] repositories;

    public DelegatingRepositorySettings() {
    }
    
    public DelegatingRepositorySettings(DelegatingRepositorySettings delegatingRepositorySettings) {
        ConfigUtil.checkNotNullParam(delegatingRepositorySettings, "deletatingRepositorySettings");

        // A null array in the source stays null here. Otherwise a new array receives the same
        // repository references, so later element changes in the source array do not show here.
        if (delegatingRepositorySettings.repositories != null) {
            int length = delegatingRepositorySettings.repositories.length;
            
            repositories = new ContentRepository[length];
            
            System.arraycopy(delegatingRepositorySettings.repositories, 0, repositories, 0,
                    length);
        }
    }

    public ContentRepository[] getRepositories() {
        return repositories;
    }

    /**
     * Stores the caller's array itself, and getRepositories returns it as is, so both sides share
     * one array.
     */
    public void setRepositories(ContentRepository[] repositories) {
        this.repositories = repositories;
    }
    
    @Override
    public String toString() {
        // With no repositories set this gives "<delegatingRepositories=null>".
        return "<delegatingRepositories="
                + (repositories == null ? "null" : Arrays.deepToString(repositories))
                + ">";
    }
}
