// The script-side app object: MyApplication forwards foreground, background and network changes to it.
var app = {
    state: "",
    network: "",
    foreground: function () { this.state = "foreground"; },
    background: function () { this.state = "background"; },
    onConnectivityChange: function (status) { this.network = status; }
};
