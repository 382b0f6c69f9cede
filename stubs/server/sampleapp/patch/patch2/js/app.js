var app = "patch 2";
