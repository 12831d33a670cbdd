// The model type browser's list (model/servlet/ModelDescriptionServlet): while a name is typed in the
// search form, the list below it shows the types of that prefix (listTableUrl, set by the page).
window.onload = function() {
    var input = document.getElementById('typename');
    var list = document.getElementById('typelist');
    if (!input || !list) {
        return;
    }
    input.onkeyup = function() {
        var request = new XMLHttpRequest();
        request.onload = function() {
            list.innerHTML = request.responseText;
        };
        request.open('GET', listTableUrl + encodeURIComponent(input.value));
        request.send();
    };
};
