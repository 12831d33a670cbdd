/*
 * Shows a SliceableList as a paged content sequence. initSelf must run before localRender. It
 * creates and registers the paged widget, asks the subclass for the list of the policy's content
 * id, and wraps that list in the inner ContentSequenceModel. The paged widget then pulls each page
 * from that model through getSequenceSlice, which turns a limit and offset into a slice request on
 * the list.
 */
package com.dorvavia.community.widget;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.app.Editor;
import com.dorvavia.cm.app.Viewer;
import com.dorvavia.cm.app.model.ContentSequenceModel;
import com.dorvavia.cm.app.orchid.model.impl.ResultWithOffsetImpl;
import com.dorvavia.cm.app.orchid.widget.impl.OPagedContentSequenceModel;
import com.dorvavia.cm.app.orchid.widget.impl.list.OListBasic;
import com.dorvavia.cm.app.widget.OFieldPolicyWidget;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.CmClient;
import com.dorvavia.community.list.ContentIdListSlice;
import com.dorvavia.community.list.SliceableList;
import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.pear.impl.ApplicationException;
import com.dorvavia.pear.impl.InternalApplicationUtil;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

import java.io.IOException;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A widget that takes an instance of {@link SliceableList} from implementing
 * classes and renders it with an OPagedContentSequence. Enables navigation
 * through the list if there is more than one page available.
 */
@PublicApi
public abstract class OAbstractSliceableListBrowser extends OFieldPolicyWidget implements Viewer, Editor {

    private static final Logger LOG = Logger.getLogger(OAbstractSliceableListBrowser.class.getName());

    /**
     * Assigned only in initSelf; localRender uses it without a null check, so initSelf must have
     * run first.
     */
    private OPagedContentSequenceModel _contentSequenceModelWidget;

    public OAbstractSliceableListBrowser() {
    }

    @Override
    public void initSelf(OrchidContext oc) throws OrchidException {
        _contentSequenceModelWidget = new OPagedContentSequenceModel(new OListBasic());
        addAndInitChild(oc, _contentSequenceModelWidget);

        SliceableList slicableList = createList(getCmClient(oc), getPolicy().getContentId());
        ContentSequenceModel sequenceModel = new SliceableContentSequenceModel(slicableList);

        _contentSequenceModelWidget.refreshResultView(oc, sequenceModel);
    }

    /**
     * Called once per initSelf with the CM client, which may be null (see getCmClient), and the
     * policy's content id; the returned list backs every page.
     */
    protected abstract SliceableList createList(CmClient cmClient, ContentId contentId);

    @Override
    public void localRender(OrchidContext oc) throws IOException, OrchidException {
        _contentSequenceModelWidget.render(oc);
    }

    /**
     * Returns null instead of throwing when the application yields no CmClient component, so
     * createList implementations can receive null.
     */
    private CmClient getCmClient(OrchidContext oc) {
        try {
            return (CmClient) InternalApplicationUtil.getApplicationComponent(oc.getApplication(), CmClient.class);
        } catch (ApplicationException e) {
            return null;
        }
    }

    class SliceableContentSequenceModel implements ContentSequenceModel {

        private final SliceableList _sliceableList;

        public SliceableContentSequenceModel(SliceableList sliceableList) {
            _sliceableList = sliceableList;
        }

        @Override
        public Result getSequenceSlice(int limit, int offset) {
            ContentSequenceModel.ResultImpl result = null;
            try {
                int numberOfPostsAddedToList = _sliceableList.getNumberOfItemsAddedToList();

                // A negative limit means the whole list: with limit -1 and 25 items added, 25 ids
                // are requested from the offset.
                int sliceLimit = limit < 0 ? numberOfPostsAddedToList : limit;
                ContentIdListSlice slice = _sliceableList.getSlice(offset, sliceLimit);
                List<ContentId> contentIds = slice.getContentIds();

                // Records how many ids came back and where the next page starts. For example,
                // offset 10 with 5 ids gives a next offset of 15, and the total stays at the count
                // of items added.
                result = new ResultWithOffsetImpl(contentIds, contentIds.size(), offset + contentIds.size(), numberOfPostsAddedToList, false);

            } catch (CMException e) {
                // A CMException is only logged, and the method then returns null.
                LOG.log(Level.WARNING, "Failed to get slice", e);
            }

            return result;
        }
    }

}
