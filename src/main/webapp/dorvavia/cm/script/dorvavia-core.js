/*
 * The admin GUI's core script, loaded by every Orchid page (script/dorvavia-core.js): the functions that
 * the pages' generated HTML calls. jQuery (npm jquery 1.12.4, script/jquery.min.js) comes first.
 */
document.write('<script type="text/javascript" src="'
    + (document.currentScript ? document.currentScript.src.replace(/[^\/]*$/, '') : 'script/')
    + 'jquery.min.js"></scr' + 'ipt>');

/*
 * Loads the widgets' CSS and script dependencies by path (orchid/util/JSUtils.requireResource) while the
 * page is parsed, each once.
 */
jQuery_require_loaded = {};
function requireResources(paths) {
    for (var i = 0; i < paths.length; i++) {
        var path = paths[i];
        if (jQuery_require_loaded[path]) {
            continue;
        }
        jQuery_require_loaded[path] = true;
        if (/\.css$/.test(path)) {
            document.write('<link rel="stylesheet" type="text/css" href="' + path + '"/>');
        } else {
            document.write('<script type="text/javascript" src="' + path + '"></scr' + 'ipt>');
        }
    }
}

/* Windows and frames (orchid lifecycle PhaseWidgets, OFramePage, FrameSetDefinition). */
function newWindow(windowId, url, openInFrame) {
    window.location.replace(url);
}

function goWindow(windowId, url) {
    window.location.replace(url);
}

function makeTop(url) {
    window.top.location.href = url;
}

function makeFrame(requestHandlerUrl) {
    window.orchidRequestHandler = requestHandlerUrl;
}

/* The frame named name (work, nav, search, userSession), this window when there is no such frame. */
function findFrame(name) {
    var top = window.top;
    if (name && top.frames[name]) {
        return top.frames[name];
    }
    return name && top.name == name ? top : window;
}

function busyCursor() {
    if (document.body) {
        document.body.style.cursor = 'wait';
    }
}

function idleCursor() {
    if (document.body) {
        document.body.style.cursor = 'auto';
    }
}

/* Posts the Orchid form of win (this window by default) back to its frame, once while the post is on its way
   (see isPosting). */
function sendForm(win) {
    win = win || window;
    var form = win.document.mainform;
    if (!form || isPosting(form)) {
        return;
    }
    if (win.jQuery && win.jQuery.runCallbacks) {
        win.jQuery.runCallbacks('prepareForm');
    }
    if (typeof win.onSubmit == 'function') {
        win.onSubmit();
    }
    if (!form.ofs) {
        setHidden(form, 'ofs', 'true');
    }
    busyCursor.call(win);
    form.postedAt = new Date().getTime();
    form.submit();
}

/* A form posted in the last seconds: a second post of it (a search hit's container and its link both send the
   hit's event) would abort the first and come out of sequence, answered with the frame's last valid state. An
   answer that leaves the page (a download, a 204) frees the form after those seconds. */
function isPosting(form) {
    return form.postedAt > new Date().getTime() - 3000;
}

/* OSubmitLink, OSubmitHidden: sets the widget's hidden field and posts the form. */
function submitForm(form, element, value) {
    if (element) {
        element.value = value;
    }
    var win = form.ownerDocument.defaultView || window;
    sendForm(win);
}

/* Trees and lists (orchid/render TreeRenderer, ListRenderer): their hidden field posts "s" and the entry id
   to select an entry, "x" and the entry id to expand or collapse it (OTree.checkValues). */
function selectEntry(element, entryId) {
    submitForm(element.form, element, 's' + entryId);
}

function expandEntry(element, entryId) {
    submitForm(element.form, element, 'x' + entryId);
}

function setHidden(form, name, value) {
    var input = form.elements[name];
    if (!input || !input.type || input.type != 'hidden') {
        input = form.ownerDocument.createElement('input');
        input.type = 'hidden';
        input.name = name;
        form.appendChild(input);
    }
    input.value = value;
}

/*
 * Orchid events (orchid/event/impl/EventDataCodec): eventdata holds the event's values under "$"-prefixed
 * keys, $target naming the frame that gets it; the frame's form posts them with the event data class
 * (action events unless eventdata names another).
 */
function sendEventData(eventdata) {
    var win = findFrame(eventdata.$target);
    var form = win.document.mainform;
    if (!form) {
        // a flow event's call in the page's head waits for the page's form
        if (win.document.readyState == 'loading') {
            win.addEventListener('DOMContentLoaded', function() { sendEventData(eventdata); });
        }
        return;
    }
    if (isPosting(form)) {
        return;
    }
    setHidden(form, 'eventDataClass',
        eventdata.eventDataClass || 'com.dorvavia.cm.app.orchid.event.impl.EventDataUtil$ActionEventData');
    for (var key in eventdata) {
        if (key.charAt(0) == '$' && eventdata[key] != null) {
            setHidden(form, key, eventdata[key]);
        }
    }
    sendForm(win);
}

/*
 * The AJAX bridge (orchid/ajax/impl AjaxServlet, a JSON-RPC servlet at JSON-RPC beside the pages): an event
 * of a widget goes to ajaxEvent.trigger with the posted form fields and this frame's window, frame id and
 * name; the answer carries the widgets' new HTML, each with the render function that puts it in place,
 * and callbacks to run.
 */
function frameParameter(name) {
    var form = document.mainform;
    if (form && form.elements[name] && form.elements[name].value) {
        return form.elements[name].value;
    }
    var match = new RegExp('[?&]' + name + '=([^&]*)').exec(window.location.search);
    return match ? decodeURIComponent(match[1]) : null;
}

