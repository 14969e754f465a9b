/*
 * Outcomes of an id update: changed, unchanged, or storage failure.
 */
package app.qoe

enum class IdUpdateResult {
    UPDATED,
    UNCHANGED,
    STORAGE_ERROR,
}
