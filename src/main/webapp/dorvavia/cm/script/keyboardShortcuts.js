/*
 * The keyboard shortcuts (script/keyboardShortcuts.js, loaded by the frame set page): the top window's
 * KeyboardShortcutsController. p.KeyboardShortcuts binds keys to action names (OKeyboardShortcutsDefinitionWidget
 * registers them); each frame registers the function of its actions (orchid/widget/impl OKeyboardShortcuts).
 * A key runs with Ctrl (Command on a Mac), ESCAPE alone.
 */
var KeyboardShortcutsController = {
    bindings: {},
    actions: {},

    registerKeyBindings: function(bindings) {
        for (var key in bindings) {
            KeyboardShortcutsController.bindings[key.toUpperCase()] = bindings[key];
        }
    },

    registerAction: function(action, win, fn) {
        KeyboardShortcutsController.actions[action] = { win: win, fn: fn };
    },

    unregisterAction: function(action) {
        delete KeyboardShortcutsController.actions[action];
    },

    initFrame: function(win) {
        if (!win) {
            return;
        }
        var doc = win.document || win.contentDocument;
        if (!doc && win.contentWindow) {
            doc = win.contentWindow.document;
        }
        if (doc && doc.addEventListener) {
            doc.addEventListener('keydown', KeyboardShortcutsController.handleKey, false);
        }
    },

    keyName: function(event) {
        var key = event.key || '';
        if (key == 'Escape' || key == 'Esc') {
            return 'ESCAPE';
        }
        if (key.indexOf('Arrow') == 0) {
            return key.substring(5).toUpperCase();
        }
        return key.toUpperCase();
    },

    handleKey: function(event) {
        var key = KeyboardShortcutsController.keyName(event);
        if (key != 'ESCAPE' && !event.ctrlKey && !event.metaKey) {
            return;
        }
        var action = KeyboardShortcutsController.bindings[key];
        var registered = action && KeyboardShortcutsController.actions[action];
        if (registered) {
            event.preventDefault();
            registered.fn.call(registered.win);
        }
    }
};
