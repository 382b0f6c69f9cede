/* engine 5.0.12a, hybrid part 2 */
var hybridPart2 = true;
