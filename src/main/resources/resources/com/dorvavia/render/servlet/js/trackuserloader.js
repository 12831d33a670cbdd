/*
 * The status frame of a tracked user (RenderStatsServlet, op=trackuser&subOp=status; its page sets userId and url,
 * the user's last page): every few seconds updatePage asks for that page's Etag and, when the user has rendered
 * another page since, reloads the frame set's stats and userPage frames.
 */
var lastEtag;

function updatePage() {
    var request = new XMLHttpRequest();
    request.open("HEAD", url, true);
    request.onload = function() {
        var etag = request.getResponseHeader("Etag");
        if (lastEtag !== undefined && etag != lastEtag && window.parent != window) {
            window.parent.document.getElementById("stats").contentWindow.location.reload();
            window.parent.document.getElementById("userPage").contentWindow.location.reload();
        }
        lastEtag = etag;
        document.getElementById("misc").textContent = "Checked " + new Date().toLocaleTimeString()
            + (etag ? ", last page " + etag : ", no page yet");
        setTimeout(updatePage, 5000);
    };
    request.send(null);
}
