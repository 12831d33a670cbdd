/*
 * A content item built on VBase. Besides the inherited component, reference, file and value maps,
 * it carries its own content id, an input template id, a table of contents and a policy. Each of
 * these is set through its setter and stays null until then. Its debug method wraps the base dump
 * and then reports these four fields in turn, nesting the full debug output of the table of
 * contents and the policy.
 */
package com.dorvavia.virtual;

import java.util.logging.Logger;

public class VContent extends VBase
{
	protected final static String CLASS = VContent.class.getName();
	protected static Logger logger = Logger.getLogger(CLASS);

	protected VContentId contentId;
	protected VContentId templateId;
	protected VToc toc;
	protected VPolicy policy;
	
	public VContent ()
	{
		super();
	}
	
	public void setContentId (VContentId contentId)
	{
		this.contentId = contentId;
	}
	
	public VContentId getContentId ()
	{
		return contentId;
	}
	
	public void setInputTemplateId (VContentId templateId)
	{
		this.templateId = templateId;
	}
	
	public VContentId getInputTemplateId ()
	{
		return templateId;
	}
	
	public void setToc (VToc toc)
	{
		this.toc = toc;
	}
	
	public VToc getToc ()
	{
		return toc;
	}
	
	public void setPolicy (VPolicy policy)
	{
		this.policy = policy;
	}
	
	public VPolicy getPolicy ()
	{
		return policy;
	}
	
	public String debug ()
	{
		String debug = "* ---VContent [START]---\n";
		
		debug += super.debug();
		
		// Each field is checked so that a partly built content still produces a dump, writing a
		// "null" line in place of the missing part.
		if (contentId != null)
			debug += "* contentId:\t" + contentId.toString() + "\n";
		else
			debug += "* contentId:\tnull\n";
		if (templateId != null)
			debug += "* templateId:\t" + templateId.toString() + "\n";
		else
			debug += "* templateId:\tnull\n";
			
		if (toc != null)
			debug += toc.debug();
		else
			debug += "* toc:\tnull\n";
			
		if (policy != null)
			debug += policy.debug();
		else
			debug += "* policy:\tnull\n";
			
		debug += "* ---VContent [STOP]----\n";

		return debug;
	}
}
