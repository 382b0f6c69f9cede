var info = "public, not secured";
