/*
 * Widget model naming a viewer class; copy builds a new instance with the same viewer class and,
 * via copyData, the same context name.
 */
package com.dorvavia.cm.templatemodel.impl;

public class ViewerModel extends PolicyWidgetModel  {

    private String viewerClass;

    public ViewerModel copy() {
        ViewerModel vm = new ViewerModel();
        vm.viewerClass = this.viewerClass;
        super.copyData(vm);
        return vm;
    }

    public String getViewerClass() {
        return viewerClass;
    }

    public void setViewerClass(String viewerClass) {
        this.viewerClass = viewerClass;
    }
}
