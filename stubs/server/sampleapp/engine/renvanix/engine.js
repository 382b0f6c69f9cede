var engine = "5.0.12a";
