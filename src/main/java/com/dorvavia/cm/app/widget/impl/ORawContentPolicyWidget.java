/*
 * Shows a content's raw component and content-reference values as a table of text inputs, one row
 * per group and name pair. initSelf discards any earlier inputs and rebuilds both maps from the
 * policy's content. An input is editable only in edit mode and when its group is not in the
 * protected list. localRender prints component rows and then reference rows, and storeSelf writes
 * component input text back to the content. The two maps keyed by AttributeKey are the state these
 * methods share.
 */
package com.dorvavia.cm.app.widget.impl;

import com.dorvavia.cm.ContentId;
import com.dorvavia.cm.app.Editor;
import com.dorvavia.cm.app.Viewer;
import com.dorvavia.cm.app.widget.OAbstractPolicyWidget;
import com.dorvavia.cm.client.CMException;
import com.dorvavia.cm.client.Content;
import com.dorvavia.orchid.OrchidException;
import com.dorvavia.orchid.context.Device;
import com.dorvavia.orchid.context.OrchidContext;
import com.dorvavia.orchid.widget.OTextInput;
import com.dorvavia.orchid.widget.OWidget;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Logger;

public class ORawContentPolicyWidget extends OAbstractPolicyWidget
implements Viewer, Editor {
	protected static final String CLASS = ORawContentPolicyWidget.class.getName();
	protected static final Logger logger = Logger.getLogger(CLASS);

	/**
	 * Maps each AttributeKey to its OTextInput. HashMap order is not fixed, so the row order in
	 * localRender can differ from the content's order.
	 */
	private HashMap componentMap = new HashMap();
	private HashMap contentRefMap = new HashMap();
	
	public void initSelf(OrchidContext oc) throws OrchidException {
		try {
			// mode 2 is edit mode
			boolean editMode = getContentSession().getMode() == 2;
			Content pol = getPolicy().getContent();
			
			// clear map
			Iterator componentWidgets = componentMap.values().iterator();
			while ( componentWidgets.hasNext() ) {
				OWidget widget = (OWidget) componentWidgets.next();
				discardChild( widget );
			}			
			componentMap.clear();			
			Iterator contentRefWidgets = contentRefMap.values().iterator();
			while ( contentRefWidgets.hasNext() ) {
				OWidget widget = (OWidget) contentRefWidgets.next();
				discardChild( widget );
			}			
			contentRefMap.clear();
			
			// component groups
			String[] componentGroupNames = pol.getComponentGroupNames();
			for ( int i = 0; i < componentGroupNames.length; i++ ) {
				String groupName = componentGroupNames[i];
				// components
				String[] componentNames = pol.getComponentNames( groupName );
				for ( int j = 0; j < componentNames.length; j++ ) {
					String componentName = componentNames[j];				
					String componentValue = pol.getComponent( groupName, componentName);
					OTextInput textInput = new OTextInput();	
					addAndInitChild(oc, textInput);
					textInput.setEditable( editMode 
							&& !isProtectedGroup( groupName ) );
					textInput.setText( componentValue );					
					componentMap.put(new AttributeKey( groupName, componentName ), textInput );
				}				
			}
			
			String[] contentRefGroupNames = pol.getContentReferenceGroupNames();
			for ( int i = 0; i < contentRefGroupNames.length; i++ ) {
				String groupName = contentRefGroupNames[i];
				// contentref
				String[] contentRefNames = pol.getContentReferenceNames( groupName );
				for ( int j = 0; j < contentRefNames.length; j++ ) {
					String contentRefName = contentRefNames[j];				
					ContentId contentRef = pol.getContentReference( groupName, contentRefName );
					OTextInput textInput = new OTextInput();	
					addAndInitChild(oc, textInput);
					textInput.setEditable( editMode 
							&& !isProtectedGroup( groupName ) );
					// A content reference is shown as its content id string.
					textInput.setText( contentRef.getContentIdString() );					
					contentRefMap.put(new AttributeKey( groupName, contentRefName ), textInput );
				}				
			}
			
			
			
		}
		catch ( Throwable e ) {
			e.printStackTrace();
		}
	}
	
	public void storeSelf() throws CMException {
		try {
			Content pol = getPolicy().getContent();
			
			// Only component inputs are written back, and each key's group and name address the
			// component to set.
			Iterator componentKeys = componentMap.keySet().iterator();
			while ( componentKeys.hasNext() ) {
				AttributeKey key = (AttributeKey) componentKeys.next();
				OTextInput widget = (OTextInput) componentMap.get(key);
				
				// Inputs in the dorvavia.Content group are skipped; inputs in all other groups
				// write the text they hold.
				if ( !"dorvavia.Content".equals( key.getGroup()) ) {
					pol.setComponent(key.getGroup(), key.getName(), widget.getText() );
				}
			}	
		}
		catch ( CMException e ) {
			// The stack trace is printed and the exception rethrown, so the caller still sees the
			// failure.
			e.printStackTrace();
			throw e;
		}		
	}
	
	/**
	 * Returns true for seven fixed dorvavia.* group names; inputs in these groups are made
	 * read-only in initSelf.
	 */
	private boolean isProtectedGroup( String groupName ) {
		return "dorvavia.Content".equals(groupName)
		|| "dorvavia.Department".equals(groupName)
		|| "dorvavia.Workflow".equals(groupName)
		|| "dorvavia.Toc".equals(groupName)
		|| "dorvavia.ReferenceMetaData".equals(groupName)
		|| "dorvavia.InputTemplate".equals(groupName)
		|| "dorvavia.OutputTemplate".equals(groupName);		
	}
	
	public void localRender(OrchidContext oc) throws IOException, OrchidException {		
		Device device = oc.getDevice();
		
		device.println( "<table>" );
		Iterator componentKeys = componentMap.keySet().iterator();
		while ( componentKeys.hasNext() ) {
			AttributeKey key = (AttributeKey) componentKeys.next();
			OWidget widget = (OWidget) componentMap.get(key);
			device.println( "<tr>" );
			device.println( "<td>" );
			device.println( key.getGroup() );
			device.println( "</td><td>" );
			device.println( key.getName() );
			device.println( "</td><td>" );
			widget.render( oc );
			device.println( "</td>" );
			device.println( "</tr>" );
		}	
		componentKeys = contentRefMap.keySet().iterator();
		while ( componentKeys.hasNext() ) {
			AttributeKey key = (AttributeKey) componentKeys.next();
			OWidget widget = (OWidget) contentRefMap.get(key);
			device.println( "<tr>" );
			device.println( "<td>" );
			device.println( key.getGroup() );
			device.println( "</td><td>" );
			device.println( key.getName() );
			device.println( "</td><td>" );
			widget.render( oc );
			device.println( "</td>" );
			device.println( "</tr>" );
		}	
		device.println("</table>");		
	}
	
	/**
	 * Map key made of a group and a name; two keys are equal when both strings are equal.
	 */
	class AttributeKey {
		private String group, name;
		
		AttributeKey( String group, String name ) {
			this.group = group;
			this.name = name;
		}
		
		void setGroup( String group ) {
			this.group = group;
		}
		
		void setName( String name ) {
			this.name = name;
		}
		
		String getGroup() {
			return group;
		}
		
		String getName() {
			return name;
		}
		
		public int hashCode() {
			// Equal keys give equal concatenated strings, so they hash the same.
			return (group + name ).hashCode();
		}
		
		public boolean equals( Object o ) {
			try {
				if ( o instanceof AttributeKey ) {
					AttributeKey key = (AttributeKey) o;
					return key.getGroup().equals( group ) && key.getName().equals( name );
				} 
				return false;
			} catch ( Exception e ) {
				return false;
			}
		}
		
	}
	
}
