package app.galois;

public final class GaloisField {

  public static final GaloisField FIELD_4201 = new GaloisField(0x1069, 4096, 1); // x^12 + x^6 + x^5 + x^3 + 1
  public static final GaloisField FIELD_1033 = new GaloisField(0x409, 1024, 1); // x^10 + x^3 + 1
  public static final GaloisField FIELD_67 = new GaloisField(0x43, 64, 1); // x^6 + x + 1
  public static final GaloisField FIELD_19 = new GaloisField(0x13, 16, 1); // x^4 + x + 1
  public static final GaloisField FIELD_285 = new GaloisField(0x11D, 256, 0); // x^8 + x^4 + x^3 + x^2 + 1
  public static final GaloisField FIELD_301 = new GaloisField(0x12D, 256, 1); // x^8 + x^5 + x^3 + x^2 + 1

  public static final GaloisField QR_CODE_FIELD = FIELD_285;
  public static final GaloisField DATA_MATRIX_FIELD = FIELD_301;

  public final int[] expTable;
  public final int[] logTable;
  public final GaloisPolynomial zeroPoly;
  public final GaloisPolynomial onePoly;
  public final int size;
  public final int primaryPolynomial;
  public final int generatorBase;

  /**
   * size must be a power of two so that size - 1 works as a bit mask. b is only stored.
   */
  public GaloisField(int primaryPolynomial, int size, int b) {
    this.primaryPolynomial = primaryPolynomial;
    this.size = size;
    this.generatorBase = b;

    expTable = new int[size];
    logTable = new int[size];
    int x = 1;
    for (int i = 0; i < size; i++) {
      expTable[i] = x;
      x <<= 1; // x = x * 2; we're assuming the generator alpha is 2
      // Reduces x by the polynomial once it leaves the field; in GF(16) with 0x13, 8 << 1 = 16 and
      // 16 ^ 0x13 = 3.
      if (x >= size) {
        x ^= primaryPolynomial;
        x &= size - 1;
      }
    }
    // Stops before size - 1 because that exponent yields 1 again, which would overwrite
    // logTable[1].
    for (int i = 0; i < size - 1; i++) {
      logTable[expTable[i]] = i;
    }
    // logTable[0] == 0 but this should never be used
    zeroPoly = new GaloisPolynomial(this, new int[] { 0 });
    onePoly = new GaloisPolynomial(this, new int[] { 1 });
  }

  /**
   * @return the monomial representing coefficient * x^degree
   */
  public GaloisPolynomial buildMonomial(int degree, int coefficient) {
    if (degree < 0) {
      throw new IllegalArgumentException();
    }
    if (coefficient == 0) {
      return zeroPoly;
    }
    // The coefficient goes at index 0 and the other degree slots stay zero.
    int[] coefficients = new int[degree + 1];
    coefficients[0] = coefficient;
    return new GaloisPolynomial(this, coefficients);
  }

  /**
   * @return multiplicative inverse of a
   */
  public int inverse(int a) {
    if (a == 0) {
      throw new ArithmeticException();
    }
    // Uses the exponent size - 1 - log a; in GF(16), a = 2 gives expTable[14].
    return expTable[size - logTable[a] - 1];
  }

  /**
   * @return product of a and b in GF(size)
   */
  public int multiply(int a, int b) {
    if (a == 0 || b == 0) {
      return 0;
    }
    // Zero has no logarithm, hence the early return. The modulo keeps the exponent sum within 0 to
    // size - 2.
    return expTable[(logTable[a] + logTable[b]) % (size - 1)];
  }

  @Override
  public String toString() {
    return "GF(0x" + Integer.toHexString(primaryPolynomial) + ',' + size + ')';
  }
}
