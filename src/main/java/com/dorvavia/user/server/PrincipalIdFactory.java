package com.dorvavia.user.server;

import com.dorvavia.tools.publicapi.annotations.PublicApi;

/**
 * This class provides a method to create objects implementing PrincipalID.
 */
@PublicApi
public class PrincipalIdFactory {
	
            /**
             * Factory method to convert a persistent storable string to an PrincipalId.
             * 
             * @param principalIdString the principal id as a String
             * @return a PrincipalId constructed from the string, or <code>null</code> for a null or empty string
             */
	public static PrincipalId createPrincipalId(String principalIdString) throws IllegalArgumentException
		{
            // A null or empty string yields null rather than an exception.
            if (principalIdString==null||principalIdString.length()==0)
    			return null;
			// The exact "group:all" must be tested before the "group:" prefix, or it would become
			// an ordinary GroupId instead of the shared ALL_PRINCIPALS_ID.
			if(principalIdString.equals("group:all"))
				return AllPrincipalsId.ALL_PRINCIPALS_ID;
			if(principalIdString.startsWith("group:"))
				return new GroupId(principalIdString);
			// Any string without the "group:" prefix is handed to UserId unchanged.
			return new UserId(principalIdString);
		}
}