function formContent(elementId) {
    var names = [], values = [];
    // a widget rendered without its placeholder (not an AJAX top widget) posts the frame's form
    var element = elementId ? document.getElementById(elementId) || document.mainform : null;
    if (element) {
        jQuery(element).find(':input').add(jQuery(element).filter(':input')).each(function() {
            if (this.name && !this.disabled && ((this.type != 'checkbox' && this.type != 'radio') || this.checked)) {
                names.push(this.name);
                values.push(jQuery(this).val());
            }
        });
    }
    return { javaClass: 'com.dorvavia.orchid.ajax.impl.FormContent', names: names, values: values };
}

var AjaxEventController = {
    url: 'JSON-RPC',
    requestId: 0,

    trigger: function(widgetId, event, postFormNodeId, localContext, lifecycleHook, preserveSessionTimeout) {
        if (lifecycleHook && lifecycleHook.onStart) {
            lifecycleHook.onStart();
        }
        Dorvavia.await.signalStart();
        var request = {
            id: ++AjaxEventController.requestId,
            method: 'ajaxEvent.trigger',
            params: [widgetId, event, formContent(postFormNodeId),
                frameParameter('owid'), frameParameter('ofid'), frameParameter('ofn')]
        };
        jQuery.ajax({ url: AjaxEventController.url, type: 'POST', data: JSON.stringify(request),
            contentType: 'text/plain; charset=UTF-8', dataType: 'json' })
        .done(function(response) {
            AjaxEventController.handleResult(response.result, response.error);
        })
        .always(function(response) {
            Dorvavia.await.signalEnd();
            if (lifecycleHook && lifecycleHook.onEnd) {
                lifecycleHook.onEnd(response && response.error);
            }
        });
    },

    handleResult: function(result, error) {
        if (error || !result) {
            return;
        }
        if (result.reload) {
            sendForm();
            return;
        }
        var devices = result.widgetDevices || [];
        for (var i = 0; i < devices.length; i++) {
            var renderer = devices[i].renderer;
            var render = window[renderer.renderFunctionName] || swapElementRenderer;
            render(devices[i].placeholderId, devices[i].widgetOutput, renderer.renderFunctionArgument);
        }
        var callbacks = result.callbacks || [];
        for (var j = 0; j < callbacks.length; j++) {
            var fn = callbacks[j].functionName == 'eval' ? function(script) { eval(script); }
                : eval(callbacks[j].functionName);
            var parameter = callbacks[j].functionParameter;
            if (typeof fn == 'function') {
                // a java.util.Map parameter comes as the JSON-RPC bridge marshals it: its entries under map
                fn(parameter && parameter.javaClass && parameter.map ? parameter.map : parameter);
            }
        }
    }
};

/* Render functions of orchid/ajax/renderer: the new HTML goes in the placeholder's place. */
function swapElementRenderer(placeholderId, html) {
    jQuery(document.getElementById(placeholderId)).html(html);
}

/* The elements whose ids the argument lists go, and the new HTML replaces the placeholder. */
function swapElementRendererAndRemove(placeholderId, html, removeIds) {
    for (var i = 0; removeIds && i < removeIds.length; i++) {
        jQuery(document.getElementById(removeIds[i])).remove();
    }
    jQuery(document.getElementById(placeholderId)).replaceWith(html);
}

function popupRenderer(placeholderId, html, argument) {
    if (!document.getElementById(placeholderId)) {
        // a popup whose widget has no place in the page (OAjaxLocalizationInfo's) opens where the user clicked
        var options = argument && argument.map || argument || {};
        var click = options.popupAtClickPosition && window.lastAjaxClick || { pageX: 0, pageY: 0 };
        jQuery('.ajax_popup').remove();
        jQuery('<div class="ajax_popup"></div>').css({ position: 'absolute', left: click.pageX, top: click.pageY,
            background: '#fff', border: '1px solid #888' }).html(html).appendTo(document.mainform || document.body);
        return;
    }
    swapElementRenderer(placeholderId, html);
    jQuery(document.getElementById(placeholderId)).show();
}

function popupIFrameRenderer(placeholderId, html) {
    popupRenderer(placeholderId, html);
}

/* A lifecycle hook of an AJAX event (orchid/ajax AjaxEventLifecycleHookFactory): onStart before the call,
   onEnd after it, given the call's error if it failed. */
function GenericLifecycleHook(onStart, onEnd) {
    this.onStart = onStart || function() {};
    this.onEnd = onEnd || function() {};
}

/* DOM events that trigger AJAX events (orchid/ajax/trigger JsEventTriggerType). */
function addAjaxTrigger(domEvent, eventClass, elementId, postElementId, lifecycleHook, checkTrigger) {
    jQuery(function() {
        jQuery(document.getElementById(elementId)).bind(domEvent, function(e) {
            var event = { javaClass: 'com.dorvavia.orchid.ajax.event.' + eventClass };
            // the clicked element's attributes (dorvavia:action, dorvavia:contentid) and the click's position
            var attributes = {};
            for (var i = 0; e.target.attributes && i < e.target.attributes.length; i++) {
                attributes[e.target.attributes[i].name] = e.target.attributes[i].value;
            }
            event.sourceElementAttributes = { javaClass: 'java.util.HashMap', map: attributes };
            if (eventClass == 'ClickEvent') {
                window.lastAjaxClick = e;
                event.mousePagePosition = { javaClass: 'com.dorvavia.orchid.ajax.event.data.Coordinates', x: e.pageX, y: e.pageY };
            }
            e.event = function() { return e; };
            // the trigger's controller may refuse the event or give it its event data
            if (typeof checkTrigger == 'function' && !checkTrigger(e, elementId, event)) {
                return;
            }
            AjaxEventController.trigger(elementId, event, postElementId, null, lifecycleHook, false);
        });
    });
}

