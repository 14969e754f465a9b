/*
 * Declares one enum of four outcomes: accept, or three kinds of ignore.
 */
package app.stream

enum class AdmissionDecision { ACCEPT, IGNORE_DUPLICATE, IGNORE_PERMANENT, IGNORE_TRANSIENT }
