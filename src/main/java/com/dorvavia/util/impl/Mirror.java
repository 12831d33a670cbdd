/*
 * Writes a control file of commands, one per line: put, putatomic, putfileatomic, delete and
 * rmdir, each followed by a path. The file is opened on the first command, and commit appends
 * "end" and closes it. Once committed, every command and any further commit return false.
 */
package com.dorvavia.util.impl;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Mirror
{
    protected static final String CLASS =
         Mirror.class.getName();
    protected static final Logger logger =
         Logger.getLogger(Mirror.CLASS);

   /**
    * Set only by commit; after that the instance accepts no more commands.
    */
   private boolean committed = false;
   private String fileName = null;
   /**
    * Stays null until the first command opens the file, and is reset to null by commit.
    */
   private PrintStream printStream = null;
   private String controlFolder = null;

   public Mirror(String controlFolder, String prefix, long counter)
   {
       committed = false;
       this.controlFolder = controlFolder;
       // The name is the counter, with the prefix in front if there is one. Example: folder
       // "/ctl", prefix "m", counter 7 gives "/ctl" + File.separator + "m7".
       fileName = controlFolder + File.separator;
       if (prefix == null)
           fileName += counter;
       else
           fileName += prefix + counter;
   }

   public Mirror(String controlFolder, long counter)
   {
       this(controlFolder, null, counter);
   }

   public boolean put(String folder)
   {
       if (committed)
           return false;

       // The file is opened lazily. If the open fails the field stays null, so the next command
       // tries to open it again.
       if (printStream == null)
           printStream = openStream(fileName);

       // Returns false when the file could not be opened, so callers can tell that the command was
       // not recorded.
       if(printStream == null)
           return false;

       printStream.println("put " + folder);
       return true;
   }

   public boolean putAtomic(String folder)
   {
       if (committed)
           return false;

       if (printStream == null)
           printStream = openStream(fileName);

       if(printStream == null)
           return false;

       printStream.println("putatomic " + folder);
       return true;
   }

   public boolean putFileAtomic(String file)
   {
       if (committed)
           return false;

       if(printStream == null)
           printStream = openStream(fileName);

       if(printStream == null)
           return false;

       printStream.println("putfileatomic " + file);
       return true;
   }

   public boolean delete(String file)
   {
       if (committed)
           return false;

       if(printStream == null)
           printStream = openStream(fileName);

       if(printStream == null)
           return false;

       printStream.println("delete " + file);
       return true;
   }

   public boolean rmdir(String folder)
   {
       if(committed)
           return false;

       if(printStream == null)
           printStream = openStream(fileName);

       if(printStream == null)
           return false;

       printStream.println("rmdir " + folder);
       return true;
   }

   public String getControlFolder()
   {
       return controlFolder;
   }

   public boolean commit()
   {
       if (committed)
           return false;

       // If no command was ever written, no file is created and no "end" line is written, yet the
       // Mirror still counts as committed.
       if(printStream != null)
       {
           printStream.println("end");
           printStream.flush();
           printStream.close();
           printStream = null;
           logger.logp(Level.FINE, CLASS, "commit", "Stream to " + fileName +" closed (Commit done)");
       }
       committed = true;
       return true;
   }

   private PrintStream openStream(String filename)
   {
       try
       {
	   logger.logp(Level.FINE, CLASS, "openStream", "Open stream to " + filename);
           // FileOutputStream truncates a file that already exists under this name.
           PrintStream ps = new PrintStream(new FileOutputStream(filename));
           return ps;
       }
       catch(Exception e)
       {
           logger.logp(Level.WARNING, CLASS, "openStream", "File "+ filename +" couldnt be opened", e);
           return null;
       }
   }
}
