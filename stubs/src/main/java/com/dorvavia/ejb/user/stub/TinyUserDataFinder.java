// Stand-in for the product's EJB user back end (not in this project): its search of the UserData contents,
// which the real bean ran in the content database, here a scan of the hub's TinyContentRepository.
package com.dorvavia.ejb.user.stub;

import com.dorvavia.examples.tinyservice.cm.content.TinyContentService;
import com.dorvavia.examples.tinyservice.cm.server.TinyContentRepository;
import com.dorvavia.service.cm.api.StatusCode;
import com.dorvavia.service.cm.api.content.ContentDataRead;
import com.dorvavia.service.cm.api.content.ContentTransfer;
import com.dorvavia.user.server.UserId;

import java.util.ArrayList;
import java.util.List;

/**
 * A UserData content's external id is its user id; its components hold the user's attributes.
 * Only the equality operator (2), the one CachingUserServer and UserServerBase use, is known.
 */
public class TinyUserDataFinder
    implements UserSecurityHandlerStub.UserDataFinder
{
    private final TinyContentRepository _repository;

    public TinyUserDataFinder(TinyContentRepository repository)
    {
        _repository = repository;
    }

    public UserId[] findUserIds(String[] groups, String[] attributes, int[] operators, String[] values)
        throws Exception
    {
        for (int operator : operators) {
            if (operator != UserSecurityHandlerStub.OPERATOR_EQUALS) {
                throw new IllegalArgumentException("Unknown search operator " + operator);
            }
        }
        TinyContentService contentService = (TinyContentService) _repository.getContentService();
        int major = _repository.getMajorService().getMajorByName("UserData").getId();
        int next = contentService.getPersistentStorage().readNextMinor(major);
        List<UserId> found = new ArrayList<UserId>();
        for (int minor = 0; minor < next; minor++) {
            ContentTransfer transfer = contentService.getContent(_repository.getIdFactory().createContentId(major, minor),
                -1, -1, contentService.createContentTransferFilter(true, false, true), null);
            if (transfer.getStatusCode() != StatusCode.OK || transfer.getContentInfo() == null
                || transfer.getContentInfo().getExternalId() == null || transfer.getContentData() == null) {
                continue;
            }
            ContentDataRead data = transfer.getContentData();
            boolean matches = true;
            for (int i = 0; i < groups.length && matches; i++) {
                String value = data.getComponent(groups[i], attributes[i]);
                // "%" (UserFinderModel's search for all users) matches any value
                matches = value == null ? values[i] == null : value.equals(values[i]) || "%".equals(values[i]);
            }
            if (matches) {
                found.add(new UserId(transfer.getContentInfo().getExternalId()));
            }
        }
        return found.toArray(new UserId[found.size()]);
    }
}