function addOnClickEvent(elementId, unused, postElementId, localContext, lifecycleHook, checkTrigger) {
    addAjaxTrigger('click', 'ClickEvent', elementId, postElementId, lifecycleHook, checkTrigger);
}

function addOnChangeEvent(elementId, unused, postElementId, localContext, lifecycleHook, checkTrigger) {
    addAjaxTrigger('change', 'ChangeEvent', elementId, postElementId, lifecycleHook, checkTrigger);
}

function addOnKeyDownEvent(elementId, unused, postElementId, localContext, lifecycleHook, checkTrigger) {
    addAjaxTrigger('keydown', 'KeyEvent', elementId, postElementId, lifecycleHook, checkTrigger);
}

function addOnKeyPressEvent(elementId, unused, postElementId, localContext, lifecycleHook, checkTrigger) {
    addAjaxTrigger('keypress', 'KeyEvent', elementId, postElementId, lifecycleHook, checkTrigger);
}

function addOnKeyUpEvent(elementId, unused, postElementId, localContext, lifecycleHook, checkTrigger) {
    addAjaxTrigger('keyup', 'KeyEvent', elementId, postElementId, lifecycleHook, checkTrigger);
}

function addOnScrollToBottomEvent(elementId, unused, postElementId, localContext, lifecycleHook, checkTrigger) {
    addAjaxTrigger('scroll', 'StandardAjaxEvent', elementId, postElementId, lifecycleHook, function(e) {
        var el = e.target;
        return el.scrollTop + el.clientHeight >= el.scrollHeight && (typeof checkTrigger != 'function' || checkTrigger(e));
    });
}

/* The action (dorvavia:action) of the element an event happened on, e.g. OAjaxLocalizationInfo's localizationPopup. */
function getActionFromTargetElement(e) {
    return e.target && e.target.getAttribute ? e.target.getAttribute('dorvavia:action') : null;
}

/* The busy indicator of orchid/ajax/lifecyclehook OAjaxBusyIndicator. */
function IndicatorLifecycleHook(divId) {
    this.onStart = function() { jQuery(document.getElementById(divId)).show(); };
    this.onEnd = function() { jQuery(document.getElementById(divId)).hide(); };
}

/* The work frame (cm/app OWorkPaneHandlerPolicyWidget, OContentViewWidget): the content it shows. */
function setActiveContentId(contentId) {
    window.top.activeContentId = contentId;
}

function setupWorkFrameLayout() {
}

function updatePreview() {
}

/* A preview (cm/app PreviewEventListener, util/impl JSActionUtil): in the window named target, else in the frame set's
   preview frame, widened to width. */
function doPreview(url, target, width) {
    var frames = window.top.document.getElementById('lowerframeset');
    if (target || !frames) {
        window.open(url, target || 'preview');
        return;
    }
    frames.cols = frames.cols.replace(/[^,]*$/, ' ' + (width || 300));
    window.top.frames['preview'].location.href = url;
}

/* The actions of cm/app/util PreviewActionShortcuts, viewContent('id'[, null, [[key, value], ...]]), editContent (the
   same) and editContentPart('id', 'widget') (the edit of the content's widget alone, as Actions.getEditPartEventData),
   also run on the GUI's window by the preview's context menus and actions (script/preview.js). */
function contentAction(action, contentId, values) {
    var eventdata = { $action: action, $target: 'work', $contentId: contentId };
    for (var i = 0; values && i < values.length; i++) {
        eventdata['$' + values[i][0]] = values[i][1];
    }
    sendEventData(eventdata);
}

function viewContent(contentId, unused, values) {
    contentAction('view', contentId, values);
}

function editContent(contentId, unused, values) {
    contentAction('edit', contentId, values);
}

function editContentPart(contentId, widgetName) {
    contentAction('editPart', contentId, [['widgetPath', widgetName]]);
}

/* The content tree navigator's "configure tree" checkbox (cm/app/orchid OExtendedContentTreeNavigator): its
   configuration fieldset shows only while the checkbox is checked. */
function setAvailability(element, available) {
    element.style.display = available ? '' : 'none';
}

/* Content id inputs' values (cm/app/orchid OContentIdInput, OContentIdSelect, OContentIdStringNavigator): the id
   string major.minor[.version] that ContentIdFactory reads; a single argument is already such a string. */
function createContentIdString(major, minor) {
    return major + '.' + minor;
}

function createVersionedContentIdString(major, minor, version) {
    if (minor === undefined) {
        return major;
    }
    return createContentIdString(major, minor) + (version ? '.' + version : '');
}

/* A foldable group (cm/app OExpandableGroupLayoutWidget): a click on its toggle icon folds or unfolds it; the state,
   expanded or collapsed, is the group's class and goes in the hidden field stateId, which the group's AJAX event
   sends to the server to keep in the user's settings. */
function p_makeExpandable(id, stateId) {
    var group = jQuery(document.getElementById(id));
    group.children('.toggleIcon').click(function() {
        var state = group.hasClass('collapsed') ? 'expanded' : 'collapsed';
        group.removeClass('expanded collapsed').addClass(state);
        document.getElementById(stateId).value = state;
        AjaxEventController.trigger(id, { javaClass: 'com.dorvavia.orchid.ajax.event.StandardAjaxEvent' }, id + '_state');
    });
}

