/*
 * Creates plain and real content ids and subjects, and converts ids to and from a dotted text
 * form, major.minor or major.minor.commitId. createStringRepresentation writes that form, and
 * createContentId(String) parses it back, choosing the kind of id by the number of components.
 */
package com.dorvavia.service.cm.standard;

import com.dorvavia.service.cm.api.CMSServerException;
import com.dorvavia.service.cm.api.CMSubject;
import com.dorvavia.service.cm.api.ContentId;
import com.dorvavia.service.cm.api.IdFactory;
import com.dorvavia.service.cm.api.RealContentId;

public class StdIdFactory
    implements IdFactory
{

    public StdIdFactory()
    {
    }

    /*
        CONTENT ID INTERFACE METHODS
    **/

    public ContentId createContentId(int major, int minor)
    {
        return new StdContentId(major, minor);
    }

    public ContentId getContentId(ContentId id)
    {
        // An id that is already a StdContentId and not a real id is returned as it is. Anything
        // else, a real id included, is rebuilt as a new StdContentId from it.
        if (id instanceof StdContentId && !(id instanceof RealContentId))
            return id;
        else
            return new StdContentId(id);
    }

    /*
        REAL CONTENT ID INTERFACE METHODS
    **/

    public RealContentId createRealContentId(int major, int minor,
                                             long committId)
    {
        return new StdRealContentId(major, minor, committId);
    }

    public RealContentId createRealContentId(ContentId id,
                                             long committId)
    {
        return new StdRealContentId(id, committId);
    }

    public RealContentId getRealContentId(RealContentId id)
    {
        // Only other implementations are copied; a StdRealContentId is passed through unchanged.
        if (id instanceof StdRealContentId)
            return id;
        else
            return new StdRealContentId(id);
    }

    /*
        PARSER AND FORMATTER INTERFACE METHODS
    **/

    public ContentId createContentId(String stringRepresentation)
    {
        try
        {
            // The dot is escaped because split takes a regular expression. For example, "3.7"
            // gives a plain id with major 3 and minor 7, and "3.7.42" gives a real id with commit
            // id 42. "3" has no second component, so indexing fails and becomes a
            // CMSServerException with code 50000, as does a non-numeric component.
            String[] components = stringRepresentation.split("\\.");

            return
                components.length == 2 ?
                    createContentId(Integer.parseInt(components[0]),
                                    Integer.parseInt(components[1])) :
                    createRealContentId(Integer.parseInt(components[0]),
                                        Integer.parseInt(components[1]),
                                        Integer.parseInt(components[2]));
        }
        catch (ArrayIndexOutOfBoundsException e)
        {
            throw new CMSServerException(
                50000,
                "Could not parse  stringRepresentation " +
                stringRepresentation + ": " + e,
                e);
        }
        catch (NumberFormatException e)
        {
            throw new CMSServerException(
                50000,
                "Could not parse  stringRepresentation " +
                stringRepresentation + ": " + e,
                e);
        }
    }

    public CMSubject createCMSubject(String principalId,
                                     String credentials,
                                     String clientId)
    {
        return new StdCMSubject(principalId, credentials, clientId);
    }

    public String createStringRepresentation(ContentId contentId)
    {
        return contentId.getMajor() + "." +
            contentId.getMinor() +

            (contentId instanceof RealContentId ?
                ("." + ((RealContentId)contentId).getCommitId()) :
                "");
    }
}
