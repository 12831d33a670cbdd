/*
 * Turns an input-template DOM element into one of three model kinds and fills it from the
 * element's children. handle reads the name, label and system-template attributes, then picks the
 * model by looking ahead at the children: any layoutClass child makes a layout template, otherwise
 * any content-list-wrapper child makes a content list wrapper template, otherwise it is a plain
 * input template. It then hands off to handleLayout, handleContentListWrapper or
 * handleInputTemplate. Each of these walks the children once in document order, passes each known
 * element to a specialised handler, and rejects a duplicate wherever a slot may hold only one
 * value. The sub-handlers that need the validator are built at the start of each handle call, so
 * the three handle* methods rely on handle having run first.
 */
package com.dorvavia.cm.app.impl.xml.handlers;

import com.dorvavia.cm.app.impl.xml.TemplateXMLParser;
import com.dorvavia.cm.app.impl.xml.TemplateXMLValidator;
import com.dorvavia.cm.templatemodel.impl.ContentListModel;
import com.dorvavia.cm.templatemodel.impl.ContentListWrapperClassModel;
import com.dorvavia.cm.templatemodel.impl.ContentListWrapperInputTemplateModel;
import com.dorvavia.cm.templatemodel.impl.EditorModel;
import com.dorvavia.cm.templatemodel.impl.FieldModel;
import com.dorvavia.cm.templatemodel.impl.IdParameterListModel;
import com.dorvavia.cm.templatemodel.impl.IdParameterModel;
import com.dorvavia.cm.templatemodel.impl.InputTemplateBase;
import com.dorvavia.cm.templatemodel.impl.InputTemplateModel;
import com.dorvavia.cm.templatemodel.impl.LayoutClassModel;
import com.dorvavia.cm.templatemodel.impl.LayoutInputTemplateModel;
import com.dorvavia.cm.templatemodel.impl.LayoutModel;
import com.dorvavia.cm.templatemodel.impl.OutputTemplatesModel;
import com.dorvavia.cm.templatemodel.impl.ParameterModel;
import com.dorvavia.cm.templatemodel.impl.ViewerModel;
import com.dorvavia.cm.xml.parsing.SyntaxErrorException;
import com.dorvavia.cm.xml.parsing.impl.ElementLambda;
import com.dorvavia.util.impl.XMLDOMUtil;

import java.util.HashSet;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.w3c.dom.Element;

public class InputTemplateHandler {
    /**
     * Used as the logger name, as the source class in entering, exiting and logp records, and as
     * the class passed to invalidNode for elements no branch accepts.
     */
    protected static final String CLASS = InputTemplateHandler.class.getName();

    protected static final Logger logger = Logger.getLogger(CLASS);

    /**
     * Supplied at construction and handed to each validator-aware sub-handler that handle builds;
     * IdParameterListHandler receives only its parser().
     */
    protected TemplateXMLValidator validator;

    /**
     * Built once per instance with no arguments; unlike the validator-based handlers below, these
     * live as long as this handler and serve every handle call.
     */
    protected PolicyClassHandler policyClassHandler =
        new PolicyClassHandler();

    protected PolicyWidgetHandler policyWidgetHandler =
        new PolicyWidgetHandler();

    protected ParameterHandler paramHandler =
        new ParameterHandler();

    /**
     * Assigned anew at the start of each handle call and null until handle first runs, so a
     * handle* method called on its own fails when it reaches a child that needs one of these.
     */
    protected IdParameterHandler idParamHandler;

    protected IdParameterListHandler idParamListHandler;

    protected FieldHandler fieldHandler;
    
    protected LayoutHandler layoutHandler;

    protected OutputTemplatesHandler outputTemplatesHandler;

    protected ContentXMLHandler contentXMLHandler;

    protected LayoutClassHandler layoutClassHandler =
        new LayoutClassHandler();
    
    protected ContentListWrapperClassHandler contentListWrapperClassHandler =
    	new ContentListWrapperClassHandler();
    
    /**
     * Names of the elements that some template kind accepts; when a child carries one of these
     * names in the template namespace but the current kind does not accept it, the fallback branch
     * raises a syntax error instead of calling invalidNode.
     */
    private HashSet validElements;

    {
        validElements = new HashSet();
        validElements.add("content-list");
        validElements.add("content-list-wrapper");
        validElements.add("content-xml");
        validElements.add("editor");
        validElements.add("field");
        validElements.add("help");
        validElements.add("idparam");
        validElements.add("idparam-list");
        validElements.add("layout");
        validElements.add("layoutClass");
        validElements.add("output-templates");
        validElements.add("param");
        validElements.add("policy");
        validElements.add("type");
        validElements.add("viewer");
    }

