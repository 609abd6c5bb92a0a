/*
 * Formats positive whole numbers as Roman numerals and parses them back, as a NumberFormat.
 * Formatting splits the number into thousands, hundreds, tens and units, using each place's letter
 * pair in the chosen table for its one and five. Parsing reads letters left to right and subtracts
 * a letter's value when the next letter is worth more. Output is lower case unless the constructor
 * asks for upper, while parsing accepts either case.
 */
package com.brarotro.tools.text;

import java.text.FieldPosition;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.ParsePosition;

import org.apache.log4j.Category;

public final class RomanFormat extends NumberFormat {

    private static final Category log = Category.getInstance(RomanFormat.class.getName());
    private static final char[] kLowers = new char[] {
            'i', 'v',
            'x', 'l',
            'c', 'd',
            'm'
    };
    private static final char[] kUppers = new char[] {
            'I', 'V',
            'X', 'L',
            'C', 'D',
            'M'
    };
    private static final long[] kValues = new long[] {
            1, 5,
            10, 50,
            100, 500,
            1000
    };
    /**
     * 7 / 2 = 3, the index of the thousands place, whose letter m has no five above it.
     */
    private static final int kLargestDigitIndex = kLowers.length / 2;

    private char[] mLetters;

    public RomanFormat() {
        this(false);
    }

    public RomanFormat(boolean upper) {
        mLetters = (upper ? kUppers : kLowers);
    }
    /**
     * Reads from the position's index, which must lie inside the text, until an unknown letter or
     * the end, and leaves the index on that letter or at the end. Example "xiji": x adds 10, i
     * adds 1 because j counts as -1, j stops the loop, so 11 is returned with index 2. Empty text
     * returns null and leaves the position unchanged.
     */
    @Override
    public Number parse(String text, ParsePosition parsePosition) {
        text = text.toLowerCase();
        int length = text.length();
        if (length == 0) {
            return null;
        }
        int index = parsePosition.getIndex();
        long value = 0;
        boolean trucking = true;
        while (trucking) {
            char c = text.charAt(index);
            long nextValue = 0;

            if (index+ 1 < length) {
                nextValue = getValueForLetter(text.charAt(index + 1));
            }
            long increment = getValueForLetter(c);
            if (increment > 0) {
                if (nextValue > increment) {
                    value -= increment;
                } else {
                    value += increment;
                }
            }
            // An unknown letter stops without advancing, so a text starting with one leaves the
            // index where it began.
            if ((increment == -1) || (++index >= text.length())) {
                trucking = false;
            }
        }
        parsePosition.setIndex(index);
        return new Long(value);
    }

    private long getValueForLetter(char c) {
        for (int i = 0; i < kLowers.length; i++) {
            if (kLowers[i] == c) {
                return kValues[i];
            }
        }
        return -1;
    }

    /**
     * The cast drops any fraction, so 3.9 formats as iii.
     */
    @Override
    public StringBuffer format(double number, StringBuffer toAppendTo, FieldPosition pos) {
        return format((long)number, toAppendTo, pos);
    }

    /**
     * Nothing is appended for zero or negative numbers. Example 1998: dividing by 1000, 100, 10
     * and 1 gives digits 1, 9, 9, 8, which become m, cm, xc, viii.
     */
    @Override
    public StringBuffer format(long number, StringBuffer toAppendTo, FieldPosition pos) {
        if (number <= 0) {
            return toAppendTo;
        }

        for (int digitIndex = kLargestDigitIndex; digitIndex>=0; digitIndex--) {
            long digitValue = kValues[digitIndex*2];

            long remainder = number % digitValue;
            long digit = (number - remainder) / digitValue;
            getLetters(digit, digitIndex, toAppendTo);
            number = remainder;
        }
        return toAppendTo;
    }


    private StringBuffer getLetters(long digit, int digitIndex, StringBuffer toAppendTo) {
        // The thousands place just repeats its letter, so 4000 gives mmmm and 14000 gives fourteen
        // m's.
        if (digitIndex >= kLargestDigitIndex) {
            return getLettersSimple(digit, digitIndex, toAppendTo);
        }
        char one = mLetters[digitIndex*2];
        char five = ' ';
        switch ((int)digit) {
            case 0:
                break;

            // For example 7 appends v, drops to 2, and the ones case adds ii.
            case 6:
            case 7:
            case 8:
                // Emit the five and fall through to add the remaining ones
                five = mLetters[digitIndex*2+1];
                toAppendTo.append(five);
                digit -= 5;

            case 1:
            case 2:
            case 3:
                for (int i = 0; i < digit; i++) {
                    toAppendTo.append(one);
                }
                break;

            // 4 appends the one letter and falls through to add the five, giving iv.
            case 4:
                toAppendTo.append(one);
            case 5:
                five = mLetters[digitIndex*2+1];
                toAppendTo.append(five);
                break;

            // 9 pairs this place's one letter with the next place's one letter, so units give ix
            // and hundreds give cm.
            case 9:
                char ten = mLetters[digitIndex*2+2];
                toAppendTo.append(one);
                toAppendTo.append(ten);
                break;
        }
        return toAppendTo;
    }

    private StringBuffer getLettersSimple(long digit, int digitIndex, StringBuffer toAppendTo) {
        char one = mLetters[digitIndex*2];
        for (long i = 0; i < digit; i++) {
            toAppendTo.append(one);
        }
        return toAppendTo;
    }

    /**
     * Logs the format and parse round trips at debug level; for "Hello!" parsing stops at index 0,
     * so NumberFormat.parse(String) throws ParseException, which is caught and logged.
     */
    public static void main(String[] args) throws Exception {
        long[] numbers = new long[] {1998, 2001, 1499, 996, 1, 10, 100, 3000, 4000, 14000};
        NumberFormat nf = new RomanFormat();
        for (int i = 0; i < numbers.length; i++) {
            long n = numbers[i];
            String s = nf.format(n);
            log.debug(n + " -> " + s + " -> " + nf.parse(s));
        }
        for (int i = 1; i <= 20; i++) {
            String s = nf.format(i);
            log.debug(i + " -> " + s + " -> " + nf.parse(s));
        }
        String[] problems = new String[] {"Hello!", "Mxcdiii", "xiji"};
        for (int i = 0; i < problems.length; i++) {
            try {
                log.debug(problems[i] + " -> " + nf.parse(problems[i]));
            } catch (ParseException pe) {
                log.debug(problems[i] + " -> " +  pe);
            }
        }
    }
}
