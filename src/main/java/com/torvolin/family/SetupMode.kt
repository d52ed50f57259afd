/*
 * Lists three setup choices: personal, or normal or managed kid.
 */
package com.torvolin.family

enum class SetupMode {
    PERSONAL,
    KID_NORMAL,
    KID_MANAGED,
}
