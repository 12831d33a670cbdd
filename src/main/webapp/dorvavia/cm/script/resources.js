/*
 * The resource list (cm/app/widget OResourceListPolicyWidget: init(newElementsId, countId, listDivId,
 * deleteElementsId)) and the delete buttons of its items (OResourceDeleteJSButton: init(listId, index)). The list's
 * paste button hands it the clipboard's clips, which go one a line into its field of new resources; a delete button
 * adds its item's index to the list's field of deleted ones; either posts the form.
 */
function JSResourceListWidget() {
}
JSResourceListWidget.prototype = new JSWidget();
JSResourceListWidget.prototype.init = function(newElementsId, countId, listDivId, deleteElementsId) {
    this.newElementsId = newElementsId;
    this.deleteElementsId = deleteElementsId;
};
JSResourceListWidget.prototype.paste = function(clips) {
    document.getElementById(this.newElementsId).value = clips.join('\n');
    sendForm();
};
JSResourceListWidget.prototype.remove = function(index) {
    var field = document.getElementById(this.deleteElementsId);
    field.value = field.value ? field.value + ',' + index : '' + index;
    sendForm();
};

function JSResourceDeleteButton() {
}
JSResourceDeleteButton.prototype = new JSWidget();
JSResourceDeleteButton.prototype.init = function(listId, index) {
    var widget = this;
    jQuery(this.getElement()).click(function() {
        Jasmine.findWidgetById(listId, widget.frameName).remove(index);
        return false;
    });
};
