// Stand-in for the LLM gateway client's FixedPrecisionFloat (credit amounts): only what this
// project calls. A decimal number, kept without trailing zeros.
package ai.grazie.utils.mpp.number

import java.math.BigDecimal

class FixedPrecisionFloat(value: BigDecimal) {
  val value: BigDecimal = value.stripTrailingZeros()

  operator fun plus(other: FixedPrecisionFloat): FixedPrecisionFloat = FixedPrecisionFloat(value + other.value)

  override fun equals(other: Any?): Boolean = other is FixedPrecisionFloat && other.value.compareTo(value) == 0

  override fun hashCode(): Int = value.hashCode()

  override fun toString(): String = value.toPlainString()

  companion object {
    val ZERO: FixedPrecisionFloat = FixedPrecisionFloat(BigDecimal.ZERO)
  }
}
