/*
 * Two constants, FULL and SUMMARY_ONLY, with no fields or methods.
 */
package app.qoe

enum class SampleMode {
    FULL,
    SUMMARY_ONLY,
}
