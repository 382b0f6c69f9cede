var extra = "patch 4";
