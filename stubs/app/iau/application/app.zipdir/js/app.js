var app = "patch 1";
