package com.dorvavia.user.server;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

/** Reserved group id. */
@PublicApi
public class AllPrincipalsId
    extends GroupId
{
    /** The id string used for this special group */
    public static final String ID_STRING = "group:all";

    /** The shared instance of this special group id. */
    public static final AllPrincipalsId ALL_PRINCIPALS_ID =
        new AllPrincipalsId();
    
    public AllPrincipalsId() {
        super(-1, ID_STRING);
        }

    @Override
    public String toString() {
        return "AllPrincipalsId";
        }
}