    public InputTemplateHandler(TemplateXMLValidator validator) {
        this.validator = validator;
    }

    /**
     * Returns the filled model and throws SyntaxErrorException when the name is empty or
     * system-template is not a valid boolean; failures from child handlers propagate unchanged,
     * and the finally block logs the exit on both paths.
     */
    public InputTemplateBase handle(Element inputTemplateElement)
            throws Exception {
        logger.entering(CLASS, "handle", new Object[] {inputTemplateElement});
        try {
            // Rebuilt on every call before any child is read, because the three handle* methods
            // below read these fields.
            this.idParamHandler = new IdParameterHandler(validator);
            this.idParamListHandler = new IdParameterListHandler(validator.parser());
            this.fieldHandler = new FieldHandler(validator);
            this.layoutHandler = new LayoutHandler(validator);
            this.outputTemplatesHandler =
                    new OutputTemplatesHandler(validator);
            this.contentXMLHandler = new ContentXMLHandler(validator);

            // DOM getAttribute yields an empty string for an absent attribute, so the length test
            // is what catches a missing name.
            String inputTemplateName = inputTemplateElement.getAttribute("name");
            
            if (inputTemplateName == null || inputTemplateName.length() == 0) {
                throw new SyntaxErrorException("Missing input template name");
            }
            
            logger.logp(Level.FINE, CLASS, "handle",
                    "Importing input template " + inputTemplateName);

            // An empty label is turned into null, so the model records no label rather than an
            // empty one.
            String inputTemplateLabel = inputTemplateElement.getAttribute("label");
            if (inputTemplateLabel != null && inputTemplateLabel.length() == 0) {
            	inputTemplateLabel = null;
            }

            boolean systemTemplate = false;
            
            // A bad boolean value is rethrown as SyntaxErrorException whose message names the
            // template, so the failure can be traced to a particular input template.
            try {
                systemTemplate = TemplateXMLParser.getBooleanAttribute(inputTemplateElement,
                                                   "system-template");
            } catch (XMLDOMUtil.XMLException see) {
                throw new SyntaxErrorException("Error in input template " +
                                                  inputTemplateName +
                                                  ": " + see.getMessage());
            }

            InputTemplateBase ite = null;
            
            boolean isLayout = false;
            boolean isContentListWrapper = false;

            // The kind is fixed before any child is processed, and layout wins: an element with
            // both a layoutClass and a content-list-wrapper child becomes a layout template, and
            // handleLayout has no branch for the content-list-wrapper child.
            if (isLayoutInputTemplate(inputTemplateElement)) {
                isLayout = true;
                ite = new LayoutInputTemplateModel();
            } else if (isContentListWrapperInputTemplate(inputTemplateElement)) {
                isContentListWrapper = true;
                ite = new ContentListWrapperInputTemplateModel();
            }
            else {            
                ite = new InputTemplateModel();
                // Only plain input templates carry a localization type, and it is set only when
                // the attribute is non-empty.
                String localization = inputTemplateElement.getAttribute("localization");
                if (localization != null && localization.length() > 0) {
                    ((InputTemplateModel)ite).setLocalizationType(localization);
                }
            }

            ite.setName(inputTemplateName);
            ite.setLabel(inputTemplateLabel);
 
            // The flag is stored only when true, so a non-system template leaves the model's value
            // unset.
            if (systemTemplate) {
                ite.setSystemTemplate(new Boolean(systemTemplate));
            }

            // Each cast matches the model created above, because the same flags chose both.
            if (isLayout) {
                handleLayout(inputTemplateElement, (LayoutInputTemplateModel) ite);
            } 
            else if (isContentListWrapper) {
                handleContentListWrapper(inputTemplateElement, (ContentListWrapperInputTemplateModel) ite);
            }
            else {
                handleInputTemplate(inputTemplateElement, (InputTemplateModel) ite);
            }

            return ite;
        } finally {
            logger.exiting(CLASS, "handle");
        }
    }

    /**
     * True as soon as the child lookup in the template namespace finds one layoutClass; how many
     * there are does not matter here, because per-context duplicates are caught later in
     * handleLayout.
     */
    boolean isLayoutInputTemplate(Element inputTemplateElement) {
        List children =
            XMLDOMUtil.getChildElementsByTagNameNS(
                "http://www.dorvavia.com/dorvavia/cm/app/xml", "layoutClass", inputTemplateElement);

        if (children.size() > 0) {
            return true;
        }

        return false;
    }

