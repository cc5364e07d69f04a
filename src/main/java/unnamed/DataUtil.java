/*
 * Supplies small random numbers drawn from a shared pool of random bits, converts a string to and
 * from DataOutputStream's length-prefixed modified UTF-8 form, and formats a timestamp as
 * day.month hour:minute.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;

// Static helpers: random numbers, UTF data (de)serialization, date formatting.
public final class DataUtil {
	private static Random random = null;
	private static int randomSeed = 0;

	/**
	 * Half the absolute difference, rounded down by the shift: 7 and 2 give 2.
	 */
	public static int averageDistance(int a, int b) {
	    return Math.abs(a - b) >> 1;
	}

	/**
	 * Serves the low bits of randomSeed, shifts them out, and refills from Random when the shifted
	 * value would be zero. With seed 13 (binary 1101) and bits 2, 13>>>2 is 3, so the call returns
	 * 13 & 3 = 1 and keeps 3. The next 2-bit call then refills.
	 */
	public static int nextBits(int bits) {
	    if (random == null) {
	        random = new Random();
	        randomSeed = random.nextInt();
	    }
	    if (randomSeed >>> bits == 0) {
	        randomSeed = random.nextInt();
	    }
	    int result = randomSeed & powerOf(2, bits) - 1;
	    randomSeed >>>= bits;
	    return result;
	}

	private static int powerOf(int base, int exponent) {
	    int i = 1;
	    int product = exponent;
	    while (product > 0) {
	        int remaining = product - 1;
	        i *= base;
	        product = remaining;
	    }
	    return i;
	}

	/**
	 * Reduces modulo max + 1: 3 bits and max 4 map 0..7 onto 0..4. A max of -1 divides by zero.
	 */
	public static int randomInRange(int bits, int max) {
	    int n = nextBits(bits);
	    return n % (max + 1);
	}

	public static byte[] writeUtf(String text) throws IOException {
	    ByteArrayOutputStream bos = new ByteArrayOutputStream();
	    DataOutputStream dos = new DataOutputStream(bos);
	    dos.writeUTF(text);
	    byte[] result = bos.toByteArray();
	    return result;
	}

	public static String readUtf(byte[] data) throws IOException {
	    ByteArrayInputStream bais = new ByteArrayInputStream(data);
	    DataInputStream dis = new DataInputStream(bais);
	    String result = dis.readUTF();
	    return result;
	}

	/**
	 * Uses the default time zone. Month and minute are zero-padded but day and hour are not, so 5
	 * March 9:07 prints 5.03 9:07.
	 */
	public static String formatDate(long time) {
	    String out;
	    String mon;
	    Calendar cal = Calendar.getInstance();
	    cal.setTime(new Date(time));
	    int month = cal.get(Calendar.MONTH) - Calendar.JANUARY + 1;
	    if (month < 10) {
	        mon = "0" + month;
	    } else {
	        mon = String.valueOf(month);
	    }
	    int minute = cal.get(Calendar.MINUTE);
	    if (minute < 10) {
	        out = "0" + minute;
	    } else {
	        out = String.valueOf(minute);
	    }
	    int day = cal.get(Calendar.DAY_OF_MONTH);
	    int hour = cal.get(Calendar.HOUR_OF_DAY);
	    return day + "." + mon + " " + hour + ":" + out;
	}
}
