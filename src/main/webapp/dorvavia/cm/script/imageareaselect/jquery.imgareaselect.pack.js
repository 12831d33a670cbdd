/*
 * Stand-in for the jQuery imgAreaSelect plug-in, which no registry serves: area selection over an image, as the image editor (imageeditor.js) uses it: img.imgAreaSelect(options) with
 * x1, y1, x2, y2 and show (the selection shown, in the image's displayed pixels) and onSelectEnd(img,
 * selection), called with x1, y1, x2, y2, width and height when a drag over the image ends.
 */
(function($) {
    $.fn.imgAreaSelect = function(options) {
        return this.each(function() {
            var img = $(this);
            var state = img.data('imgAreaSelect');
            if (!state) {
                var box = $('<div class="imgareaselect-selection"></div>').css({ position: 'absolute', display: 'none' });
                img.parent().css('position', 'relative');
                box.insertAfter(img);
                state = { box: box, options: {} };
                img.data('imgAreaSelect', state);
                var start = null;
                function point(e) {
                    var offset = img.offset();
                    return { x: Math.max(0, Math.min(img.width(), e.pageX - offset.left)),
                             y: Math.max(0, Math.min(img.height(), e.pageY - offset.top)) };
                }
                function area(a, b) {
                    return { x1: Math.min(a.x, b.x), y1: Math.min(a.y, b.y), x2: Math.max(a.x, b.x), y2: Math.max(a.y, b.y) };
                }
                function draw(sel) {
                    var position = img.position();
                    box.css({ left: position.left + sel.x1, top: position.top + sel.y1,
                              width: sel.x2 - sel.x1, height: sel.y2 - sel.y1 }).show();
                }
                img.on('dragstart', function() { return false; });
                img.add(box).on('mousedown', function(e) {
                    start = point(e);
                    e.preventDefault();
                });
                $(document).on('mousemove', function(e) {
                    if (start) {
                        draw(area(start, point(e)));
                    }
                }).on('mouseup', function(e) {
                    if (!start) {
                        return;
                    }
                    var sel = area(start, point(e));
                    start = null;
                    sel.width = sel.x2 - sel.x1;
                    sel.height = sel.y2 - sel.y1;
                    if (sel.width > 0 && sel.height > 0 && state.options.onSelectEnd) {
                        state.options.onSelectEnd(img[0], sel);
                    }
                });
                state.draw = draw;
            }
            state.options = options;
            if (options.show) {
                state.draw(options);
            } else {
                state.box.hide();
            }
        });
    };
})(jQuery);
