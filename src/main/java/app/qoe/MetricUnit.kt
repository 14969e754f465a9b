/*
 * Units of a metric value: milliseconds or percent.
 */
package app.qoe

enum class MetricUnit {
    MS,
    PERCENT,
}