/* Client widgets (orchid/js JSWidgetUtil): each page's widgets by frame and compound id. */
var Jasmine = {
    frames: {},
    createFrame: function(frameName) {
        Jasmine.frames[frameName] = Jasmine.frames[frameName] || {};
    },
    addAndInitWidget: function(widget, frameName, id, name, copyId, pasteId, cutId, params) {
        Jasmine.createFrame(frameName);
        widget.frameName = frameName;
        widget.id = id;
        widget.name = name;
        widget.params = params;
        Jasmine.frames[frameName][id] = widget;
        if (typeof widget.init == 'function') {
            widget.init.apply(widget, params || []);
        }
        return widget;
    },
    findWidgetById: function(id, frameName) {
        if (!frameName) {
            // the servers' callbacks name no frame: the widget of any frame of this page
            for (var name in Jasmine.frames) {
                if (Jasmine.frames[name][id]) {
                    return Jasmine.frames[name][id];
                }
            }
        }
        var frame = Jasmine.frames[frameName];
        return frame ? frame[id] : null;
    },
    findWidgetByName: function(name, frameName) {
        // without a frame name (OCategorizedSearch's focus script), the widget of any frame of this page
        for (var frameKey in Jasmine.frames) {
            var frame = Jasmine.frames[frameKey];
            for (var id in frame) {
                if (frame[id].name == name && (!frameName || frameKey == frameName)) {
                    return frame[id];
                }
            }
        }
        return null;
    }
};

function JSWidget() {
}
JSWidget.prototype.getElement = function() {
    return document.getElementById(this.id);
};
/* A list's "Select all" (cm/app OListDecoratorWithCopy, OContentListAware{Editor,Viewer}PolicyWidget) ticks
   or clears its items' enabled checkboxes: those of the list's toc ('tocdiv' + id) or else of its element. */
JSWidget.prototype.setAllCheckboxes = function(checked) {
    jQuery(document.getElementById('tocdiv' + this.id) || this.getElement()).find('input:checkbox:enabled').prop('checked', checked);
};

(function() {
    var names = ['JSBatchOperation', 'JSCategorizedResourceSearchWidget', 'JSClipboardWidget', 'JSContentInfoIcon',
        'JSContentListAwareWidget', 'JSContentSelectWidget', 'JSContentSequenceTable', 'JSContentViewWidget',
        'JSCopyButtonWidget', 'JSCutButtonWidget', 'JSDuplicatorListWidget', 'JSFCKEditorWidget', 'JSFailList',
        'JSFileManagerWidget', 'JSImageManagerWidget', 'JSInMemoryContentListWidget', 'JSInlinePageMenuLayoutWidget',
        'JSNumberInput', 'JSPasteButtonWidget', 'JSPerspectiveControlWidget', 'JSPreviewControlWidget',
        'JSRemoveButtonWidget', 'JSResourceDeleteButton', 'JSResourceListWidget', 'JSTextAreaWidget',
        'JSTextInputWidget', 'JSTextOutputWidget', 'ODefaultContentListEntryPolicyWidget'];
    for (var i = 0; i < names.length; i++) {
        if (!window[names[i]]) {
            window[names[i]] = function() {};
            window[names[i]].prototype = new JSWidget();
        }
    }
})();

/* A widget's poll (orchid PollEvent; cm/app OAutoRefreshWidget, OAutoSaveWidget), sent through the AJAX bridge every
   interval milliseconds. */
function addPollEvent(widgetId, interval, eventData, postFormNodeId, localContext, lifecycleHook, preserveSessionTimeout) {
    return setInterval(function() {
        AjaxEventController.trigger(widgetId, { javaClass: 'com.dorvavia.orchid.ajax.event.PollEvent', eventData: eventData },
            postFormNodeId, localContext, lifecycleHook, preserveSessionTimeout);
    }, interval);
}

/* The GUI's own namespace: scroll positions, pending requests, system messages, menus. */
var Dorvavia = window.Dorvavia && typeof window.Dorvavia == 'object' ? window.Dorvavia : {};
Dorvavia.top = window.top;
/*
 * Search hits (cm/app/search/widget OSimpleListRenderer: initDragDrop(hits, lists), their selectors): a hit dragged
 * onto a list of this window's frames goes into it as its paste button puts a copied hit (the list's client widget's
 * paste of the hit's clip).
 */
Dorvavia.CustomSearch = {
    initDragDrop: function(hits, lists) {
        jQuery(hits).find('.simpleSearchHit').each(function() {
            var clip = 'inputTemplateId=' + encodeURIComponent(this.getAttribute('dorvavia:inputtemplateid'))
                + '&contentId=' + encodeURIComponent(this.getAttribute('dorvavia:contentid'));
            var targets = [];
            function over(event) {
                event.preventDefault();
            }
            function drop(event) {
                event.preventDefault();
                var win = this.ownerDocument.defaultView;
                var list = win.Jasmine && win.Jasmine.findWidgetById(this.id.replace(/^tocdiv/, ''));
                if (list && list.paste) {
                    list.paste([clip]);
                }
            }
            jQuery(this).attr('draggable', 'true').off('.customSearch').on('dragstart.customSearch', function(event) {
                event.originalEvent.dataTransfer.setData('text/plain', clip);
                (function add(win) {
                    try {
                        targets = targets.concat(jQuery.makeArray(win.document.querySelectorAll(lists)));
                    } catch (e) {
                        // a frame of another origin
                    }
                    for (var i = 0; i < win.frames.length; i++) {
                        add(win.frames[i]);
                    }
                })(window.top);
                jQuery.each(targets, function(i, target) {
                    target.addEventListener('dragover', over, false);
                    target.addEventListener('drop', drop, false);
                });
            }).on('dragend.customSearch', function() {
                jQuery.each(targets, function(i, target) {
                    target.removeEventListener('dragover', over, false);
                    target.removeEventListener('drop', drop, false);
                });
                targets = [];
            });
        });
    }
};
Dorvavia.storeScrollPosition = function() {
    Dorvavia.scrollPosition = [window.pageXOffset, window.pageYOffset];
};
Dorvavia.restoreScrollPosition = function() {
    if (Dorvavia.scrollPosition) {
        window.scroll(Dorvavia.scrollPosition[0], Dorvavia.scrollPosition[1]);
    }
};
Dorvavia.await = {
    pending: 0,
    signalStart: function() { Dorvavia.await.pending++; },
    signalEnd: function() { Dorvavia.await.pending--; },
    waitForAll: function(callback) { callback(); }
};