    /**
     * Same test as isLayoutInputTemplate, for content-list-wrapper; handle consults it only when
     * no layoutClass child exists.
     */
    boolean isContentListWrapperInputTemplate(Element inputTemplateElement) {
        List children =
            XMLDOMUtil.getChildElementsByTagNameNS(
                "http://www.dorvavia.com/dorvavia/cm/app/xml", "content-list-wrapper", inputTemplateElement);

        if (children.size() > 0) {
            return true;
        }

        return false;
    }

    /**
     * Routes each child by element name into the plain template model, in document order; order
     * matters for field and layout children, which share one list and keep their relative order.
     */
    void handleInputTemplate(Element inputTemplateElement,
                             final InputTemplateModel ite) throws Exception {
        
        XMLDOMUtil.iterateOverChildren(inputTemplateElement, new ElementLambda()
        {
             public void performOnElement(Element child) throws Exception
             {
                // Once a policy is set, a second policy element is rejected.
                if (TemplateXMLParser.checkElement("policy", child)) {
                    if (ite.getPolicy() != null) {
                        throw new SyntaxErrorException("Policy already defined for input template " +
                                                       ite.getName());
                    }
                        
                    ite.setPolicy(policyClassHandler.handle(child));
                } else if (TemplateXMLParser.checkElement("editor", child)) {
                    // Editors are keyed by context name, so of two editors for the same context
                    // the second one fails; a null result from the widget handler is also treated
                    // as a syntax error.
                    EditorModel editor = policyWidgetHandler.handleEditor(child);

                    if (editor == null) {
                        throw new SyntaxErrorException("Incorrect editor for input template " +
                                                       ite.getName());
                    }
                        
                    if (ite.getEditors().containsKey(editor.getContextName())) {
                        throw new SyntaxErrorException("Editor in context " +
                                                       editor.getContextName() +
                                                       " already specified for input template " +
                                                       ite.getName());
                    }

                    ite.getEditors().put(editor.getContextName(), editor);
                } else if (TemplateXMLParser.checkElement("viewer", child)) {
                    // Viewers follow the same rule as editors: non-null and unique per context
                    // name.
                    ViewerModel viewer = policyWidgetHandler.handleViewer(child);
                        
                    if (viewer == null) {
                        throw new SyntaxErrorException("Incorrect viewer for input template " +
                                                       ite.getName());
                    }

                    if (ite.getViewers().containsKey(viewer.getContextName())) {
                        throw new SyntaxErrorException("Viewer already specified for input template " +
                                                       ite.getName() +
                                                       " in context name " +
                                                       viewer.getContextName());
                    }

                    ite.getViewers().put(viewer.getContextName(), viewer);
                } else if (TemplateXMLParser.checkElement("help", child)) {
                    // Blank help is ignored; a later non-blank help element overwrites an earlier
                    // one, because no duplicate check is made.
                    String help = XMLDOMUtil.getTrimmedCharacterContent(child);

                    if (help != null && help.length() > 0) {
                        ite.setHelp(help);
                    }
                } else if (TemplateXMLParser.checkElement("type", child)) {
                    final String type =
                        XMLDOMUtil.getTrimmedCharacterContent(child);

                    // Once a type is set, a further type element fails.
                    if (ite.getType() != null) {
                        throw new SyntaxErrorException("Multiple types are not allowed for " +
                                "input template " +
                                                       ite.getName());
                    }
                        
                    ite.setType(type);
                } else if (TemplateXMLParser.checkElement("content-list", child)) {
                    // The name falls back in three steps: the name attribute, then the element's
                    // text (accepted with a deprecation warning), then "default". For example,
                    // <content-list/> becomes the list named default, and a second such element
                    // then fails the duplicate-name check below.
                    String contentList = child.getAttribute("name");
                    
                    if (contentList == null || contentList.length() == 0) {
                        contentList = XMLDOMUtil.getCharacterContent(child);
                        
                        if (contentList != null && contentList.length() > 0) {
                            logger.warning("In input template " + ite.getName() +
                                           ": Specifying content list name as a value of the " +
                                           "content-list" + " element works but is deprecated." +
                                           " Use the 'name' attribute instead.");
                        }
                    }
                    
                    if (contentList == null || contentList.length() == 0 ) {
                        contentList = "default";
                    }

                    // input-template and label are copied to the model only when non-empty.
                    String contentListInputTemplate =
                            child.getAttribute("input-template");
                    
                    String label = child.getAttribute("label");

                    String selectable = child.getAttribute("selectable");
                    
                    // When present, the attribute must be true or false in any letter case; an
                    // empty or absent value skips the check.
                    if (selectable != null && selectable.length() > 0) {
                        if (!selectable.equalsIgnoreCase("true") && 
                            !selectable.equalsIgnoreCase("false")) {
                            throw new SyntaxErrorException("selectable attribute of content list " +
                                                           contentList +
                                                           " may only be 'true' or 'false'");
                        }
            
                    }
                    
                    ContentListModel cle =
                        new ContentListModel();

                    cle.setName(contentList);

                    if (label != null && label.length() != 0) {
                        cle.setLabel(label);
                    }
                    
                    if (contentListInputTemplate != null &&
                            contentListInputTemplate.length() != 0) {
                        cle.setInputTemplate(contentListInputTemplate);
                    }

                    // Boolean(String) is true only for a case-insensitive "true", so selectable is
                    // stored only in that case; "false" and absent both leave it unset.
                    Boolean selectableBool = new Boolean(selectable);
                    if (selectableBool) {
                        cle.setSelectable(selectableBool);
                    }
                    
                    // Content lists are keyed by name and must be unique within the template.
                    if (ite.getContentLists().containsKey(cle.getName())) {
                        throw new SyntaxErrorException("Can not have two content lists with name " +
                                                       cle.getName() +
                                                       " in input template " +
                                                       ite.getName());
                    }

                    ite.getContentLists().put(cle.getName(), cle);

                } else if (TemplateXMLParser.checkElement("field", child)) {
                    // Fields and nested layouts share the child element list; a null result from
                    // their handler is skipped rather than reported.
                    FieldModel fe = fieldHandler.handle(child);

                    if (fe != null) {
                        ite.getChildElements().add(fe);
                    }
                } else if (TemplateXMLParser.checkElement("layout", child)) {
                    LayoutModel le = layoutHandler.handle(child);

                    if (le != null) {
                        ite.getChildElements().add(le);
                    }
                } else if (TemplateXMLParser.checkElement("output-templates", child)) {
                    // Output templates are keyed by mode, with one entry allowed per mode.
                    OutputTemplatesModel ote =
                            outputTemplatesHandler.handle(child);

                    if (ite.getOutputTemplates().containsKey(ote.getMode())) {
                        throw new SyntaxErrorException("Output templates already specified for input template " +
                                ite.getName() +
                                " in mode " +
                                ote.getMode());
                    }
                    
                    if (ote != null) {
                        ite.getOutputTemplates().put(ote.getMode(), ote);
                    }
                } else if (TemplateXMLParser.checkElement("param", child)) {
                    // Plain, id and id-list parameters are appended in document order with no
                    // duplicate check, and null results are dropped.
                    ParameterModel param = paramHandler.handle(child);
                    
                    if (param != null) {
                        ite.getParameters().add(param);
                    }
                } else if (TemplateXMLParser.checkElement("idparam", child)) {
                    IdParameterModel idParam = idParamHandler.handle(child);
                    
                    if (idParam != null) {
                        ite.getIdParameters().add(idParam);
                    }
                } else if (TemplateXMLParser.checkElement("idparam-list", child)) {
                    IdParameterListModel idParamList =
                            idParamListHandler.handle(child);
                    
                    if (idParamList != null) {
                        ite.getIdParameterLists().add(idParamList);
                    }
                } else if (TemplateXMLParser.checkElement("content-xml", child)) {
                    // Every element the content-xml handler returns is appended, so several
                    // content-xml children add up.
                    List els = contentXMLHandler.handle(child);

                    ite.getContentXMLElements().addAll(els);
                } else {
                    
                    // The test compares getNodeName, the name as written including any prefix,
                    // together with the namespace URI; only a match on both turns the child into a
                    // misplaced-element error.
                    if (validElements.contains(child.getNodeName()) && "http://www.dorvavia.com/dorvavia/cm/app/xml".equals(child.getNamespaceURI()))
                    {
                        throw new SyntaxErrorException("The element " + child.getNodeName() + " is not valid in input template " +
                                                       ite.getName());
                    }
                
                    TemplateXMLParser.invalidNode(CLASS, child);
                }
            }
            
        });
        
    }

