package com.dorvavia.cm.app.orchid.model.impl;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.app.model.ContentSequenceModel;

import java.util.Arrays;
import java.util.List;

public class ResultWithOffsetImpl extends ContentSequenceModel.ResultImpl implements ResultWithOffset {

    private int _size;
    private int _endHitNumber;
    private boolean _isLastResult; 
    private boolean _searchAborted;

    /**
     * Constructor for search result.
     * @param contentIds a list wit all the content ids resulting from search, including
     * content ids that has been removed since the search was performed.
     * @param totalSize the total size of content ids resulting from search, including
     * content ids that has been removed since the search was performed.
     * @param endHitNumber hit number in the result for the last entry in given list, 
     * does not regard removed content ids. Theese two numbers are needed for decide 
     * if there are more results in the result.
     * @param isLastResult is last result from the search.
     * @param searchWasAborted if <code>true</code> the search was aborted. This result will then
     * be the last result from a search.
     */
    public ResultWithOffsetImpl(List contentIds, int totalSize, int endHitNumber, boolean isLastResult, boolean searchWasAborted){
        // This constructor leaves _size at 0, so getSize() returns 0 for results built this way.
        super(contentIds, totalSize);
        _endHitNumber = endHitNumber;
        _isLastResult = isLastResult;
        _searchAborted = searchWasAborted;
    }

    /**
     * Constructor for search result.
     * @param contentIds a list wit all the content ids resulting from search, including
     * content ids that has been removed since the search was performed.
     * @param totalSize the total size of content ids resulting from search, including
     * content ids that has been removed since the search was performed.
     * @param endHitNumber hit number in the result for the last entry in given list, 
     * does not regard removed content ids. Theese two numbers are needed for decide 
     * if there are more results in the result.
     * @param unFilteredTotalNumberOfHits is the size of the complete resultlist (without filtering), 
     * used to determine if this result list ends with the last in the list.
     * @param searchWasAborted if <code>true</code> the search was aborted. This result will then
     * be the last result from a search.
     */
    public ResultWithOffsetImpl(List contentIds, int totalSize, int endHitNumber, long unFilteredTotalNumberOfHits, boolean searchWasAborted){
        super(contentIds, totalSize);
        _size = contentIds.size();
        _endHitNumber = endHitNumber;
        _searchAborted = searchWasAborted;
        // endHitNumber is treated as a zero-based index. For example, an end hit of 49 with 50
        // unfiltered hits gives 50 >= 50, so this is the last result. An end hit of 48 gives 49 <
        // 50, so more results follow.
        _isLastResult = (_endHitNumber + 1 >= unFilteredTotalNumberOfHits);
    }  

    /**
     * Constructor for search result.
     * @param contentIds an array with all the content ids resulting from search, including
     * content ids that has been removed since the search was performed.
     * @param totalSize the total size of content ids resulting from search, including
     * content ids that has been removed since the search was performed.
     * @param endHitNumber hit number in the result for the last entry in given list, 
     * does not regard removed content ids. Theese two numbers are needed for decide 
     * if there are more results in the result.
     * @param unFilteredTotalNumberOfHits is the size of the complete resultlist (without filtering), 
     * used to determine if this result list ends with the last in the list.
     * @param searchWasAborted if <code>true</code> the search was aborted. This result will then
     * be the last result from a search.
     */
    public ResultWithOffsetImpl(ContentId [] contetnIds, int totalSize, int endHitNumber, int unFilteredTotalNumberOfHits, boolean searchWasAborted){
        // The int hit total widens to long, so this calls the long constructor and derives
        // isLastResult. It never matches the boolean overload.
        this(Arrays.asList(contetnIds), totalSize, endHitNumber, unFilteredTotalNumberOfHits, searchWasAborted);
    }  



    /**
     * Returns hitnumber of the last element in the list of valid search result.
     */
    public int getEndHitNumber(){
        return _endHitNumber;  
    }

    /**
     * Is this result from the last match of the query.
     */
    public boolean isLastResult(){
        // An aborted search always counts as the last result, whatever the hit numbers say.
        return _isLastResult || _searchAborted;
    }

    /**
     * @return the size of result list, without any invalid entries 
     * (ie removed content).
     */
    public int getSize(){
        return _size;
    }

    /**
     * If <code>true</code> the search was aborted. This result will then
     * be the last result from a search.
     */
    public boolean isAbortedSearch(){
        return _searchAborted;
    }

}
