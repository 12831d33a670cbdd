/*
 * Builds each list as a basic OList over the given item factory, wrapped in a copy decorator.
 * Every createListWidget call returns a new decorated instance, and the instances share only the
 * item factory.
 */
package com.dorvavia.cm.app.orchid.widget.impl;

import com.dorvavia.cm.app.orchid.widget.OPagedContentSequence;
import com.dorvavia.cm.app.orchid.widget.impl.list.OList;
import com.dorvavia.cm.app.orchid.widget.impl.list.OListBasic;
import com.dorvavia.cm.app.orchid.widget.impl.list.OListDecoratorWithCopy;

/**
 * Factory creating a copyable List-widget
 */
public class OListFactoryWithCopyAll implements OListFactory
{

    private final OPagedContentSequence.ItemFactory itemFactory;

    public OListFactoryWithCopyAll(OPagedContentSequence.ItemFactory itemFactory)
    {
        this.itemFactory = itemFactory;
    }

    public OList createListWidget()
    {
        OList list = new OListBasic(itemFactory);
        list = new OListDecoratorWithCopy(list);

        return list;
    }
}
