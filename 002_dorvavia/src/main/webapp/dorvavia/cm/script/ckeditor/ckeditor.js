/*
 * Stand-in for the CKEditor rich-text editor (script/ckeditor/ckeditor.js), which is not shipped: the calls of
 * gui/orchid/widget OFCKEditor only. CKEDITOR.replace shows the editor's hidden text area as a plain text
 * area holding the field's HTML; the form posts it when it has changed (the editor's dirty flag).
 */
var CKEDITOR = {
    instances: {},

    replace: function(textAreaId, config) {
        var textarea = document.getElementById(textAreaId);
        var editor = {
            name: textAreaId,
            element: textarea,
            config: config || {},
            window: { $: window },
            _: { previousValue: textarea.value },
            listeners: {},

            getData: function() {
                return textarea.value;
            },
            setData: function(data) {
                textarea.value = data;
            },
            checkDirty: function() {
                return textarea.value != this._.previousValue;
            },
            updateElement: function() {
            },
            getSnapshot: function() {
                return textarea.value;
            },
            loadSnapshot: function(snapshot) {
                textarea.value = snapshot;
            },
            on: function(event, fn) {
                (this.listeners[event] = this.listeners[event] || []).push(fn);
                if (event == 'instanceReady' && this.ready) {
                    fn.call(this);
                }
            },
            fire: function(event) {
                var fns = this.listeners[event] || [];
                for (var i = 0; i < fns.length; i++) {
                    fns[i].call(this);
                }
            },
            destroy: function() {
                textarea.style.display = 'none';
                delete CKEDITOR.instances[textAreaId];
            }
        };
        textarea.style.display = '';
        textarea.className += ' richText';
        if (editor.config.width) {
            textarea.style.width = editor.config.width + 'px';
        }
        if (editor.config.height) {
            textarea.style.height = editor.config.height + 'px';
        }
        CKEDITOR.instances[textAreaId] = editor;
        for (var event in editor.config.on || {}) {
            editor.on(event, editor.config.on[event]);
        }
        // the text area is ready at once
        setTimeout(function() {
            editor.ready = true;
            editor.fire('instanceReady');
        }, 0);
        return editor;
    }
};
