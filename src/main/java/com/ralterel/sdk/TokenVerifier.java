package com.ralterel.sdk;

import android.content.Context;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class TokenVerifier {
    public final Pattern UUID_PATTERN;

    public TokenVerifier() {
        // Optional braces around 8-4-4-4-12 hex groups of either case.
        this.UUID_PATTERN = Pattern.compile("^[{]?[0-9a-fA-F]{8}-([0-9a-fA-F]{4}-){3}[0-9a-fA-F]{12}[}]?$");
    }

    /**
     * Lowercase 32-char hex; BigInteger drops leading zeros, so a digest starting 0x0a would lose
     * its "0" without the padding loop. A null str throws.
     */
    public static String md5Hex(String str) {
        String check = null;
        try {
            byte[] bytesOfMessage = str.getBytes();
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] theMD5digest = md.digest(bytesOfMessage);
            BigInteger bigInt = new BigInteger(1, theMD5digest);
            check = bigInt.toString(16);

            while (check.length() < 32) {
                check = "0" + check;
            }

        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
        return check;
    }

    public final boolean verifyToken(Context context, String deviceToken, String ralterelToken) {
        String savedDeviceToken = context.getSharedPreferences("Ralterel", Context.MODE_PRIVATE)
                .getString("TOKEN", "").split(" ")[0];

        String savedRalterelToken = context.getSharedPreferences("Ralterel", Context.MODE_PRIVATE)
                .getString("TOKEN", "");
        if (savedRalterelToken.isEmpty())
            savedRalterelToken = null;
        else
            savedRalterelToken = savedRalterelToken.split(" ")[1];

        if (!md5Hex(deviceToken).equals(savedDeviceToken))
            return false;

        if (!md5Hex(ralterelToken).equals(savedRalterelToken))
            return false;

        // Both hashes must match and the token must have UUID form.
        Matcher matcher = UUID_PATTERN.matcher(ralterelToken);
        return matcher.matches();
    }
}