    /**
     * Fills a layout template with layout classes keyed by context, help, parameters and
     * content-xml; known plain-template elements such as field or policy reach the fallback branch
     * and fail there.
     */
    void handleLayout(Element inputTemplateElement, final LayoutInputTemplateModel ite)
            throws Exception {
        
        XMLDOMUtil.iterateOverChildren(inputTemplateElement, new ElementLambda (){

            public void performOnElement(Element child) throws Exception
            {   
                // Layout classes are keyed by context name, and LayoutClassHandler defaults a
                // missing context to orchid, so of two layoutClass children without contextName
                // the second one fails.
                if (TemplateXMLParser.checkElement("layoutClass", child)) {
                    LayoutClassModel lce = layoutClassHandler.handle(child);
                        
                    if (lce == null) {
                        throw new SyntaxErrorException("Incorrect layout for input template " +
                                                       ite.getName());
                    }
                        
                    if (ite.getLayoutClasses().containsKey(lce.getContextName())) {
                        throw new SyntaxErrorException("Layout already specified for input template " +
                                                       ite.getName() +
                                                       " in context name " +
                                                       lce.getContextName());
                    }

                    ite.getLayoutClasses().put(lce.getContextName(), lce);
                } else if (TemplateXMLParser.checkElement("help", child)) {
                    String help = XMLDOMUtil.getTrimmedCharacterContent(child);
                    if (help != null && help.length() > 0)
                        ite.setHelp(help);
                } else if (TemplateXMLParser.checkElement("param", child)) {
                    ParameterModel param = paramHandler.handle(child);
                    
                    if (param != null) {
                        ite.getParameters().add(param);
                    }
                } else if (TemplateXMLParser.checkElement("idparam", child)) {
                    IdParameterModel idParam = idParamHandler.handle(child);
                    
                    if (idParam != null) {
                        ite.getIdParameters().add(idParam);
                    }
                } else if (TemplateXMLParser.checkElement("idparam-list", child)) {
                    IdParameterListModel idParamList =
                            idParamListHandler.handle(child);
                    
                    if (idParamList != null)
                        ite.getIdParameterLists().add(idParamList);
                } else if (TemplateXMLParser.checkElement("content-xml", child)) {
                    List els = contentXMLHandler.handle(child);
                
                    ite.getContentXMLElements().addAll(els);
                } else {
            
                    if (validElements.contains(child.getNodeName()) && "http://www.dorvavia.com/dorvavia/cm/app/xml".equals(child.getNamespaceURI()))
                    {
                        throw new SyntaxErrorException("The element " + child.getNodeName() + " is not valid in layout input template " +
                                                       ite.getName());
                    }
                    TemplateXMLParser.invalidNode(CLASS, child);
                }
            }
        });
    }
    
