/*
 * The image applet of cm/app OImageAppletWidget (script/applet.js). insert_applet writes the applet's
 * element into the container, named as the widget's form script reaches it (document.NAME), with the parameters it
 * is given. Browsers no longer run applets: the element shows its loading image, the field's applet state is saved
 * as it was, and the image server's transforms apply the edits.
 */
function insert_applet(container, options) {
    var applet = jQuery('<object></object>').attr({ name: options.name, type: options.type, width: options.width,
        height: options.height, align: options.align });
    var params = jQuery.extend({ code: options.code, archive: options.archive, codebase: options.codebase,
        image: options.image }, options.customParams);
    jQuery.each(params, function(name, value) {
        if (value != null) {
            jQuery('<param>').attr({ name: name, value: value }).appendTo(applet);
        }
    });
    jQuery('<img>').attr({ src: options.image, alt: '' }).appendTo(applet);
    jQuery(container).append(applet);
}

/* Calls done once the applet's element has its size: the element takes the width and height it is written with. */
function waitForImageAppletSize(id, done) {
    jQuery(function() {
        done();
    });
}
