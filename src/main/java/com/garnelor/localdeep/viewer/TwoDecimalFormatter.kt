/*
 * Formats a Float with two decimals in the default locale, so 3.14159 becomes "3.14".
 */
package com.garnelor.localdeep.viewer

private object TwoDecimalFormatter : (Float) -> CharSequence {
    override fun invoke(value: Float): CharSequence =
        "%.2f".format(value)
}
