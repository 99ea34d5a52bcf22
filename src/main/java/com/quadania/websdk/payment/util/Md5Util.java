/*
 * Returns the MD5 digest of a string as 32 lowercase hex characters.
 */
package com.quadania.websdk.payment.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Md5Util {
    public static String md5(String str) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            // getBytes() uses the platform default charset, so non-ASCII text is hashed in that
            // encoding.
            byte[] bs = md.digest(str.getBytes());
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < bs.length; i++) {
                // The mask turns a signed byte into 0 to 255. A single hex digit gets a leading
                // zero, so byte 10 gives "0a".
                int in = bs[i] & 0xFF;
                String hex = Integer.toHexString(in);
                if (1 == hex.length()) {
                    sb.append("0" + hex);
                } else {
                    sb.append(hex);
                }
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        throw new RuntimeException("buhuifasheng");
    }

}
