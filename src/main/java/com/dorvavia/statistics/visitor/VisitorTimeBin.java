package com.dorvavia.statistics.visitor;

import com.dorvavia.statistics.TimeBin;
import com.dorvavia.statistics.thinclient.ThinTimeBin;

import java.util.HashMap;

/**
   The variables of an object of this class contain access information 
   for a certain time - for example a time stamp identifying the latest access.
*/
public class VisitorTimeBin implements TimeBin, ThinTimeBin, Cloneable {
    /**
     * (none)
     */
    static final long serialVersionUID = 5425098341869546391L;

    static final long myVersionID = 7;

    protected volatile int lastRequestTime = -1; // time of last request
    protected volatile String lastRequestPath = null; // last requested document
    
    // requestTimes[i] - last request time of document i in the flat version,
    // or of document pathIndexes[i] in the compact version
    protected volatile int [] requestTimes = null;
    // sorted document indexes of the compact version; null in the flat version
    protected volatile short [] pathIndexes; 

    protected volatile int requestCnt;
    // start time of the current visit
    protected volatile int visitStartTime = -1;
    protected volatile int visitRequestCnt;

    /**
     * Deep copy: both arrays are duplicated, so converting or writing the clone's arrays never
     * touches this object. getRequestTimesMemoryUsage relies on this.
     */
    public Object clone() {
        VisitorTimeBin cl = new VisitorTimeBin();
        cl.lastRequestTime = lastRequestTime;
        cl.lastRequestPath = lastRequestPath;
        cl.requestCnt = requestCnt;
        cl.visitStartTime = visitStartTime;
        cl.visitRequestCnt = visitRequestCnt;
        
        if (requestTimes != null) {
            cl.requestTimes = new int[requestTimes.length];
            for (int i=0; i < requestTimes.length; i++)
                cl.requestTimes[i] = requestTimes[i];
        }
        if (pathIndexes != null) {
            cl.pathIndexes = new short[pathIndexes.length];
            for (int i=0; i < pathIndexes.length; i++)
                cl.pathIndexes[i] = pathIndexes[i];
        }
        
        return cl;
        
    }
    
    // New objects are created as empty objects
    public boolean isNew () {
        // Stays true until setLastAccess or transfer stores a non-negative time; the field starts
        // at -1.
        return lastRequestTime < 0;
    }    
    
    public TimeBin create () {
        return new VisitorTimeBin();
    }
    
    /**
       Get time of last request for this user
       
       @return timestamp or -1 if no requests where made
    **/
    public int getLastRequestTime() {
        return lastRequestTime;
    }

    public int getRequestCount() {
        return requestCnt;
    }

    public void incrementRequestCount() {
        requestCnt ++;
    }
            
    public int getVisitStartTime() {
        return visitStartTime;
    }

    public void setVisitStartTime(int t) {
        visitStartTime = t;
    }
        
    public int getVisitRequestCount() {
        return visitRequestCnt;
    }

    public void setVisitRequestCount(int  c) {
        visitRequestCnt = c;
    }
        
    public void incrementVisitRequestCount () {
        visitRequestCnt ++;
    }
    
    /**
       Get path of last request for this user
       
       @return path or null if no requests where made
    **/
    public RequestPath getLastRequestPath() {
        // A new RequestPath is built from the stored string on every call.
        if (lastRequestPath == null)
            return null;
        
        return new RequestPath(lastRequestPath);
    }
        
    /**
       Get last access time for a resource identified by pathIndex.
       
       @return the last acces time for a document, or 0 if not accessed

    */        
    public int getLastRequestTime(int pathIndex) {
        // 0 also means never accessed, so an access stored with time 0 cannot be told apart from
        // none.
        if (requestTimes == null) // nothing accessed yet
            return 0;
        
        // In the flat form pathIndex is the array position; positions past the end count as not
        // accessed.
        if (pathIndexes == null) {
            // FLAT VERSION of this object
            if (pathIndex >= requestTimes.length) // not accessed
                return 0;
            return requestTimes[pathIndex];
        } else {
            // LOGARITHMIC SEARCHABLE VERSION of this object
            int m = binarySearch(pathIndexes, pathIndex);
            // m equals the array length when pathIndex is larger than every stored index, so the
            // bound is checked before reading.
            if (m < requestTimes.length && pathIndexes[m] == pathIndex)
                return requestTimes[m];
            return 0;
        }
    }

    public int getNofRequestTimes() {
        if (requestTimes == null)
            return 0;
        return requestTimes.length;
    }
    
