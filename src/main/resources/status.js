// Shows one section of the status page and reloads its attribute tables every 5 seconds.
var currentPage = null;

function selected(select) {
    return select.options[select.selectedIndex].value;
}

function showDiv(id) {
    if (currentPage != null) {
        document.getElementById(currentPage).style.display = "none";
    }
    currentPage = id;
    document.getElementById(id).style.display = "block";
}

function pageLoaded() {
    var selector = document.getElementById("pageselector");
    if (selector != null && selector.options.length > 0) {
        showDiv(selected(selector));
    }
    setInterval(reload, 5000);
}

function reload() {
    if (currentPage == null || !document.getElementById("performupdate").checked) {
        return;
    }
    var divs = document.getElementById(currentPage).getElementsByTagName("div");
    var query = "";
    for (var i = 0; i < divs.length; i++) {
        if (divs[i].className == "reloadable") {
            query += (query == "" ? "?" : "&") + "data=" + encodeURIComponent(divs[i].id);
        }
    }
    if (query == "") {
        return;
    }
    var request = new XMLHttpRequest();
    request.onreadystatechange = function() {
        if (request.readyState == 4 && request.status == 200 && request.responseXML != null) {
            var mbeans = request.responseXML.getElementsByTagName("mbean");
            var serializer = new XMLSerializer();
            for (var j = 0; j < mbeans.length; j++) {
                var target = document.getElementById(mbeans[j].getAttribute("id"));
                if (target != null) {
                    var html = "";
                    for (var k = 0; k < mbeans[j].childNodes.length; k++) {
                        html += serializer.serializeToString(mbeans[j].childNodes[k]);
                    }
                    target.innerHTML = html;
                }
            }
        }
    };
    request.open("GET", window.location.pathname + query, true);
    request.send(null);
}
