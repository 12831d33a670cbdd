/*
 * The search frame's functions that OSearchAreaPolicyWidget and OSearchResultContainer call: the frame's
 * size (its row in the window's frame set main_pane), the results view and the query syntax help.
 */
var Dorvavia = window.Dorvavia || {};
Dorvavia.searchFrame = {
    resize: function(rows) {
        var frameSet = window.parent && window.parent.document.getElementById('main_pane');
        if (frameSet) {
            frameSet.rows = rows;
        }
    },
    maximize: function() { Dorvavia.searchFrame.resize('10%,*'); return false; },
    minimize: function() { Dorvavia.searchFrame.resize('*,30px'); return false; },
    minimizeSearch: function() { Dorvavia.searchFrame.minimize(); },
    displayResults: function() {
        jQuery('#searchContainer').show();
        Dorvavia.searchFrame.resize('50%,*');
    },
    syntaxHelp: {
        show: function() {
            var source = jQuery('#searchHelpTextSource');
            if (jQuery('#searchHelpText').length == 0) {
                jQuery('<div id="searchHelpText" class="syntax-help-text"></div>').text(source.text())
                    .append(jQuery('<a href="#"></a>').text(' ' + source.attr('data-close-button-text'))
                        .click(Dorvavia.searchFrame.syntaxHelp.toggle))
                    .insertBefore('#searchContainer');
            }
            jQuery('#searchHelpText').show();
        },
        toggle: function() {
            if (jQuery('#searchHelpText').is(':visible')) {
                jQuery('#searchHelpText').hide();
            } else {
                Dorvavia.searchFrame.syntaxHelp.show();
            }
            return false;
        }
    }
};
jQuery(document).on('click', '.facets_toggle a', function() {
    jQuery('.search_facets_wrapper').toggle();
    return false;
});
