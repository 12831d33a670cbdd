/*
 * Editor widget model holding an editor class name; copy sets that name on a new instance and then
 * hands the instance to the superclass copyData.
 */
package com.dorvavia.cm.templatemodel.impl;

public class EditorModel extends PolicyWidgetModel
{
    private String editorClass;

    public EditorModel copy()
    {
        EditorModel em = new EditorModel();

        em.editorClass = this.editorClass;
        super.copyData(em);

        return em;
    }

    public void setEditorClass(String editorClass)
    {
        this.editorClass = editorClass;
    }

    public String getEditorClass()
    {
        return editorClass;
    }
}
