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
 * move buttons, or by dragging them.
 */
var verticalOnly = true;
/*
 * Stand-in for the drag sorting script ToolMan, outside code that no registry serves: only what the list editors
 * call (cm/app OContentListAwareEditorPolicyWidget, gui/orchid/util DorvaviaUIJavaScript),
 * ToolMan.dragsort().makeListSortable(sorter, list, tagName, handle, unused, onReorder, verticalOnly). An item (a
 * child of the list with that tag), dragged by its drag handle (by itself if it has none), moves up and down among
 * the others; released after a move, onReorder is called. The list is marked ui-sortable, as sortable lists are.
 */
var ToolMan = {
    dragsort: function() {
        return {
            makeListSortable: function(sorter, list, tagName, handle, unused, onReorder) {
                jQuery(list).addClass('ui-sortable').on('mousedown', function(event) {
                    var item = jQuery(event.target).closest(jQuery(list).children(tagName));
                    var handles = item.find('.draghandle');
                    if (event.which != 1 || item.length == 0 || (handles.length > 0
                        ? jQuery(event.target).closest(handles).length == 0 : jQuery(event.target).is(':input, a'))) {
                        return;
                    }
                    event.preventDefault();
                    var moved = false;
                    jQuery(document).on('mousemove.toolman', function(e) {
                        var others = jQuery(list).children(tagName).not(item), before = null;
                        others.each(function() {
                            if (!before && e.pageY < jQuery(this).offset().top + jQuery(this).outerHeight() / 2) {
                                before = this;
                            }
                        });
                        var next = item.nextAll(tagName)[0] || null;
                        if (before != next && (before || next)) {
                            if (before) {
                                item.insertBefore(before);
                            } else {
                                item.insertAfter(others.last());
                            }
                            moved = true;
                        }
                    }).on('mouseup.toolman', function() {
                        jQuery(document).off('.toolman');
                        if (moved) {
                            onReorder();
                        }
                    });
                });
            }
        };
    }
};
/* The list's entries in their new order, by their indexes as rendered ("2.0.1"), into its order field. */
function reorderItems(listId, orderId, submit) {
    document.getElementById(orderId).value = jQuery('#' + listId).children('div').map(function() {
        return this.getAttribute('dorvavia:listindex');
    }).get().join('.');
    if (submit) {
        sendForm();
    }
}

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

/* The cut button's (orchid OCutJSButton) list: the clips of the checked entries (their check boxes' values) go on
   the clipboard and their indexes, "i,j", in the list's cut items field (init parameter 9, params[8]) are removed
   from the list by the post. */
JSContentListAwareWidget.prototype.cut = function() {
    var clips = [], indexes = [];
    jQuery(document.getElementById(this.params[2])).find('input[type=checkbox]:checked').each(function() {
        var entry = jQuery(this).closest('[dorvavia\\:listindex]');
        if (this.value && entry.length > 0) {
            clips.push(this.value);
            indexes.push(entry.attr('dorvavia:listindex'));
        }
    });
    if (clips.length > 0) {
        JSClipboard.copyEncodedClip(clips.join('\n'));
        document.getElementById(this.params[8]).value = indexes.join(',');
        sendForm();
    }
};

/* A duplicator (cm/app OAbstractDuplicatorPolicyWidget): init(orderId, countId, tocId, sortable, ...). A sortable
   one's entries are dragged as a list's are, their new order going to its order field. */
JSDuplicatorListWidget.prototype.init = function(orderId, countId, tocId, sortable) {
    if (sortable) {
        var sort = ToolMan.dragsort();
        sort.makeListSortable(sort, document.getElementById(tocId), 'div', null, null, function() {
            reorderItems(tocId, orderId, false);
        }, verticalOnly);
    }
};

/* The preview control (cm/app OPreviewControlPolicyWidget): init(interactiveId, targetId, dateField, dateLink,
   timeField, timeLink, changedField, dateFormat, timePrompt, invalidTimeMessage). Its links ask for the fixed date
   and time of the previews; a new one is posted, marked as changed, and the server keeps it. */