    /**
       Time when specified document was accesed
    **/
    public void setAccessTime(int time, int pathIndex) {
        // In the flat form the array grows to pathIndex + 1 and the new slots stay 0, meaning not
        // accessed; e.g. length 3 and pathIndex 7 give length 8. pathIndex must be non-negative.
        if (pathIndexes == null) {
            // FLAT VERSION of this object 
            if (requestTimes == null || pathIndex >= requestTimes.length) {
                // increase the array size if not sufficienly large
                // and transfer old data
                int [] arr = new int [pathIndex + 1];
                int emptyCnt = 0;
                if (requestTimes != null) 
                    for (int i=0; i < requestTimes.length; i++) {
                        arr[i] = requestTimes[i];
                        if (requestTimes[i] == 0)
                            emptyCnt ++;
                    }
                requestTimes = arr;
            }

            requestTimes[pathIndex] = time;

            requestTimes[pathIndex] = time;
        } else {
            // LOGARITHMIC SEARCHABLE VERSION of this object

            int m = binarySearch(pathIndexes, pathIndex);
                
            // The compact form keeps pathIndexes sorted ascending with requestTimes parallel to
            // it; each insert copies both arrays once into arrays one slot longer.
            if (m < pathIndexes.length && pathIndexes[m] == pathIndex) {
                // item found -- just set the value; no new space needed
                requestTimes[m] = time;
                return;
            } else {
                    
                // item not found --> insert a new last 
                // access value at position m

                short [] newPathIndexes = new short [pathIndexes.length+1];
                int [] newRequestTimes = new int [pathIndexes.length+1];
                        
                for (int i=0; i < m; i++)     {
                    newPathIndexes[i] = pathIndexes[i];
                    newRequestTimes[i] = requestTimes[i];
                }
                        
                // The cast keeps 16 bits, so the compact form can only hold indexes 0 to 32767.
                newPathIndexes[m] = (short) pathIndex;
                newRequestTimes[m] = time;
                        
                // Entries from m onward shift right by one; e.g. {2,5,9} with 6 inserted at m=2
                // becomes {2,5,6,9}.
                for (int i=m+1; i < newPathIndexes.length; i++) {
                    newPathIndexes[i] = pathIndexes[i-1];
                    newRequestTimes[i] = requestTimes[i-1];
                }    
                        
                // point to the new arrays
                pathIndexes = newPathIndexes;
                requestTimes = newRequestTimes;
            }                
        }
    }

    // returns the position of target in arr, or the position where
    // it would have to be inserted if it is not present
    protected int binarySearch (short [] arr, int target) {
        // arr must be sorted ascending.
        int a = 0;
        int b = arr.length - 1;
        int m = 0;
        while (a <= b) {
            m = a + (b - a)/2;
            if (arr[m] == target)
                return m;
            if (arr[m] < target)
                a = m + 1;
            else 
                b = m - 1;
        }
        // After the loop a == b + 1, so (b - a)/2 is -1/2, which Java truncates to 0, and m == a,
        // the insertion point. Example: {2,5,9} with target 6 ends with a=2, b=1 and returns 2; an
        // empty array returns 0.
        m = a + (b - a)/2;
        return m;
    }
                
    public boolean hasFlatRequestTimeArray() {
        return pathIndexes == null;
    }
        
    /**
       Converts the flat array version to a compact one.
    */
    public void setCompactRequestTimeArray() {
        if (!hasFlatRequestTimeArray())
            return;
        // a new bin has no array yet and becomes an empty compact one
        if (requestTimes == null)
            requestTimes = new int [0];

        // count number of nonzero:
        int cnt = 0;
        // Only times above 0 are kept; zero or negative entries are left out of the compact
        // arrays.
        for (int i=0; i < requestTimes.length; i++) {
            if (requestTimes[i] > 0)
                cnt ++;
        }
                
        pathIndexes = new short[cnt];
        int [] compactRequestTimes = new int [cnt];

        // Two passes so both arrays get exactly the right size; cnt is reused as the write
        // position.
        cnt = 0;
        for (int i=0; i < requestTimes.length; i++) {
            if (requestTimes[i] > 0) {
                // Indexes above 32767 do not fit in a short.
                pathIndexes[cnt] = (short) i;
                compactRequestTimes [cnt] = requestTimes[i];
                cnt ++;
            }
        }

        // release the old flat arrays for GC
        requestTimes = compactRequestTimes;
    }
        
