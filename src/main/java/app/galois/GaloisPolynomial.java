package app.galois;

/**
 * A polynomial over a GaloisField; coefficients run from the highest degree to the constant term.
 */
public final class GaloisPolynomial {

  public final GaloisField field;
  public final int[] coefficients;

  /**
   * Leading zero coefficients are dropped, so the zero polynomial is {0}.
   */
  public GaloisPolynomial(GaloisField field, int[] coefficients) {
    this.field = field;
    int firstNonZero = 0;
    while (firstNonZero < coefficients.length - 1 && coefficients[firstNonZero] == 0) {
      firstNonZero++;
    }
    if (firstNonZero == 0) {
      this.coefficients = coefficients;
    } else {
      this.coefficients = new int[coefficients.length - firstNonZero];
      System.arraycopy(coefficients, firstNonZero, this.coefficients, 0, this.coefficients.length);
    }
  }
}
