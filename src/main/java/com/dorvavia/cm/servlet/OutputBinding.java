/*
 * Pairs a fixed model with an output template that can be replaced after construction through
 * setOutputTemplate. toString reads the ids of both, so it needs both to be non-null.
 */
package com.dorvavia.cm.servlet;

import com.dorvavia.cm.client.OutputTemplate;
import com.dorvavia.model.Model;

public class OutputBinding {
    private final Model content;
    private OutputTemplate outputTemplate;
	
	public OutputBinding(Model content,
			OutputTemplate outputTemplate) {
		this.content = content;
		this.outputTemplate = outputTemplate;
	}
	
	public Model getContent() {
		return content;
	}
	
	public OutputTemplate getOutputTemplate() {
		return outputTemplate;
	}
	
	public void setOutputTemplate(OutputTemplate outputTemplate) {
        this.outputTemplate = outputTemplate; 
	}
	
	@Override
	public String toString() {
		return "OutputBinding between Model: " + content.getId() + " and OutputTemplate: "
				+ outputTemplate.getContentId();
	}
}
