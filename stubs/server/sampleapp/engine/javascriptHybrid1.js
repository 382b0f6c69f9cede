/* engine 5.0.12a, hybrid part 1 */
var hybridPart1 = true;
