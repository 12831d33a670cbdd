/* The search widgets' script, which cm/app/search OCategorizedSearch and orchid OAutoComplete load: their client
   classes (JSCategorizedResourceSearchWidget) are defined with the other widgets in dorvavia-core.js. */

/* A tag field's completion (cm/app OTagCategoryInputWidget's OAutoComplete): as the last tag of the text area is
   typed, the tags of the dimension that the Solr indexer holds (the servlet solr-autocomplete, the facet
   tag_<dimensionId>) are listed under it; a click replaces the last tag. */
function JSTagCategoryAutoComplete() {
}
JSTagCategoryAutoComplete.prototype = new JSWidget();
JSTagCategoryAutoComplete.prototype.init = function(targetId, parameters) {
    var match = /dimensionId:\s*"([^"]*)"/.exec(parameters || '');
    var dimensionId = match ? match[1] : '';
    var input = jQuery(document.getElementById(targetId));
    var list = jQuery('<ul class="ui-autocomplete ui-menu"></ul>').hide().insertAfter(input);
    input.attr('autocomplete', 'off').keyup(function() {
        var value = input.val();
        var term = jQuery.trim(value.substring(value.lastIndexOf(',') + 1));
        if (term.length == 0 || dimensionId.length == 0) {
            list.hide();
            return;
        }
        jQuery.getJSON('../solr-autocomplete', { q: term, dimensionId: dimensionId }, function(result) {
            var values = (result.facet_counts && result.facet_counts.facet_fields['tag_' + dimensionId]) || [];
            list.empty();
            for (var i = 0; i < values.length; i += 2) {
                jQuery('<li class="ui-menu-item"></li>').text(values[i]).appendTo(list).click(function() {
                    var text = input.val();
                    input.val(text.substring(0, text.lastIndexOf(',') + 1) + (text.lastIndexOf(',') < 0 ? '' : ' ')
                        + jQuery(this).text() + ', ');
                    list.hide();
                    input.focus();
                });
            }
            list.toggle(values.length > 0);
        });
    });
};

/* Search as you type (OCategorizedSearch when p.SearchConfigSettings' autoSearch is on): each key up in the search
   fields restarts the wait, and delay milliseconds after the last one the search button is clicked. */
var instantSearchTimer;
function instantSearch(buttonId, delay) {
    clearTimeout(instantSearchTimer);
    instantSearchTimer = setTimeout(function() {
        jQuery(document.getElementById(buttonId)).click();
    }, delay);
}
