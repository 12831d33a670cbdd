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
