/*
 * Callback that checks a named input against a prepare result.
 */
package com.dorvavia.cm.policy;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

@PublicApi
public interface InputValidator {
    void validate(String name, PrepareResult prepareResult);
}
