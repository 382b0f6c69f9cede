var secret = "secured resource";
