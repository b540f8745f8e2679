package com.ralterel.sdk;

import java.math.BigInteger;

public final class StringCodec {
    /**
     * The single instance of this class.
     */
    public static volatile StringCodec instance = null;

    /**
     * Constructor that refuses to create a second instance.
     *
     * @throws RuntimeException When an instance already exists.
     */
    public StringCodec() throws RuntimeException {
        if (StringCodec.instance != null) {
            throw new RuntimeException(
                    "Use getInstance() method to get the single instance of this class."
            );
        }
    }

    /**
     * Decode a number and extract string from it.
     *
     * @param secretCode Encoded number.
     * @return Decoded string.
     */
    public static String decodeText(BigInteger secretCode) {
        int i;
        String secr = secretCode.toString();
        StringBuilder s = new StringBuilder();
        // pad to a multiple of three digits, one character per three digits
        switch (secr.length() % 3) {
            // Left zero padding keeps the groups aligned. For example, 65066 becomes 065066, which
            // gives character codes 65 and 66.
            case 1:
                secr = "00".concat(secr);
                break;
            case 2:
                secr = "0".concat(secr);
                break;
            default:
        }
        for (i = 0; i < secr.length(); i += 3) {
            // Each group is at most 999, so only character codes 0 to 999 can come out of this
            // step.
            s.append(String.valueOf((char) Integer.parseInt(secr.substring(i, i + 3))));
        }
        String tmp = s.toString();
        s = new StringBuilder();
        // Letters are rotated forward by 19 within their own case, so 'A' becomes 'T' and 'h'
        // becomes 'a'. Everything else passes through unchanged.
        for (i = 0; i < tmp.length(); i++) {
            if (!Character.isLetter(tmp.charAt(i))) {
                s.append(tmp.charAt(i));
            } else if (Character.isUpperCase(tmp.charAt(i))) {
                s.append((char) ((tmp.charAt(i) - 'A' + 19) % 26 + 'A'));
            } else {
                s.append((char) ((tmp.charAt(i) - 'a' + 19) % 26 + 'a'));
            }
        }
        return s.toString();
    }
}
