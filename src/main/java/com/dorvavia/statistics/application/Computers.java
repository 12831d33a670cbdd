/*
 * A list of strings used as the statistics server's computers setting; toString puts a prefix
 * before the list text, for example Computers[a, b].
 */
package com.dorvavia.statistics.application;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.util.ArrayList;

@PublicApi
public class Computers extends ArrayList<String> {
    public Computers() {
        super();
    }
    
    public Computers(Computers computers) {
        super(computers);
    }

    @Override
    public String toString() {
        return "Computers" + super.toString();
    }
}
