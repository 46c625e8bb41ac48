// Weex bundle: main page (首页)
var page = { name: "main", title: "首页" };
