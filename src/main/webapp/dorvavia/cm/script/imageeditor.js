/*
 * The image editor (cm/app/imagemanager/impl/OImageEditorPolicyWidget): the image in the editor's div with a
 * radio button per derived size. Dragging over the image sets the crop of the checked size: its hidden x, y,
 * width and height fields, in the original image's pixels. The checked size goes to the hidden field
 * selectedDerivativeType.
 */
var Dorvavia = window.Dorvavia || {};

Dorvavia.imageeditor = {
    initEditorArea: function(selector, editable) {
        var editor = jQuery(selector);
        var img = editor.find('img').first();
        if (!editable || img.length == 0) {
            return;
        }
        function field(type, role) {
            return editor.find('span.' + role + '.' + type + ' input');
        }
        function scale() {
            return img[0].naturalWidth / img.width();
        }
        function checkedType() {
            return editor.find('input[name=selectedDerivativeType]:checked').val();
        }
        function show() {
            var type = checkedType();
            if (!type) {
                return;
            }
            editor.find('span.selectedDerivativeType input').val(type);
            var s = scale();
            var x = parseInt(field(type, 'xInput').val(), 10), y = parseInt(field(type, 'yInput').val(), 10);
            var w = parseInt(field(type, 'widthInput').val(), 10), h = parseInt(field(type, 'heightInput').val(), 10);
            var area = w > 0 && h > 0
                ? { x1: x / s, y1: y / s, x2: (x + w) / s, y2: (y + h) / s, show: true }
                : { show: false };
            area.onSelectEnd = function(image, selection) {
                var s = scale();
                field(type, 'xInput').val(Math.round(selection.x1 * s));
                field(type, 'yInput').val(Math.round(selection.y1 * s));
                field(type, 'widthInput').val(Math.round(selection.width * s));
                field(type, 'heightInput').val(Math.round(selection.height * s));
            };
            img.imgAreaSelect(area);
        }
        if (!editor.find('input[name=selectedDerivativeType]:checked').length) {
            editor.find('input[name=selectedDerivativeType]').first().prop('checked', true);
        }
        editor.find('input[name=selectedDerivativeType]').change(show);
        if (img[0].complete && img[0].naturalWidth) {
            show();
        } else {
            img.on('load', show);
        }
    }
};
