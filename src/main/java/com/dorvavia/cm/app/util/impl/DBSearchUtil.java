/*
 * Factory helpers that build database search expressions for content: recently committed latest
 * versions, commit time bounds, minor id bounds, name matching and input template references.
 * Callers combine the resulting SearchExpressions with and(). restrict performs that combination
 * while tolerating null, which is what the date helpers return when no date is given.
 */
package com.dorvavia.cm.app.util.impl;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.search.db.CommittedBy;
import com.dorvavia.cm.search.db.CommittedTime;
import com.dorvavia.cm.search.db.ComponentValue;
import com.dorvavia.cm.search.db.Major;
import com.dorvavia.cm.search.db.Minor;
import com.dorvavia.cm.search.db.ReferringTo;
import com.dorvavia.cm.search.db.SearchExpression;
import com.dorvavia.cm.search.db.Version;
import com.dorvavia.cm.server.ServerNames;
import com.dorvavia.user.server.UserId;

import java.util.Date;

public class DBSearchUtil implements ServerNames
{

    /**
     * The result always requires the latest committed version and a commit after committedAfter.
     * It adds a major restriction unless major is -1, and a committer restriction when userId is
     * non-null. The four branches differ only in which of these two optional parts are joined in.
     */
    public static SearchExpression getRecentlyCommittedExpr(int major, long committedAfter, UserId userId)
    {
        SearchExpression recentlyCommittedExpr;
        SearchExpression latestVersionExpr = Version.latestCommitted();
        
        SearchExpression majorExpr = null;

        if (major != -1)
        {
            majorExpr = new Major(major);
        }
        
        SearchExpression committedAfterExpr =
                CommittedTime.after(committedAfter, 1);

        if (userId != null)
        {
            SearchExpression committedByExpr = new CommittedBy(userId);

            if (majorExpr != null)
            {
                recentlyCommittedExpr =
                    (committedAfterExpr
                        .and((majorExpr.and(latestVersionExpr)))
                        .and(committedByExpr));
            }
            else
            {
                recentlyCommittedExpr =
                    committedAfterExpr
                        .and(latestVersionExpr)
                        .and(committedByExpr);
            }
        }
        else if (majorExpr != null) {
            recentlyCommittedExpr =
                committedAfterExpr.and(majorExpr.and(latestVersionExpr));           
        } else {
            recentlyCommittedExpr =
                committedAfterExpr.and(latestVersionExpr);           
        }
        return recentlyCommittedExpr;
    }

    public static SearchExpression getCommittedBeforeExpr(Date before)
    {
        // A null date means no upper bound, and returning null lets restrict leave the expression
        // out.
        if(before != null)
        {
            return
                CommittedTime.before(before.getTime(),
                                     1);
        }

        return null;
    }

    public static SearchExpression getCommittedAfterExpr(Date after)
    {
        // Same as getCommittedBeforeExpr, for a lower bound on the commit time.
        if(after != null)
        {
            return
                CommittedTime.after(after.getTime(),
                                     1);
        }

        return null;
    }

    public static SearchExpression getMinimumMinorExpr(int minMinor)
    {
        SearchExpression minMinorExpr =
            new Minor(minMinor, 6);
        return minMinorExpr;
    }

    public static SearchExpression getMaximumMinorExpr(int maxMinor)
    {
        SearchExpression maxMinorExpr =
            new Minor(maxMinor, 4);
        return maxMinorExpr;
    }

    /**
     * Matches the "name" component of the "dorvavia.Content" group.
     */
    public static SearchExpression getNameLikeExpr(String name)
    {
        return new ComponentValue("dorvavia.Content", "name", 
                name, 7);
    }

    public static SearchExpression getUsingInputTemplateExpr(ContentId inputTemplateId)
    {
        // Matches content whose "inputTemplateId" reference in group "dorvavia.Content" points to
        // the given template.
        return new ReferringTo("dorvavia.Content",
                               "inputTemplateId", inputTemplateId);
    }

    
    public static SearchExpression restrict(SearchExpression e1, SearchExpression e2)
    {
        // This is a conjunction that tolerates null: restrict(null, x) is x, restrict(x, null) is
        // x, two nulls give null, and otherwise the result is e1.and(e2).
        if (e1 == null) {
            return e2;
        } else if (e2 == null) {
            return e1;
        } else {
            return e1.and(e2);
        }
    }
}
