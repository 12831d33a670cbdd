// Draws the chart data of the metrics servlet (mode=data: <series> of x labels, one <graph> of values each)
// as rows of bars; dataUrl is set by the page that includes this script. Values with a url (the list of keys,
// Amcharts.toXML) have HTML labels, links to javascript:selectItem('key'), and selectItem draws that key's
// distribution instead (the page's keyUrl with the key).
function drawChart(url) {
    var request = new XMLHttpRequest();
    request.open("GET", url, false);
    request.send(null);
    var xml = new DOMParser().parseFromString(request.responseText, "text/xml");
    var chart = document.getElementById("chart");
    chart.innerHTML = "";
    var labels = {};
    var series = xml.getElementsByTagName("series")[0].getElementsByTagName("value");
    for (var i = 0; i < series.length; i++) {
        labels[series[i].getAttribute("xid")] = series[i].textContent;
    }
    var graphs = xml.getElementsByTagName("graph");
    for (var g = 0; g < graphs.length; g++) {
        var values = graphs[g].getElementsByTagName("value");
        var max = 1;
        for (var v = 0; v < values.length; v++) {
            max = Math.max(max, parseFloat(values[v].textContent));
        }
        var table = document.createElement("table");
        table.setAttribute("class", "graph");
        table.insertRow(-1).insertCell(-1).textContent = graphs[g].getAttribute("title");
        for (var v = 0; v < values.length; v++) {
            var row = table.insertRow(-1);
            var label = row.insertCell(-1);
            if (values[v].getAttribute("url")) {
                label.innerHTML = labels[values[v].getAttribute("xid")];
            } else {
                label.textContent = labels[values[v].getAttribute("xid")];
            }
            var bar = document.createElement("div");
            bar.style.background = "#49c";
            bar.style.height = "10px";
            bar.style.width = Math.round(400 * parseFloat(values[v].textContent) / max) + "px";
            bar.title = values[v].getAttribute("description") || "";
            row.insertCell(-1).appendChild(bar);
            row.insertCell(-1).textContent = values[v].textContent;
        }
        chart.appendChild(table);
    }
    var texts = xml.getElementsByTagName("text");
    for (var t = 0; t < texts.length; t++) {
        var p = document.createElement("p");
        p.innerHTML = texts[t].textContent;
        chart.appendChild(p);
    }
}

function selectItem(key) {
    drawChart(keyUrl + "&key=" + encodeURIComponent(key));
}

drawChart(dataUrl);
