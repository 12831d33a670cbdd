/*
 * A list of strings used as the statistics server's analyzers setting; toString puts a prefix
 * before the list text, for example Analyzers[a, b].
 */
package com.dorvavia.statistics.application;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.util.ArrayList;

@PublicApi
public class Analyzers extends ArrayList<String> {
 
    public Analyzers() {
        super();
    }
    
    public Analyzers(Analyzers analyzers) {
        super(analyzers);
    }

    @Override
    public String toString() {
        return "Analyzers" + super.toString();
    }
}
