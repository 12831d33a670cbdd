/*
 * Serves a content list as an Atom feed. It builds a feed factory and derives the feed id, update
 * date, event id and page from the content, list and request. It then wraps the feed in an
 * XML-writing response, sets the access level and content type headers, and writes the body. A
 * failed content operation or an illegal argument becomes a 404 through the error handler, and any
 * other CM error becomes a 500. An IOException in that flow, including one from the error handler,
 * is rethrown as ActionFailedException.
 */
package com.dorvavia.cm.webservice.action;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.Content;
import com.dorvavia.cm.client.ContentOperationFailedException;
import com.dorvavia.cm.client.ReadOnlyCMServer;
import com.dorvavia.cm.collections.ContentList;
import com.dorvavia.cm.servlet.impl.ContentResponseHeader;
import com.dorvavia.cm.webservice.AtomFeedFromContentListFactoryFactory;
import com.dorvavia.cm.webservice.ContentResponse;
import com.dorvavia.cm.webservice.ContentResponseAtomFeed;
import com.dorvavia.cm.webservice.HttpServletResponseHeaderFactory;
import com.dorvavia.cm.webservice.PermissionHandler;
import com.dorvavia.cm.webservice.ResponseErrorHandler;
import com.dorvavia.cm.webservice.UpdateDateProvider;
import com.dorvavia.cm.webservice.atom.AtomFeed;
import com.dorvavia.cm.webservice.atom.AtomFeedFromContentListFactory;
import com.dorvavia.cm.webservice.atom.AtomIdFromContentFactory;
import com.dorvavia.cm.webservice.changes.EventIdProvider;
import com.dorvavia.cm.webservice.requesthandler.ActionContext;
import com.dorvavia.cm.webservice.requesthandler.ListAction;
import com.dorvavia.cm.webservice.xml.DocumentWriterXml;
import com.dorvavia.common.logging.LogUtil;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.transform.Transformer;

/**
 * Creates an {@link AtomFeed} from the contents of a {@link ContentList} and
 * transforms it to a {@link ContentResponseAtomFeed}.
 */
public class ListActionExportAtomFeed implements ListAction {
    protected static final Logger LOG = LogUtil.getLog();

    /**
     * A new feed factory is requested from this on every call, so no factory is shared between
     * requests.
     */
    AtomFeedFromContentListFactoryFactory _feedFactoryFactory;

    /**
     * This one Transformer is reused by every XML writer this action creates.
     */
    Transformer _transformer;

    ResponseErrorHandler _responseErrorHandler;

    protected final ReadOnlyCMServer _cmServer;

    private final UpdateDateProvider _updateDateProvider;

    private final AtomIdFromContentFactory _atomIdFromContentFactory;

    private final HttpServletResponseHeaderFactory _headerFactory;

    /**
     * Created in the constructor rather than passed in, so each instance has its own provider.
     */
    private EventIdProvider _eventIdProvider;

    public ListActionExportAtomFeed(ReadOnlyCMServer cmServer,
            PermissionHandler permissionHandler,
            AtomFeedFromContentListFactoryFactory atomFeedFromContentListFactoryFactory,
            ResponseErrorHandler responseErrorHandler,
            Transformer transformer,
            AtomIdFromContentFactory atomIdFromContentFactory,
            UpdateDateProvider updateDateProvider,
            HttpServletResponseHeaderFactory headerFactory) {
        _cmServer = cmServer;
        _feedFactoryFactory = atomFeedFromContentListFactoryFactory;
        _transformer = transformer;
        _responseErrorHandler = responseErrorHandler;
        _atomIdFromContentFactory = atomIdFromContentFactory;
        _updateDateProvider = updateDateProvider;
        _headerFactory = headerFactory;
        _eventIdProvider = new EventIdProvider();
    }

    @Override
    public void perform(ContentId cid, Content content, String listName,
            ContentList contentList, String remainingPath, String queryString,
            HttpServletRequest request, HttpServletResponse response,  ActionContext actionContext)
    {
        try {
        try {
            // getRequestURL gives scheme, host and path without the query string, and this is what
            // the feed factory receives as the request path.
            String requestPath = request.getRequestURL().toString();
            // A non-numeric page parameter makes parseInt throw NumberFormatException, which is an
            // IllegalArgumentException, so it ends in the 404 branch below.
            int page = parsePage(request);
            AtomFeedFromContentListFactory feedFactory = _feedFactoryFactory
                    .createAtomFeedFromContentListFactory();
            
            String atomId = _atomIdFromContentFactory.createAtomId(content,
                    request);

            AtomFeed feed = feedFactory.createAtomFeed(listName, contentList,
                    _updateDateProvider.getUpdateDate(content, contentList), _eventIdProvider.getEventId(content, contentList), atomId, page,
                    requestPath, request);

            ContentResponse contentResponse = new ContentResponseAtomFeed(feed,
                    new DocumentWriterXml(_transformer));

            // Headers are set and applied before the writer is used, because the response can
            // commit once body output starts.
            ContentResponseHeader header = _headerFactory
                    .newResponseHeader(response);
            header.setAccessLevel(content, _cmServer);
            header.setContentType("application/atom+xml;charset=UTF-8");
            header.apply();

            contentResponse.write(response.getWriter());

        } catch (ContentOperationFailedException cof) {
            String message = "";
            // A null content means the content itself was missing; otherwise it is the named list
            // that could not be found.
            if (null == content) {
                message = "Content not found: " + cid;
            } else {
                message = "Content list " + listName
                        + " not found on content " + cid;
            }

            LOG.info(message + "; " + cof.getMessage()
                    + " (Full stack trace on Level.FINE)");
            LOG.log(Level.FINE, "Full stack trace", cof);

            _responseErrorHandler.handleError(response,
                    HttpServletResponse.SC_NOT_FOUND, message, null);
        } catch (IllegalArgumentException iae) {
            LOG.info(iae.toString() + " while accessing " + cid
                    + " (Full stack trace on Level.FINE)");
            LOG.log(Level.FINE, "Full stack trace", iae);

            _responseErrorHandler.handleError(response,
                    HttpServletResponse.SC_NOT_FOUND, iae.getMessage(), null);
        } catch (CMException e) {
            // The CMException is passed to the handler as the cause, while both 404 branches pass
            // null.
            _responseErrorHandler.handleError(response,
                    HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
                    "Error accessing content " + cid + ": " + e.getMessage(), e);
        }
        } catch (IOException e) {
            // The outer try lets an IOException from getWriter, from write or from the error
            // handler escape as ActionFailedException; since perform declares no checked
            // exceptions, that type must be unchecked.
            throw new ActionFailedException("Couldn't perform action due to exception", e);
        }
    }

    private int parsePage(HttpServletRequest request) {
        // Without a page parameter the first page, 0, is used. For example, ?page=3 gives 3, while
        // ?page=x throws before any response is written; negative values pass through unchanged.
        int page = 0;
        String pageStr = request.getParameter("page");
        if (pageStr != null) {
            page = Integer.parseInt(pageStr);
        }
        return page;
    }
}
