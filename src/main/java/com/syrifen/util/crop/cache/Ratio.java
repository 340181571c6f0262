/*
 * Immutable pair of long numerator and denominator, compared by exact fields and not by value, so
 * 1/2 and 2/4 are unequal. hashCode folds each long to an int by XORing its two halves and
 * combines them with 31, which keeps it consistent with equals. toString prints forms such as
 * "3/4".
 */
package com.syrifen.util.crop.cache;

public class Ratio {
    private final long numerator;
    private final long denominator;

    public Ratio(long numerator, long denominator) {
        this.numerator = numerator;
        this.denominator = denominator;
    }

    public long getNumerator() {
        return this.numerator;
    }

    public long getDenominator() {
        return this.denominator;
    }

    public boolean equals(Object o) {
        boolean isEquals = false;
        if (o != null) {
            if (this == o) {
                isEquals = true;
            } else if ((o instanceof Ratio)) {
                isEquals = this.numerator == ((Ratio)o).numerator && this.denominator == ((Ratio)o).denominator;
            }
        }

        return isEquals;
    }

    public int hashCode() {
        return 31 * (int) (this.numerator ^ (this.numerator >>> 32)) + (int) (this.denominator ^ (this.denominator >>> 32));
    }

    public String toString() {
        return this.numerator + "/" + this.denominator;
    }
}
