// IF2Web: calls to the app's API (same origin, so the browser's Basic login is reused).
function api(path) {
  return fetch('/api/' + path).then(function (r) { return r.ok ? r.text() : ''; });
}

// One editable row per item 1..count: read with GET /api/KIND/N, saved with POST /api/KIND/N.
function editor(kind, idField, fields, count) {
  var table = document.getElementById('rows');
  var head = table.insertRow();
  ['Nro'].concat(fields).forEach(function (f) { head.insertCell().textContent = f; });
  function load(i) {
    if (i > count) return;
    api(kind + '/' + i).then(function (text) {
      var data = text ? JSON.parse(text) : {};
      var tr = table.insertRow();
      tr.insertCell().textContent = i;
      var inputs = {};
      fields.forEach(function (f) {
        var input = document.createElement('input');
        input.size = 8;
        input.value = data[f] || '';
        inputs[f] = input;
        tr.insertCell().appendChild(input);
      });
      var save = document.createElement('button');
      save.textContent = 'Tallenna';
      save.onclick = function () {
        var body = new URLSearchParams();
        body.append(idField, i);
        fields.forEach(function (f) { body.append(f, inputs[f].value); });
        fetch('/api/' + kind + '/' + i, {method: 'POST', body: body}).then(function (r) {
          save.textContent = r.ok ? 'Tallennettu' : 'Virhe';
        });
      };
      tr.insertCell().appendChild(save);
      load(i + 1);
    });
  }
  load(1);
}
