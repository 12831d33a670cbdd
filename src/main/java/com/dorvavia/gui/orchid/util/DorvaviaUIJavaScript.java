package com.dorvavia.gui.orchid.util;

/**
 * This is a utility class that produces snippets of common JavaScript that is
 * being used for various compound-id sortable lists.
 */
public class DorvaviaUIJavaScript {

    /**
     * This method produces a JavaScript based on the compound identifiers and
     * submitForm-parameter specified. It calls the global reorderItems
     * function to figure out where to drop the dragged elements.
     * 
     * The produced script ends by calling the generated makeListSortable
     * function, which makes the div-elements of the toc sortable.
     * 
     * @param tocCompoundId
     *            compound identifier of the policy that states that toc order.
     *            Denoted with {@code <tocdiv>} in the template
     * @param orderItemCompoundId
     *            compound identifier of the containing list policy.
     * @param submiFormtOnRelease
     *            if the parameter is set to true, the method will immediately
     *            submit the form (using the Orchid mechanisms). This is
     *            typically <b>not</b> true for a MRL where the user can create
     *            multiple ordered lists before pressing save.
     * 
     * @return the JavaScript which should be embedded in a
     *         {@code <script language="JavaScript">} tag.
     */
    public static String buildTOCSortableJS(String tocCompoundId,
            String orderItemCompoundId, boolean submiFormtOnRelease) {
        // The compound id is pasted into JavaScript function and variable names. It must be valid
        // inside an identifier. Different ids let several lists share one page, for example "7"
        // gives tocSort7, reorder7 and element "tocdiv7".
        String tocElementId = "tocdiv" + tocCompoundId;

        StringBuilder sb = new StringBuilder();

        sb.append("var tocSort" + tocCompoundId + " = ToolMan.dragsort();\n");
        sb.append("function reorder" + tocCompoundId + "() {\n");
        // Boolean.toString writes the bare literal true or false into the call.
        sb.append("  reorderItems('" + tocElementId + "','"
                + orderItemCompoundId + "',"
                + Boolean.toString(submiFormtOnRelease) + ");\n");
        sb.append("}\n");
        sb.append("function makeListSortable" + tocCompoundId + "() {\n");
        sb.append("  tocSort" + tocCompoundId + ".makeListSortable(" + "tocSort"
                + tocCompoundId + ",");
        // Only child div elements are sortable, and dragging is vertical only. The reorder
        // function runs as the drop callback.
        sb.append("document.getElementById('" + tocElementId + "'),'div',"
                + "null" + "," + "null" + ",reorder" + tocCompoundId + ","
                + "verticalOnly" + ");\n");
        sb.append("}\n");
        // The call runs as soon as the script does, so the tocdiv element must already be in the
        // document.
        sb.append("makeListSortable" + tocCompoundId + "();");

        return sb.toString();
    }

}
