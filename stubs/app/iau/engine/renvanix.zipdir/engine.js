var engine = "5.0.11a";
