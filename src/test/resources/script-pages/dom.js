var out = document.getElementById('out');
var results = {
    name: out.attributeForName('name'),
    tag: out.tagName(),
    rootTag: document.getDocumentElement().attributeForName('id'),
    labels: document.getElementsByTagName('label').length
};
function addLabel() {
    document.getElementById('list').insertInnerTML('down', '<label id="added">Added by script</label>');
    return document.getElementById('added').tagName();
}
var ready = true;