    /**
       Converts compact array version to a flat one..
    */
    public void setFlatRequestTimeArray() {
        if (hasFlatRequestTimeArray())
            return;
                
        // find the largest array position
        int hi = 0;
        // hi starts at 0, so an empty compact array still yields a flat array of length 1.
        for (int i=0; i < pathIndexes.length; i++) {
            if (pathIndexes[i] > hi)
                hi = pathIndexes[i];
        }
                
        // e.g. pathIndexes {3,7} give a flat array of length 8 with 0 in every unlisted slot.
        int [] lrt = new int [hi+1];
        for (int i=0; i < pathIndexes.length; i++) {
            lrt[pathIndexes[i]] = requestTimes[i];
        }

        // release old compact arrays for GC
        requestTimes = lrt;
        pathIndexes = null;
    }
        
    /**
       @param model 0 - current model (evt. no conversion)
       1 - 'Compact' model
               2 - 'Flat' model
    */
        
    public int getRequestTimesMemoryUsage(int model) {
        // Estimate in bytes: 4 per array plus 4 per int and 2 per short; e.g. 10 flat ints give
        // 44, and 3 compact entries give 16 + 10 = 26.
        if (model == 0) {
            int size = 0;
            if (requestTimes != null)
                size = 4 + 4 * requestTimes.length;
                        
            if (pathIndexes != null)
                size += 4 + 2 * pathIndexes.length;
                        
            return size;
        }
                
        // make a clone, so that we make evaluation for the same data
        if (model == 1) {
            // evaluate size of a compact model
            if (!hasFlatRequestTimeArray()) 
                return getRequestTimesMemoryUsage(0);
            // Converted on a deep copy so this object's own arrays are left as they are.
            VisitorTimeBin tmp = (VisitorTimeBin) clone();
            tmp.setCompactRequestTimeArray();
            return tmp.getRequestTimesMemoryUsage(0);
        }
        
        if (model == 2) {
            // evaluate size of a flat model
            if (hasFlatRequestTimeArray())
                return getRequestTimesMemoryUsage(0); 
            VisitorTimeBin tmp = (VisitorTimeBin) clone();
            tmp.setFlatRequestTimeArray();
            return tmp.getRequestTimesMemoryUsage(0);
        }
        // Any other model number gives 0.
        return 0;
    }
        
    public void setLastAccess(int time, RequestPath path) {
        lastRequestTime = time;
        if (path != null)
            lastRequestPath = path.toString();
        else
            lastRequestPath = null;
    }    


    public void transfer(TimeBin source) {
        // Throws ClassCastException unless source is a VisitorTimeBin.
        VisitorTimeBin src = (VisitorTimeBin) source;
        
        lastRequestTime = src.lastRequestTime;
        lastRequestPath = src.lastRequestPath;
        // The arrays are shared, not copied: an in-place write by setAccessTime on either object
        // shows in both until one of them replaces its arrays.
        requestTimes = src.requestTimes;
        pathIndexes = src.pathIndexes;

        requestCnt = src.requestCnt;
        visitStartTime = src.visitStartTime;
        visitRequestCnt = src.visitRequestCnt;
    }

    public void add(TimeBin source) {
    }

    public void informNow(long now) {
    
    }
    
    public boolean needTransfer(long now) {
        return true;
    }
    
    public String toString (HashMap pathToIndex) {
        return toString();
    }    

    public String toString() {
        StringBuffer buf = new StringBuffer();
        
        String [] fields = getFieldNames();
        
        for (int i=0; i < fields.length; i++) {
            // A null lastRequestPath prints as "null"; every pair is followed by a space,
            // including the last.
            buf.append (fields[i] + "=" + getField(fields[i]) + " ");
        }

        return buf.toString();
    }

    /**
       Returns the field names in identical order as getField returns the values
    */
    public String [] getFieldNames() {
        // A new array on every call; the order must match the checks in getField.
        String [] names = {
            "lastRequestTime", "lastRequestPath", "requestCount", "visitStartTime", "visitRequestCount",
        };
        return names;
    }

    /**
       Returns the value of a specified field
    */
    public String getField(String fieldName) {
        if (fieldName.equals("lastRequestTime")) 
            return String.valueOf(getLastRequestTime());

        // Returned as stored, so this may be null.
        if (fieldName.equals("lastRequestPath")) 
            return lastRequestPath;

        if (fieldName.equals("requestCount")) 
            return String.valueOf(getRequestCount());
        if (fieldName.equals("visitStartTime")) 
            return String.valueOf(getVisitStartTime());
        if (fieldName.equals("visitRequestCount")) 
            return String.valueOf(getVisitRequestCount());
        
        // Unknown names give null rather than an exception.
        return null;
        
    }

    /**
       Sets the value into a certain field
    **/
    public void setField(String fieldName, String value) {
        // Always throws; no field can be set by name.
        throw new RuntimeException("not supported");
        
    }
}
