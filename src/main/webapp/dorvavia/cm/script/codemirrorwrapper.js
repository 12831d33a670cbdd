/*
 * The site engine's code editor field (siteengine/field/texteditor OCodeMirrorPolicyWidget): its page script makes
 * the field's text area a CodeMirror 2 editor (script/codemirror2, from npm) with the policy's parameters. The text
 * area keeps the editor's text, so that every post of the form (sendForm, AJAX events) sends it.
 */
var CodeMirrorWrapper = {
    fromTextArea: function(textArea, options) {
        if (!document.getElementById('codemirror2-css')) {
            jQuery('head').append('<link id="codemirror2-css" rel="stylesheet" type="text/css" href="script/codemirror2/lib/codemirror.css"/>');
        }
        var onChange = options.onChange;
        options.onChange = function(editor, change) {
            editor.save();
            if (onChange) {
                onChange(editor, change);
            }
        };
        return CodeMirror.fromTextArea(textArea, options);
    }
};
