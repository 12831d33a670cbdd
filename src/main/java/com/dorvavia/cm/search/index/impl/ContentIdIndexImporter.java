/*
 * Sends content ids to an IndexServer for indexing. The ids come either from a file of one id
 * string per line, as written by ContentIdIndexExtractor, or from a generated range of minor
 * numbers. Each entry point chooses between indexTrigger, which returns only after indexing, and
 * queueTrigger, which only queues the ids.
 */
package com.dorvavia.cm.search.index.impl;

import com.dorvavia.cm.ContentId;
import com.dorvavia.pear.ApplicationFactory;
import com.dorvavia.pear.DorvaviaApplication;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Import content ids to an index server. 
 * This class is mainly concerned with the indexing triggering of imported content. 
 */
public class ContentIdIndexImporter {
    
    public static void importIds(InputStream is, IndexServer indexServer, boolean synchronous) throws IOException {
        List idList = ContentIdIndexExtractor.readContentIds(is);
        if (synchronous) {
            System.out.println("Indexing " + idList.size()
                    + " contentids (synchronous call) ");
            indexServer.indexTrigger(idList);
            System.out.println("Contentids are now indexed");
        } else {
            System.out.println("Queueing " + idList.size()
                    + " contentids");
            indexServer.queueTrigger(idList);
            System.out.println("Contentids are now queued ");

        }    
    }
    
    
    public static List sendTriggers(int major, int startMinor, int stopMinor, IndexServer indexServer, boolean synchronous) throws Exception {
        List idList = new ArrayList();
        // Builds ids from stopMinor down to startMinor inclusive, so major 1, startMinor 3,
        // stopMinor 5 gives (1,5), (1,4), (1,3). If startMinor exceeds stopMinor, the list is
        // empty and is still sent.
        for (int i = stopMinor; i>=startMinor; i--) {
            idList.add(new ContentId(major, i));
        }
        
        if (synchronous) {
            indexServer.indexTrigger(idList);
        } else {
            indexServer.queueTrigger(idList);
        }

        return idList;
    }
    
    public static void main(String[] arg) throws Exception {
        
        DorvaviaApplication application = (DorvaviaApplication) ApplicationFactory.createApplication(arg);
        
        IndexServer indexServer = (IndexServer) application.getModule("RemoteIndexServer");
        
        String idListFileStr = arg[1];
        if (idListFileStr == null) {
            System.err.println("Missing arguments: idlist-file");
            System.exit(1);
        } 
        
        File idListFile = new File(idListFileStr);
        if (!idListFile.exists()) {
            System.err.println("" + idListFile  + " does not exist");
            System.exit(1);
        }
        
        // Queueing is the default; only a third argument equal to exactly true, in lowercase,
        // makes the call synchronous.
        boolean synchronous = false;
        if (arg.length >= 3) {
            synchronous = "true".equals(arg[2]);
        }
        
        // The file is parsed by readContentIds, so each line must be a content id string.
        InputStream is = new BufferedInputStream(new FileInputStream(idListFile));
       
        ContentIdIndexImporter.importIds(is, indexServer, synchronous);
        
        System.exit(0);
    }
}
