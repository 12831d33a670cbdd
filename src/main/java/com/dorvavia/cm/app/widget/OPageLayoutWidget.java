/*
 * Layout widget that notes when its validation reports a tree error; the page menu renderer in
 * OPageMenuLayoutWidget reads this through isErrorOnPage to mark that tab with the 'error' class.
 */
package com.dorvavia.cm.app.widget;

import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.policy.PrepareResult;
import com.dorvavia.tools.publicapi.annotations.PublicApi;

@PublicApi
public class OPageLayoutWidget extends OLayoutWidget {

	/**
	 * Set by validate and never cleared by this class.
	 */
	private boolean treeError = false;
	
	public boolean isErrorOnPage(){
		return treeError;
	}
	
	public PrepareResult validate() throws CMException
	{
					
		PrepareResult valRes=super.validate();
		
		if(valRes.isTreeError()){
			treeError = true;
		}
                
                return valRes;
	} 

}