/* A content's menu (cm/app content tree and lists): items are [label, function] pairs. */
function showPopupMenu(event, items, title) {
    jQuery('.popupMenuBox').remove();
    var box = jQuery('<ul class="popupMenuBox"></ul>').attr('title', title)
        .css({ position: 'absolute', left: event.pageX, top: event.pageY });
    jQuery.each(items, function(i, item) {
        jQuery('<li><a href="#"></a></li>').find('a').text(item[0]).click(function() {
            box.remove();
            item[1]();
            return false;
        }).end().appendTo(box);
    });
    box.appendTo(document.body);
    jQuery(document).one('click', function() { box.remove(); });
    if (event.stopPropagation) {
        event.stopPropagation();
    }
}

/*
 * The clipboard shared by the frames: the encoded clip of the content reference copied last (orchid/js
 * JSClipEncoder: inputTemplateId=...&contentId=...&name=...), kept by the top window. Copying enables the paste
 * buttons of every frame.
 */
var JSClipboard = {
    clips: function() {
        return window.top.dorvaviaClips || [];
    },
    getEncodedClip: function() {
        var clips = JSClipboard.clips();
        return clips.length > 0 ? clips[clips.length - 1] : null;
    },
    copyEncodedClip: function(clip) {
        // a multi clip's clips are joined by new lines
        window.top.dorvaviaClips = clip.split('\n');
        var frames = [window.top];
        for (var i = 0; i < window.top.frames.length; i++) {
            frames.push(window.top.frames[i]);
        }
        for (var j = 0; j < frames.length; j++) {
            try {
                var pasteButtons = frames[j].JSPasteButtonWidget;
                if (pasteButtons && pasteButtons.enableAll) {
                    pasteButtons.enableAll();
                }
                var clipboards = frames[j].JSClipboardWidget;
                for (var k = 0; clipboards && clipboards.widgets && k < clipboards.widgets.length; k++) {
                    clipboards.widgets[k].clipEvent();
                }
            } catch (e) {
                // a frame of another origin
            }
        }
    }
};

/* The frame set's cursor and clipboard (orchid/js/impl OFrameSetJSInitWidget). */
var CursorControl = {
    instance: null,
    getInstance: function() {
        if (!CursorControl.instance) {
            CursorControl.instance = { busy: busyCursor, idle: idleCursor };
        }
        return CursorControl.instance;
    }
};

var JSClipFactory = {
    clip: null,
    create: function() {
        JSClipFactory.clip = JSClipFactory.clip || { content: null };
        return JSClipFactory.clip;
    }
};

/*
 * Once jQuery is there (the page's next script): jQuery.require, and the callbacks that widgets register on
 * their elements (jQuery(...).registerCallback(name, fn)) for the page's moments, e.g. prepareForm before
 * the form posts.
 */
function initJQueryAdditions() {
    jQuery.require = requireResources;
    jQuery.pageCallbacks = {};
    jQuery.fn.registerCallback = function(name, fn) {
        var callbacks = jQuery.pageCallbacks[name] = jQuery.pageCallbacks[name] || [];
        this.each(function() {
            callbacks.push({ element: this, fn: fn });
        });
        return this;
    };
    jQuery.runCallbacks = function(name, argument) {
        var callbacks = jQuery.pageCallbacks[name] || [];
        for (var i = 0; i < callbacks.length; i++) {
            callbacks[i].fn.call(callbacks[i].element, argument);
        }
    };
}
document.write('<script type="text/javascript">initJQueryAdditions();</scr' + 'ipt>');

/* OFileInput: a form with a file input posts its fields as multipart/form-data. */
function useMultipartFormDataSubmit() {
    jQuery(function() {
        var form = document.mainform;
        if (form) {
            form.enctype = form.encoding = 'multipart/form-data';
        }
    });
}

/* OFileUpload: the system message for a chosen file over maxFileSize bytes (none below 1), else null. */
function checkFileUploadSize(input, maxFileSize, message) {
    var file = input && input.files && input.files[0];
    if (maxFileSize > 0 && file && file.size > maxFileSize) {
        return { icon: 'error', iconClass: 'error', source: input.id,
            message: message.replace('{0}', file.size + ' B').replace('{1}', maxFileSize + ' B') };
    }
    return null;
}

/*
 * The clipboard of content references (one for the window, kept in its top frame): a copy button takes the
 * clip of its client widget (a content view: its content id; a content select: its hidden clip), a paste
 * button hands the clip to its client, whose content select posts it.
 */
