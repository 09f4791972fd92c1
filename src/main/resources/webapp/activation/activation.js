// Posts to an activation servlet and shows its answer {"activated", "message": {"content", "html"}}.
function showResult(answer) {
    var result = document.getElementById('result');
    if (answer.activated) {
        result.textContent = 'The product is activated.';
    } else if (answer.message.html) {
        result.innerHTML = answer.message.content;
    } else {
        result.textContent = answer.message.content;
    }
}

function activate(url, body) {
    return fetch(url, { method: 'POST', body: body }).then(function (r) { return r.json(); }).then(showResult);
}
