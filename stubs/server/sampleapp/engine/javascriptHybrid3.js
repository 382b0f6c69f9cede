/* engine 5.0.12a, hybrid part 3 */
var hybridPart3 = true;
