var out = document.getElementById('out');
var results = {
    name: out.attributeForName('name'),
    tag: out.tagName(),
    rootTag: document.getDocumentElement().attributeForName('id'),
    labels: document.getElementsByTagName('label').length
};
document.getElementById('list').insertInnerTML('down', '<label id="added">Added by script</label>');
results.added = document.getElementById('added').tagName();
console.log('dom page ready');
var ready = true;
