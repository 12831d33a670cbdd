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

/*
 * Content lists (cm/app OContentListAwareEditorPolicyWidget) and the clipboard. Entries are ordered with their
 * move buttons: the drag sorting script (ToolMan) is not shipped, and its names do nothing here.
 */
var verticalOnly = true;
var ToolMan = { dragsort: function() { return { makeListSortable: function() {} }; } };
function reorderItems(listId, orderId, horizontal) {
}

/* The last copied content reference (inputTemplateId=...&contentId=...&name=...), kept by the top window. */
var JSClipboard = {
    clips: function() {
        return window.top.dorvaviaClips || [];
    },
    copyEncodedClip: function(clip) {
        window.top.dorvaviaClips = [clip];
        for (var i = 0; i < window.top.frames.length; i++) {
            var pasteButtons = window.top.frames[i].JSPasteButtonWidget;
            if (pasteButtons && pasteButtons.enableAll) {
                pasteButtons.enableAll();
            }
        }
    }
};

/* A paste button: enabled while the clipboard holds something; pastes it into its list. */
function JSPasteButtonWidget() {
}
JSPasteButtonWidget.prototype = new JSWidget();
JSPasteButtonWidget.buttons = [];
JSPasteButtonWidget.enableAll = function() {
    for (var i = 0; i < JSPasteButtonWidget.buttons.length; i++) {
        JSPasteButtonWidget.buttons[i].disabled = false;
        jQuery(JSPasteButtonWidget.buttons[i]).find('img').removeClass('disabled');
    }
};
JSPasteButtonWidget.prototype.init = function(listId) {
    var button = this.getElement(), frameName = this.frameName;
    if (!button) {
        return;
    }
    JSPasteButtonWidget.buttons.push(button);
    button.onclick = function() {
        Jasmine.findWidgetById(listId, frameName).paste(JSClipboard.clips());
    };
    if (JSClipboard.clips().length > 0) {
        JSPasteButtonWidget.enableAll();
    }
};

/* A list: pasted content goes to its end, as "index:contentId" in the list's pasted items field. */
function JSContentListAwareWidget() {
}
JSContentListAwareWidget.prototype = new JSWidget();
JSContentListAwareWidget.prototype.init = function(pastedId, countId, tocId, makeSortable, showCopy, showCheckboxes,
                                                   sendFormOnPaste) {
    this.pastedId = pastedId;
    this.countId = countId;
    this.sendFormOnPaste = sendFormOnPaste;
};
JSContentListAwareWidget.prototype.paste = function(clips) {
    var pasted = document.getElementById(this.pastedId);
    var index = parseInt(document.getElementById(this.countId).value, 10) || 0;
    var ids = [];
    for (var i = 0; i < clips.length; i++) {
        var id = /(?:^|&)contentId=([^&]*)/.exec(clips[i]);
        if (id) {
            ids.push((index + ids.length) + ':' + decodeURIComponent(id[1]));
        }
    }
    pasted.value = (pasted.value ? pasted.value + ',' : '') + ids.join(',');
    if (this.sendFormOnPaste) {
        sendForm();
    }
};

/*
 * The calendar of gui/orchid/widget OCalendarSelect: its plainest form asks for the date (YYYY-MM-DD) and hands
 * it to the widget's return function, which sets the selects.
 */
function CalendarPopup() {
}
CalendarPopup.prototype.setReturnFunction = function(name) { this.returnFunction = name; };
CalendarPopup.prototype.setMonthNames = function() {};
CalendarPopup.prototype.setDayHeaders = function() {};
CalendarPopup.prototype.setWeekStartDay = function() {};
CalendarPopup.prototype.setTodayText = function() {};
function openCalendar(calendar, anchorId, year, month, day) {
    var date = /^(\d{4})-(\d{1,2})-(\d{1,2})$/.exec(window.prompt('YYYY-MM-DD', year + '-' + (parseInt(month, 10) + 1)
        + '-' + day) || '');
    if (date) {
        window[calendar.returnFunction](parseInt(date[1], 10), parseInt(date[2], 10), parseInt(date[3], 10));
    }
}

/* The autosave of cm/app OAutoSaveWidget: its notifier shows "saving" while a poll saves, "saved" after. */
function AutoSaveLifecycleHook() {
}
AutoSaveLifecycleHook.prototype.onStart = function() {
    jQuery('.p-autosave-saved').hide();
    jQuery('.p-autosave-saving').show();
};
AutoSaveLifecycleHook.prototype.onEnd = function() {
    jQuery('.p-autosave-saving').hide();
};
function AutoSaveLifecycleSeleniumHook() {
}
AutoSaveLifecycleSeleniumHook.prototype = new AutoSaveLifecycleHook();
AutoSaveLifecycleSeleniumHook.prototype.onEnd = function() {
    AutoSaveLifecycleHook.prototype.onEnd.call(this);
    completeSeleniumPageLoadDelay();
};
function notifyAutoSave() {
    jQuery('.p-autosave-saved').show();
}