JSPreviewControlWidget.prototype.init = function(interactiveId, targetId, dateField, dateLink, timeField, timeLink,
                                                 changedField, dateFormat, timePrompt, invalidTimeMessage) {
    this.dateField = dateField;
    this.timeField = timeField;
    this.changedField = changedField;
    this.dateFormat = dateFormat;
    this.timePrompt = timePrompt;
    this.invalidTimeMessage = invalidTimeMessage;
};
JSPreviewControlWidget.prototype.setFixed = function(fieldId, value) {
    document.getElementById(fieldId).value = value;
    document.getElementById(this.changedField).value = 'changed';
    sendForm();
};
JSPreviewControlWidget.prototype.setFixedDateForPreview = function() {
    var date = window.prompt(this.dateFormat, document.getElementById(this.dateField).value);
    if (date && /^\d{4}-\d{1,2}-\d{1,2}$/.test(jQuery.trim(date))) {
        this.setFixed(this.dateField, jQuery.trim(date));
    }
};
JSPreviewControlWidget.prototype.setFixedTimeForPreview = function(time) {
    time = window.prompt(this.timePrompt, time || '');
    if (time == null) {
        return;
    }
    if (/^([01]?\d|2[0-3]):[0-5]\d$/.test(jQuery.trim(time))) {
        this.setFixed(this.timeField, jQuery.trim(time));
    } else {
        alert(this.invalidTimeMessage);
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

/* An expandable pane of gui/orchid/widget OExpandableWidgetPane: one of its two divs shows, its hidden field keeps which. */
function expandPane(expandId, foldId, statusId) {
    document.getElementById(foldId).style.display = 'none';
    document.getElementById(expandId).style.display = 'block';
    document.getElementById(statusId).value = 'true';
}
function foldPane(expandId, foldId, statusId) {
    document.getElementById(expandId).style.display = 'none';
    document.getElementById(foldId).style.display = 'block';
    document.getElementById(statusId).value = 'false';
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

/*
 * The metadata field of cm/app/metadata OContentMetadataPolicyWidget: shows the dimensions and entities of the
 * metadata JSON in the hidden field; in edit mode adds tags (dimension.Tag), picks categories of the enumerable
 * dimensions of the taxonomies (from the metadata service /metadata, with the login cookies as X-Auth-Token)
 * and removes entities, writing the JSON back into the hidden field.
 */
function TaxonomyWidgetCreator() {
}

TaxonomyWidgetCreator.prototype.init = function(divId, hiddenId, taxonomyIds, editMode) {
    var div = jQuery(document.getElementById(divId)), hidden = document.getElementById(hiddenId);
    var metadata = JSON.parse(hidden.value || '{}');
    metadata.dimensions = metadata.dimensions || [];
    var list = jQuery('<ul class="metadataDimensions"></ul>').appendTo(div);

    function getDimension(id, name, enumerable) {
        for (var i = 0; i < metadata.dimensions.length; i++) {
            if (metadata.dimensions[i].id == id) {
                return metadata.dimensions[i];
            }
        }
        var dimension = { id: id, name: name, enumerable: enumerable, entities: [] };
        metadata.dimensions.push(dimension);
        return dimension;
    }
    function render() {
        list.empty();
        jQuery.each(metadata.dimensions, function(i, dimension) {
            var item = jQuery('<li></li>').text(dimension.name + ': ').appendTo(list);
            jQuery.each(dimension.entities || [], function(j, entity) {
                var span = jQuery('<span class="metadataEntity"></span>').text(entity.name).appendTo(item);
                if (editMode) {
                    jQuery('<a href="#" class="metadataRemove"> x</a>').appendTo(span).click(function() {
                        dimension.entities.splice(j, 1);
                        render();
                        return false;
                    });
                }
                item.append(' ');
            });
        });
        hidden.value = JSON.stringify(metadata);
    }
    /* a path of entities, root first, as one entity with its children */
    function add(dimension, path) {
        var entities = dimension.entities;
        for (var i = 0; i < path.length; i++) {
            var existing = null;
            for (var j = 0; j < entities.length; j++) {
                if (entities[j].id == path[i].id) {
                    existing = entities[j];
                }
            }
            if (!existing) {
                existing = { id: path[i].id, name: path[i].name, entities: [], attributes: [] };
                entities.push(existing);
            }
            entities = existing.entities;
        }
        render();
    }
    render();
    if (!editMode) {
        return;
    }
    var tag = jQuery('<input type="text" class="metadataTag"/>').appendTo(div);
    jQuery('<button type="button" class="metadataAddTag">+</button>').appendTo(div).click(function() {
        var name = jQuery.trim(tag.val());
        if (name) {
            add(getDimension('dimension.Tag', 'Tag', false), [{ id: name, name: name }]);
            tag.val('');
        }
    });
    function cookie(name) {
        var match = document.cookie.match(new RegExp('(?:^|; )' + name + '=([^;]*)'));
        return match ? decodeURIComponent(match[1]) : '';
    }
    /* the session key cookie leaves out the Base64 padding (servlet Base64Cookie) */
    var sessionKey = cookie('sessionKey');
    while (sessionKey.length % 4 != 0) {
        sessionKey += '=';
    }
    var token = cookie('userId') + '::' + sessionKey;
    function get(path, done) {
        jQuery.ajax({ url: '../metadata/structure/' + path, headers: { 'X-Auth-Token': token, 'Accept': 'application/json' },
            dataType: 'json', success: done });
    }
    function addPaths(select, entities, path) {
        jQuery.each(entities || [], function(i, entity) {
            var entityPath = path.concat([{ id: entity.id, name: entity.name }]);
            jQuery('<option></option>').text(jQuery.map(entityPath, function(e) { return e.name; }).join(' / '))
                .data('path', entityPath).appendTo(select);
            addPaths(select, entity.entities, entityPath);
        });
    }
    jQuery.each(taxonomyIds, function(i, taxonomyId) {
        get(encodeURIComponent(taxonomyId), function(taxonomy) {
            jQuery.each(taxonomy.dimensions || [], function(j, dimension) {
                if (!dimension.enumerable) {
                    return;
                }
                get(encodeURIComponent(taxonomyId) + '/' + encodeURIComponent(dimension.id), function(tree) {
                    var select = jQuery('<select class="metadataTree"><option></option></select>')
                        .attr('data-dimension', dimension.id).appendTo(div);
                    addPaths(select, tree.entities, []);
                    select.change(function() {
                        var option = select.find('option:selected');
                        if (option.data('path')) {
                            add(getDimension(dimension.id, dimension.name, true), option.data('path'));
                        }
                    });
                });
            });
        });
    });
};

/*
 * PopupWindow: a stand-in for the outside popup-window script that cm/app OHelpPopupWidget's help link calls, which
 * no registry serves; only the members that widget uses. showPopup(anchorName) shows setUrl's page in a box of
 * setSize's width and height under the anchor (moved by offsetX, offsetY), with a close link; after autoHide() a
 * click elsewhere closes it too.
 */
function PopupWindow() {
    this.width = 200;
    this.height = 300;
    this.offsetX = 0;
    this.offsetY = 0;
}
PopupWindow.prototype.setSize = function(width, height) {
    this.width = width;
    this.height = height;
};
PopupWindow.prototype.setUrl = function(url) {
    this.url = url;
};
PopupWindow.prototype.autoHide = function() {
    this.hideOnClick = true;
};
PopupWindow.prototype.showPopup = function(anchorName) {
    var anchor = jQuery(document.getElementById(anchorName) || document.getElementsByName(anchorName)[0]);
    var position = anchor.offset();
    jQuery('.popupWindow').remove();
    var popup = jQuery('<div class="popupWindow"><a class="close">&#215;</a><iframe frameborder="0"></iframe></div>')
        .css({ position: 'absolute', left: position.left + this.offsetX, top: position.top + anchor.outerHeight() + this.offsetY,
            width: this.width, height: this.height, background: '#fff', border: '1px solid #888', zIndex: 1000 })
        .appendTo(document.body);
    popup.find('.close').css({ position: 'absolute', right: 4, cursor: 'pointer' }).click(function() { popup.remove(); });
    popup.find('iframe').css({ width: '100%', height: '100%' }).attr('src', this.url);
    if (this.hideOnClick) {
        jQuery(document).one('mousedown', function() { popup.remove(); });
    }
};