JSContentViewWidget.prototype.init = function(contentId) {
    this.contentId = contentId;
};
JSContentViewWidget.prototype.getClip = function() {
    return 'contentId=' + encodeURIComponent(this.contentId) + '&resourceType=contentId';
};
JSContentSelectWidget.prototype.init = function(clipId) {
    this.clipId = clipId;
};
JSContentSelectWidget.prototype.getClip = function() {
    return document.getElementById(this.clipId).value;
};
JSContentSelectWidget.prototype.setClip = function(clip) {
    document.getElementById(this.clipId).value = clip;
    sendForm();
};
/*
 * The copy and paste buttons (orchid/widget/impl OCopyJSButton, OPasteJSButton): init(clientId, cssClass,
 * clickedClass, disabledClass). A copy button puts its client's clip on the clipboard; a paste button, enabled
 * while the clipboard holds something, hands the clips to its client: a list pastes them all (paste), a select
 * takes the last (setClip).
 */
JSCopyButtonWidget.prototype.init = function(clientId) {
    var widget = this;
    jQuery(this.getElement()).click(function() {
        var client = Jasmine.findWidgetById(clientId, widget.frameName);
        var clip = client && client.getClip ? client.getClip() : null;
        // a button with an onclick of its own (a content view's: the full clip, with the name) has copied it
        if (clip && !this.onclick) {
            JSClipboard.copyEncodedClip(clip);
        }
    });
};
JSPasteButtonWidget.buttons = [];
JSPasteButtonWidget.enableAll = function() {
    for (var i = 0; i < JSPasteButtonWidget.buttons.length; i++) {
        var button = JSPasteButtonWidget.buttons[i];
        button.element.disabled = false;
        jQuery(button.element).find('img').removeClass(button.disabledClass);
    }
};
JSPasteButtonWidget.prototype.init = function(clientId, cssClass, clickedClass, disabledClass) {
    var widget = this, element = this.getElement();
    if (!element) {
        return;
    }
    JSPasteButtonWidget.buttons.push({ element: element, disabledClass: disabledClass || 'disabled' });
    jQuery(element).click(function() {
        var client = Jasmine.findWidgetById(clientId, widget.frameName), clips = JSClipboard.clips();
        if (client && clips.length > 0) {
            if (client.paste) {
                client.paste(clips);
            } else if (client.setClip) {
                client.setClip(JSClipboard.getEncodedClip());
            }
        }
        return false;
    });
    if (JSClipboard.clips().length > 0) {
        JSPasteButtonWidget.enableAll();
    }
};

/* The fields of an encoded clip (orchid/js JSClipEncoder: field=value pairs, URL encoded, joined by '&'). */
JSClipboard.decode = function(clip) {
    var fields = {}, pairs = (clip || '').split('&');
    for (var i = 0; i < pairs.length; i++) {
        var at = pairs[i].indexOf('=');
        if (at > 0) {
            fields[decodeURIComponent(pairs[i].substring(0, at))] = decodeURIComponent(pairs[i].substring(at + 1));
        }
    }
    return fields;
};

/* The clipboard's icon (cm/app OClipboardPolicyWidget, shown with its policy's showClipIcon): init(unused, iconId,
   tooltipPrefix); its tooltip names what the clipboard holds. */
JSClipboardWidget.prototype.init = function(unused, iconId, tooltipPrefix) {
    this.iconId = iconId;
    this.tooltipPrefix = tooltipPrefix;
    JSClipboardWidget.widgets.push(this);
    this.clipEvent();
};
JSClipboardWidget.widgets = [];
JSClipboardWidget.prototype.clipEvent = function() {
    var icon = document.getElementById(this.iconId), clips = JSClipboard.clips();
    if (icon && clips.length > 0) {
        var names = jQuery.map(clips, function(clip) {
            var fields = JSClipboard.decode(clip);
            return fields.name || fields.text || fields.contentId;
        });
        icon.title = icon.alt = this.tooltipPrefix + ' ' + names.join(', ');
    }
};

/* The cut button (orchid OCutJSButton) of a list (cm/app OContentListAwareEditorPolicyWidget): init(clientId, ...) as
   the copy button's; its client cuts the checked entries. */
JSCutButtonWidget.prototype.init = function(clientId) {
    var widget = this;
    jQuery(this.getElement()).click(function() {
        var client = Jasmine.findWidgetById(clientId, widget.frameName);
        if (client && client.cut) {
            client.cut();
        }
        return false;
    });
};

/* Text fields (cm/app OTextInputPolicyWidget, OTextAreaPolicyWidget, OTextOutputPolicyWidget): init(elementId). The
   copy button takes the selected text (all of it when none is selected, and always of an output) as a text clip,
   the paste button puts the last clip's text (or its name) in place of the selection. */
JSTextInputWidget.prototype.init = function(elementId) {
    this.elementId = elementId;
};
JSTextInputWidget.prototype.getClip = function() {
    var element = document.getElementById(this.elementId), text;
    if (!element) {
        return null;
    }
    if (element.value === undefined) {
        text = jQuery(element).text();
    } else {
        text = element.selectionStart != element.selectionEnd
            ? element.value.substring(element.selectionStart, element.selectionEnd) : element.value;
    }
    return text ? 'resourceType=text&text=' + encodeURIComponent(text) + '&name=' + encodeURIComponent(text) : null;
};
JSTextInputWidget.prototype.setClip = function(clip) {
    var element = document.getElementById(this.elementId), fields = JSClipboard.decode(clip);
    var text = fields.text || fields.name || fields.contentId || '';
    if (element && element.value !== undefined) {
        var start = element.selectionStart || 0, end = element.selectionEnd || 0;
        element.value = element.value.substring(0, start) + text + element.value.substring(end);
    }
};
JSTextAreaWidget.prototype.init = JSTextOutputWidget.prototype.init = JSTextInputWidget.prototype.init;
JSTextAreaWidget.prototype.getClip = JSTextOutputWidget.prototype.getClip = JSTextInputWidget.prototype.getClip;
JSTextAreaWidget.prototype.setClip = JSTextInputWidget.prototype.setClip;

