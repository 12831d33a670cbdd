/*
 * The interactive preview (/dorvavia/preview/<site id>/<page id>?interactivePreviewMode=true).
 * Dorvavia.ContextMenu keeps the menus that the elements' renderer (RendererForElement through
 * ContextMenuRenderer) hands over; a right click on an element of a slot shows its menu with the
 * slot's edits (move up, move down, remove). Dorvavia.preview keeps the edited slots: the toolbar
 * (OPreviewToolbar of p.PreviewToolbarFrame, in the page's iframe) sends them as a PreviewStateBean
 * when its button is pressed, and calls postCommit with the result.
 */
var Dorvavia = window.Dorvavia || {};

Dorvavia.ContextMenu = {
    menus: {},

    menuContent: function(divId, items) {
        this.menus[divId] = items;
    }
};

Dorvavia.preview = {
    changedSlots: [],

    toolbar: {
        isReady: false,
        isLoaded: function() {
            this.isReady = true;
        },
        handleJSONRpcException: function(ex) {
            alert(ex && ex.message ? ex.message : ex);
        }
    },

    hasChanges: function() {
        return this.changedSlots.length > 0;
    },

    slotChanged: function(slot) {
        for (var i = 0; i < this.changedSlots.length; i++) {
            if (this.changedSlots[i] == slot) {
                return;
            }
        }
        this.changedSlots.push(slot);
    },

    /* A PreviewStateBean in the form of the AJAX bridge (JSON-RPC with class hints). */
    getChangesAsJson: function() {
        var slots = [];
        for (var i = 0; i < this.changedSlots.length; i++) {
            var slot = this.changedSlots[i], elements = [];
            for (var e = slot.firstChild; e; e = e.nextSibling) {
                if (e.className == 'element') {
                    elements.push(e.getAttribute('data-content'));
                }
            }
            slots.push({ javaClass: 'com.dorvavia.siteengine.preview.SlotBean', contentId: slot.getAttribute('data-content'),
                slotId: slot.getAttribute('data-slot'), elements: { javaClass: 'java.util.ArrayList', list: elements } });
        }
        return JSON.stringify({ javaClass: 'com.dorvavia.siteengine.preview.PreviewStateBean',
            slotStateBean: { javaClass: 'com.dorvavia.siteengine.preview.SlotStateBean',
                slots: { javaClass: 'java.util.ArrayList', list: slots } },
            editablesMap: { javaClass: 'java.util.HashMap', map: {} } });
    },

    /* The commit's result: success, then the updated, not permitted, locked, failed and own locked content. */
    postCommit: function(result) {
        if (result[0]) {
            this.changedSlots = [];
            window.location.reload();
            return;
        }
        var kinds = ['', '', 'Not permitted: ', 'Locked: ', 'Failed: ', ''], message = 'Not saved.';
        for (var k = 2; k <= 4; k++) {
            for (var name in (result[k] && result[k].map) || {}) {
                message += '\n' + kinds[k] + name;
            }
        }
        alert(message);
    },

    /* The slot edits of an element. */
    move: function(element, up) {
        var slot = element.parentNode, sibling = up ? element.previousSibling : element.nextSibling;
        while (sibling && sibling.className != 'element') {
            sibling = up ? sibling.previousSibling : sibling.nextSibling;
        }
        if (sibling) {
            slot.insertBefore(up ? element : sibling, up ? sibling : element);
            this.slotChanged(slot);
        }
    },

    remove: function(element) {
        var slot = element.parentNode;
        slot.removeChild(element);
        this.slotChanged(slot);
    },

    showMenu: function(element, x, y) {
        var preview = this, menu = document.getElementById('previewContextMenu');
        if (menu) {
            menu.parentNode.removeChild(menu);
        }
        menu = document.createElement('ul');
        menu.id = 'previewContextMenu';
        menu.style.cssText = 'position:absolute;background:#fff;border:1px solid #999;list-style:none;margin:0;padding:2px;left:'
            + x + 'px;top:' + y + 'px';
        var add = function(label, action) {
            var item = document.createElement('li');
            item.appendChild(document.createTextNode(label));
            item.style.cursor = 'pointer';
            item.onclick = function() {
                menu.parentNode.removeChild(menu);
                action();
            };
            menu.appendChild(item);
        };
        // a nested element's menu holds its outer elements' items too: each is shown once
        var containers = element.getElementsByTagName('div'), shown = {};
        for (var c = 0; c < containers.length; c++) {
            var items = Dorvavia.ContextMenu.menus[containers[c].id] || [];
            for (var i = 0; i < items.length; i++) {
                if (shown[items[i].label + items[i].url]) {
                    continue;
                }
                shown[items[i].label + items[i].url] = true;
                (function(url) {
                    add(items[i].label, function() {
                        try {
                            eval(url);
                        } catch (ex) {
                            preview.toolbar.handleJSONRpcException(ex);
                        }
                    });
                })(items[i].url);
            }
        }
        add('Move up', function() { preview.move(element, true); });
        add('Move down', function() { preview.move(element, false); });
        add('Remove', function() { preview.remove(element); });
        document.body.appendChild(menu);
    }
};

/* The GUI's actions of the context menus and preview actions (PreviewActionShortcuts: viewContent, editContent,
   editContentPart), on the GUI's window when the preview was opened from it. */
function guiAction(name, args) {
    var gui = window.opener || window.top;
    if (gui != window && typeof gui[name] == 'function') {
        gui[name].apply(gui, args);
    } else {
        alert('Open the admin GUI to open ' + args[0]);
    }
}

function viewContent() {
    guiAction('viewContent', arguments);
}

function editContent() {
    guiAction('editContent', arguments);
}

function editContentPart() {
    guiAction('editContentPart', arguments);
}

document.addEventListener('contextmenu', function(e) {
    for (var element = e.target; element && element.getAttribute; element = element.parentNode) {
        if (element.className == 'element') {
            e.preventDefault();
            Dorvavia.preview.showMenu(element, e.pageX, e.pageY);
            return;
        }
    }
});
