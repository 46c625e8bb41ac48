// Weex bundle: guide page (引导页)
var page = { name: "guide", title: "引导页" };
