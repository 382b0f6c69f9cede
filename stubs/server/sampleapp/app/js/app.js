var app = "patch 4";
