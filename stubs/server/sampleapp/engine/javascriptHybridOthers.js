/* engine 5.0.12a, other parts */
var hybridOthers = true;
