interface Thresholds
{
    int[] thresholdsA = { 80, 150 };
    int[] thresholdsB = { 105, 170, 215 };
}
