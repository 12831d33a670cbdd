/*
 * The admin GUI's user-interface script (script/dorvavia-ui.js, loaded by the widgets that name it): the
 * system message box of gui/orchid/widget/impl OSystemMessageAnnouncer and the menus.
 */
Dorvavia.ui = Dorvavia.ui || {};

Dorvavia.ui.systemMessageBox = {
    /* messages: {source, icon, iconClass, message}; INFO-only boxes hide by themselves. */
    showSystemMessages: function(autohide, messages) {
        var box = jQuery('#systemMessageBox');
        if (box.length == 0) {
            box = jQuery('<div id="systemMessageBox" class="systemMessageBox"></div>').prependTo(document.body);
        }
        box.empty();
        for (var i = 0; i < messages.length; i++) {
            jQuery('<div class="systemMessage"></div>').addClass(messages[i].iconClass)
                .attr('data-source', messages[i].source).text(messages[i].message).appendTo(box);
        }
        box.show();
        if (autohide) {
            setTimeout(function() { box.fadeOut(); }, 5000);
        }
    },
    clearSystemMessages: function(source) {
        jQuery('#systemMessageBox .systemMessage[data-source="' + source + '"]').remove();
    }
};

/* A menu item was chosen: its function runs. */
Dorvavia.ui.menu = {
    handle: function(item) {
        if (typeof item == 'function') {
            item();
        }
    }
};