/* A number field (gui/orchid ONumberInput): init(inputId, alertMessage, allowDecimal). Only digits (and, when
   allowed, one decimal point) may be typed; a changed value that is no such number is refused with the message. */
JSNumberInput.prototype.init = function(inputId, alertMessage, allowDecimal) {
    var input = document.getElementById(inputId), valid = allowDecimal ? /^-?\d*\.?\d*$/ : /^-?\d*$/;
    if (!input) {
        return;
    }
    var last = valid.test(input.value) ? input.value : '';
    input.addEventListener('input', function() {
        if (valid.test(input.value)) {
            last = input.value;
            return;
        }
        input.value = last;
        if (alertMessage) {
            alert(alertMessage);
        }
    });
};

/* The file manager and image manager (cm/app OFileManagerPolicyWidget, OImageManagerPolicyWidget): init(contentIdField,
   filePathField, acceptedSuffixes, acceptedResourceTypes). Pasting a file's clip (contentId, contentFilePath) of
   an accepted type and suffix fills the two fields and posts the form, which copies the file in. */
JSFileManagerWidget.prototype.init = function(contentIdField, filePathField, acceptedSuffixes, acceptedResourceTypes) {
    this.contentIdField = contentIdField;
    this.filePathField = filePathField;
    this.acceptedSuffixes = acceptedSuffixes || [];
    this.acceptedResourceTypes = acceptedResourceTypes || [];
};
JSFileManagerWidget.prototype.validateClip = function(fields) {
    var path = fields.contentFilePath || '', suffix = path.substring(path.lastIndexOf('.') + 1).toLowerCase();
    return fields.contentId && path
        && (this.acceptedResourceTypes.length == 0 || jQuery.inArray(fields.resourceType, this.acceptedResourceTypes) >= 0)
        && (this.acceptedSuffixes.length == 0 || jQuery.inArray(suffix, jQuery.map(this.acceptedSuffixes,
            function(s) { return s.toLowerCase(); })) >= 0);
};
JSFileManagerWidget.prototype.setClip = function(clip) {
    var fields = JSClipboard.decode(clip);
    if (this.validateClip(fields)) {
        document.getElementById(this.contentIdField).value = fields.contentId;
        document.getElementById(this.filePathField).value = fields.contentFilePath;
        sendForm();
    }
};
JSImageManagerWidget.prototype.init = JSFileManagerWidget.prototype.init;
JSImageManagerWidget.prototype.validateClip = JSFileManagerWidget.prototype.validateClip;
JSImageManagerWidget.prototype.setClip = JSFileManagerWidget.prototype.setClip;

/* A content's icon (cm/app OContentInfoIcon with its copy button): init(clipField), the field holding its clip. */
JSContentInfoIcon.prototype.init = function(clipField) {
    this.clipField = clipField;
};
JSContentInfoIcon.prototype.getClip = function() {
    var field = document.getElementById(this.clipField);
    return field ? field.value : null;
};

/* A result list (cm/app OPagedContentSequence, OAjaxPagedContentSequence, OListDecoratorWithCopy): init(elementId). Its
   copy button takes the clips of its checked entries (their check boxes' values), all of them on the clipboard. */
JSContentSequenceTable.prototype.init = function(elementId) {
    this.elementId = elementId;
};
JSContentSequenceTable.prototype.getClip = function() {
    var clips = [];
    jQuery(document.getElementById(this.elementId) || document.mainform).find('input[type=checkbox]:checked')
        .each(function() {
            if (/(^|&)contentId=/.test(this.value)) {
                clips.push(this.value);
            }
        });
    return clips.length > 0 ? clips.join('\n') : null;
};

/* The batch operation's list of failed content (cm/app OFailListWidget): its copy button copies them all, each row
   (OBatchOperation's failure html) titled with its content id. */
JSFailList.prototype.getClip = function() {
    var clips = jQuery(this.getElement()).children('[title]').map(function() {
        return 'contentId=' + encodeURIComponent(this.title) + '&resourceType=contentId';
    }).get();
    return clips.length > 0 ? clips.join('\n') : null;
};

/* Tabs (cm/app OInlinePageMenuLayoutWidget): init(id, currentPageField, pageNames, selectedClass, unselectedClass). A
   menu item's link shows its page (activatePage) or, when its layout lets, hides it again (togglePage); the field
   keeps the page shown for the next post. */
JSInlinePageMenuLayoutWidget.prototype.init = function(id, currentPageField, pageNames, selectedClass, unselectedClass) {
    this.layoutId = id;
    this.currentPageField = currentPageField;
    this.pageNames = pageNames;
    this.selectedClass = selectedClass;
    this.unselectedClass = unselectedClass;
};
JSInlinePageMenuLayoutWidget.prototype.activatePage = function(name) {
    for (var i = 0; i < this.pageNames.length; i++) {
        var active = this.pageNames[i] == name;
        jQuery(document.getElementById(this.layoutId + '_page$' + this.pageNames[i])).css('display', active ? 'block' : 'none');
        jQuery(document.getElementById(this.layoutId + '_menu$' + this.pageNames[i]))
            .toggleClass(this.selectedClass, active).toggleClass(this.unselectedClass, !active);
    }
    document.getElementById(this.currentPageField).value = name;
};
JSInlinePageMenuLayoutWidget.prototype.togglePage = function(name) {
    this.activatePage(document.getElementById(this.currentPageField).value == name ? '' : name);
};

