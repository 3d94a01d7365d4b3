/*
 * Fixed-point arithmetic on ints with 12 fractional bits, so one is 4096. It covers conversion to
 * and from plain integers and decimal strings, rounding multiply and divide, a Newton square root,
 * sin and cos of angles in fixed-point degrees, and an arctangent returned in degrees. Rounding
 * always adds half before shifting or dividing. The static block derives fractionDigits and
 * fractionScale from one.
 */
package unnamed;

public abstract class MathUtil {
	private static int shift;
	private static int one;
	private static int half;
	private static int fractionDigits;
	private static int fractionScale;
	private static int constShift;
	private static int radToDeg;
	private static int pi;

	static {
		shift = 12;
		one = 1 << shift;
		half = one >> 1;
		constShift = 4;
		// Each constant is shifted right by constShift, that is 4 bits, before use.
		pi = 205887 >> constShift;
		radToDeg = 3754936 >> constShift;
		fractionDigits = 0;
		fractionScale = 1;
		// For 4096 the loop runs four times (409, 40, 4, 0), giving fractionDigits = 4 and
		// fractionScale = 10000.
		for (int k = one; k != 0; ++fractionDigits) {
			k /= 10;
			fractionScale *= 10;
		}
	}

	public static final int toFixed(int value) {
		return value << shift;
	}

	/**
	 * For "1.5", the fraction is padded to "5000" and the integer part is 1. 5001 << 12 / 10000
	 * gives 2048, so the result is 6144. A leading minus sign is skipped when parsing and applied
	 * at the end.
	 */
	public static final int parseFixed(String s) {
		boolean negative = false;
		if (s.charAt(0) == '-')
			negative = true;
		int pointIndex = -1;
		String fraction = "-1";
		// Without a '.', fraction stays "-1", so the fraction term below becomes 0.
		if ((pointIndex = s.indexOf('.')) >= 0) {
			fraction = s.substring(pointIndex + 1, s.length());
			for (; fraction.length() < fractionDigits; fraction = (new StringBuffer(fraction)).append("0").toString())
				;
			if (fraction.length() > fractionDigits)
				fraction = fraction.substring(0, fractionDigits);
		} else {
			pointIndex = s.length();
		}
		long result = 0L;
		// This skips parsing when the integer part is empty, as in ".5" (0 ^ 0) or "-.5" (1 ^ 1).
		if (((negative ? 1 : 0) ^ pointIndex) != 0)
			result = Long.parseLong(s.substring(((negative ? 1 : 0) ^ 0) != 0 ? 1 : 0, pointIndex));
		long fractionValue = Long.parseLong(fraction) + 1L;
		result = (result << shift) + ((fractionValue << shift) / fractionScale);
		if (negative)
			result = -result;
		return (int) result;
	}

	/**
	 * Rounds to nearest: 6144 + 2048 >> 12 = 2.
	 */
	public static final int toInt(int value) {
		return value + half >> shift;
	}

	public static final int multiply(int left, int right) {
		// The product is taken in long, so two 12-bit fractions do not overflow before the shift
		// back.
		return (int) ((long) left * right + half >> shift);
	}

	public static final int divide(int dividend, int divisor) {
		return (int) ((((long) dividend << shift) + half) / divisor);
	}

	/**
	 * The input is fixed-point. Shifting it up once more makes the Newton root come out
	 * fixed-point too: 16384 (4.0) converges toward 8192 (2.0). Negative input throws.
	 */
	public static final int sqrt(long value) {
		if (value < 0L) {
			throw new ArithmeticException("Bad Input");
		}
		if (value == 0L)
			return 0;
		// initial guess is taken from the unscaled input
		long root = value + one >> 1;
		value <<= shift;
		value += half;
		for (int k = 0; k < 16; k++)
			root = (root + (value / root)) >> 1;

		if (root < 0L) {
			throw new ArithmeticException("Overflow");
		}
		return (int) root;
	}

	/**
	 * The angle is reduced into 0 to 360 degrees and folded into -90 to 90. Dividing by 90 then
	 * gives the fraction of a right angle, so 90 degrees becomes 4096, and the odd polynomial is
	 * evaluated in that fraction.
	 */
	public static final int sin(int k) {
		if ((k %= 360 << shift) < 0)
			k += 360 << shift;
		if (k > 90 << shift)
			if (k <= 270 << shift)
				k = (180 << shift) - k;
			else
				k = -((360 << shift) - k);
		k /= 90;
		int reducedAngle = k;
		// polynomial approximation in the square of the reduced angle
		int sq = k * k + half >> shift;
		k = ((-286 >> constShift) * sq + half >> shift) + (5209 >> constShift);
		k = (k * sq + half >> shift) - (42331 >> constShift);
		k = (k * sq + half >> shift) + (102944 >> constShift);
		k = (k * reducedAngle + half >> shift);
		return k;
	}

	public static final int cos(int angle) {
		return sin(angle + (90 << shift));
	}

	/**
	 * Forms t / sqrt(1 + t*t), strips its sign and throws above one. It evaluates a polynomial
	 * times sqrt(one - sine), subtracts that from pi >> 1, restores the sign and scales by
	 * radToDeg.
	 */
	public static final int atan(long tangent) {
		long l1 = tangent * tangent + half >> shift;
		long sine = sqrt(one + l1);
		sine = (int) (((tangent << shift) + half) / sine);
		boolean negative = false;
		if (sine < 0L) {
			negative = true;
			sine = -sine;
		}
		if (sine > one) {
			throw new ArithmeticException("Bad Input");
		}
		l1 = (((567 >> constShift) * sine + half >> shift) - (2343 >> constShift))
				* sine;
		l1 = (l1 + half >> shift) + (5549 >> constShift);
		l1 *= sine;
		l1 = (l1 + half >> shift) - (14033 >> constShift);
		l1 *= sine;
		l1 = (l1 + half >> shift) + (102943 >> constShift);
		long sqrtTerm = sqrt(one - sine);
		l1 = (pi >> 1) - ((l1 * sqrtTerm + half >> shift));
		if (negative)
			l1 = -l1;
		return (int) (((long) (int) l1 * radToDeg + half) >> shift);
	}
}
