/**
 * Constant Y positions: two for option labels, three for option rows.
 */
interface Thresholds
{
    int[] optionLabelY = { 80, 150 };
    int[] optionRowY = { 105, 170, 215 };
}
