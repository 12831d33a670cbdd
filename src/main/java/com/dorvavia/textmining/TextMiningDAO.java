/*
 * Answers per-dimension questions about text-mining plan, identifier mapping and child category
 * prefix.
 */
package com.dorvavia.textmining;

import com.dorvavia.metadata.Dimension;

public interface TextMiningDAO {

    public String getPlan(Dimension dimension);

    public boolean rawMapping(Dimension dimension);

    public String getPrefix(Dimension dimension);

    public boolean isIPTC(Dimension dimension);

}
