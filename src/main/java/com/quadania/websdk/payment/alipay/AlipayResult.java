/*
 * Keeps only the text between the braces of the part starting "resultStatus="; the field stays
 * null when no part starts that way.
 */
package com.quadania.websdk.payment.alipay;

/** Alipay's answer, "resultStatus={9000};memo={...};result={...}", read for its status. */
public class AlipayResult {
    public String resultStatus;

    public AlipayResult(String raw) {
        for (String part : raw.split(";")) {
            if (part.startsWith("resultStatus=")) {
                resultStatus = part.substring(part.indexOf('{') + 1, part.lastIndexOf('}'));
            }
        }
    }
}