/* An in-memory list (cm/app OInMemoryContentList: the batch operation's pasted content) takes pasted
   content as a list does (dorvavia-ui.js), into its pasted items field, and sends the form. */
function JSInMemoryContentListWidget() {
}
JSInMemoryContentListWidget.prototype = new JSWidget();
JSInMemoryContentListWidget.prototype.init = function(pastedId, countId) {
    this.pastedId = pastedId;
    this.countId = countId;
    this.sendFormOnPaste = true;
};
JSInMemoryContentListWidget.prototype.paste = function(clips) {
    JSContentListAwareWidget.prototype.paste.call(this, clips);
};

/* The batch operation (cm/app/orchid/widget OBatchOperation). Its button's click starts the batch; each
   answer (postServerStart, postServerProcessItem: failed, failure html, progress, clip, box title and text,
   stop button id, items processed) sends the next CustomEvent until progress is 100 or stop() is called. */
function JSBatchOperation() {
}
JSBatchOperation.prototype = new JSWidget();
JSBatchOperation.prototype.init = function(executeButtonId, failListId, doneButtonId, framesToUpdate) {
    this.executeButtonId = executeButtonId;
    this.failListId = failListId;
    this.doneButtonId = doneButtonId;
    jQuery('#modalBoxBlocker, #progressWrapper').hide();
    // the server's callbacks call these as plain functions (AjaxEventController.handleResult)
    var self = this;
    jQuery.each(['postServerStart', 'postServerProcessItem'], function(i, name) {
        self[name] = function(results) {
            JSBatchOperation.prototype[name].call(self, results);
        };
    });
};
JSBatchOperation.prototype.next = function() {
    AjaxEventController.trigger(this.executeButtonId, { javaClass: 'com.dorvavia.orchid.ajax.event.CustomEvent' },
        null, null, null, false);
};
JSBatchOperation.prototype.postServerStart = function(results) {
    this.stopped = false;
    jQuery('#batchOpProgressInner').css('width', '0%');
    jQuery('#batchOpProcessCount span').text('0');
    jQuery(document.getElementById(this.failListId)).empty();
    jQuery('#modalBoxBlocker, #progressWrapper').show();
    this.next();
};
JSBatchOperation.prototype.postServerProcessItem = function(results) {
    if (results[0] && results[1]) {
        jQuery(document.getElementById(this.failListId)).append(results[1]);
    }
    jQuery('#batchOpProgressInner').css('width', results[2] + '%');
    jQuery('#batchOpProcessCount span').text(results[7]);
    if (results[2] < 100 && !this.stopped) {
        this.next();
        return;
    }
    jQuery('#modalBoxTitle').text(results[4]);
    jQuery('#modalBoxDesc').text(results[5]);
    jQuery(document.getElementById(results[6])).prop('disabled', true);
    jQuery(document.getElementById(this.doneButtonId)).prop('disabled', false);
};
JSBatchOperation.prototype.stop = function() {
    this.stopped = true;
};
JSBatchOperation.prototype.done = function() {
    jQuery('#modalBoxBlocker, #progressWrapper').hide();
};

/* The perspective control (cm/app/widget/impl OPerspectiveControlPolicyWidget) of the user session frame.
   An option's value is "COLS:LABEL", COLS the columns of the window's lower frame set (navigation, work,
   preview); a new perspective takes the current columns and a name, which the next post adds as an option (the
   create button stays enabled: the frames' borders are dragged in other frames; existing widths are refused).
   A choice is posted at once, so the frame, rendered anew when the window reloads, keeps it for the log out. */
function JSPerspectiveControlWidget() {
}
JSPerspectiveControlWidget.prototype = new JSWidget();
JSPerspectiveControlWidget.prototype.init = function(colsId, nameId, selectId, createId, promptText, existsText) {
    this.colsId = colsId;
    this.nameId = nameId;
    this.selectId = selectId;
    this.createId = createId;
    this.promptText = promptText;
    this.existsText = existsText;
    // a new frame set (the window's load or reload, as after the save of My settings) takes the chosen perspective
    if (this.frameset() && !this.frameset().perspective && document.getElementById(selectId)) {
        this.changePerspective();
    }
};
JSPerspectiveControlWidget.prototype.frameset = function() {
    return window.top.document.getElementById('lowerframeset');
};
JSPerspectiveControlWidget.prototype.changePerspective = function() {
    var select = document.getElementById(this.selectId), frameset = this.frameset();
    if (select && select.value && frameset) {
        frameset.cols = select.value.substring(0, select.value.indexOf(':'));
        frameset.perspective = true;
    }
};
JSPerspectiveControlWidget.prototype.exists = function(cols) {
    var options = document.getElementById(this.selectId).options;
    for (var i = 0; i < options.length; i++) {
        if (options[i].value.substring(0, options[i].value.indexOf(':')).replace(/ /g, '') == cols.replace(/ /g, '')) {
            return true;
        }
    }
    return false;
};
JSPerspectiveControlWidget.prototype.createPerspective = function() {
    var frameset = this.frameset(), cols = frameset ? frameset.cols : null;
    if (!cols || this.exists(cols)) {
        alert(this.existsText);
        return;
    }
    var name = prompt(this.promptText, '');
    if (name) {
        document.getElementById(this.colsId).value = cols + ':' + name;
        document.getElementById(this.nameId).value = name;
        sendForm();
    }
};
// the Enter key test of the search inputs' key handlers (OSearchAreaPolicyWidget, OCategorizedSearch, OContentDBSearch,
// OContentIdStringNavigator, OUserFinder, OGroupFinder): every page loads this script
function isEnter(event) {
    return (event.keyCode || event.which) == 13;
}
