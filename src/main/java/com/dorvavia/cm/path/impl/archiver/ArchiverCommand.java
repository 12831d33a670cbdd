/*
 * Builds an Archiver over the client's policy server and runs one archiving pass over the
 * departments under the sites root.
 */
package com.dorvavia.cm.path.impl.archiver;

import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.CmClient;

public class ArchiverCommand
{
    private final CmClient cmClient;

    public ArchiverCommand(CmClient cmClient)
    {
        this.cmClient = cmClient;
    }

    public void run(String[] args) throws CMException
    {
        // A new Archiver is built on each call.
        Archiver archiver = new ArchiverFactory()
                .createArchiver(cmClient.getPolicyCMServer());
        
        archiver.archiveArticles();
        
    }
}
