/*
 * Supplies a list of mode names as strings.
 */
package com.dorvavia.siteengine.dispatcher.mode;

import java.util.List;

public interface ModeListProvider
{
    List<String> getModeList();
}