    /**
     * Fills a content list wrapper template, which holds a single wrapper class plus help,
     * parameters and content-xml.
     */
    void handleContentListWrapper(Element inputTemplateElement, final ContentListWrapperInputTemplateModel ite)
    throws Exception {
        
        XMLDOMUtil.iterateOverChildren(inputTemplateElement, new ElementLambda (){

            public void performOnElement(Element child) throws Exception
            {   
                if (TemplateXMLParser.checkElement("content-list-wrapper", child)) {
                    ContentListWrapperClassModel clwce = contentListWrapperClassHandler.handle(child);

                   // Only one wrapper class is allowed; the handler runs before this check, so a
                   // second element is parsed and then rejected.
                   if (ite.getContentListWrapperClass() != null) {
                       throw new SyntaxErrorException("Content list wrapper class already specified for input template " +
                                                      ite.getName());
                   }
                    
                   ite.setContentListWrapperClass(clwce);
                } else if (TemplateXMLParser.checkElement("help", child)) {
                    String help = XMLDOMUtil.getTrimmedCharacterContent(child);
                    if (help != null && help.length() > 0)
                        ite.setHelp(help);
                } else if (TemplateXMLParser.checkElement("param", child)) {
                    ParameterModel param = paramHandler.handle(child);
                    
                    if (param != null) {
                        ite.getParameters().add(param);
                    }
                } else if (TemplateXMLParser.checkElement("idparam", child)) {
                    IdParameterModel idParam = idParamHandler.handle(child);
                    
                    if (idParam != null) {
                        ite.getIdParameters().add(idParam);
                    }
                } else if (TemplateXMLParser.checkElement("idparam-list", child)) {
                    IdParameterListModel idParamList =
                            idParamListHandler.handle(child);
                    
                    if (idParamList != null)
                        ite.getIdParameterLists().add(idParamList);
                } else if (TemplateXMLParser.checkElement("content-xml", child)) {
                    List<Element> els = contentXMLHandler.handle(child);
                
                    ite.getContentXMLElements().addAll(els);
                } else {
            
                    // Known elements that belong to other kinds, for example field or
                    // content-list, raise a syntax error that names this template kind.
                    if (validElements.contains(child.getNodeName()) && "http://www.dorvavia.com/dorvavia/cm/app/xml".equals(child.getNamespaceURI()))
                    {
                        throw new SyntaxErrorException("The element " + child.getNodeName() + " is not valid in content list wrapper input template " +
                                                       ite.getName());
                    }
                    TemplateXMLParser.invalidNode(CLASS, child);
                }
            }
        });
    }

}
