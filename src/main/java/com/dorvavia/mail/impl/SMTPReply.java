/*
 * Holds one server reply parsed by SMTPMailTransporter.getReply; the category checks look only at
 * the first digit of code, while codeMatches tests a prefix such as "55" or "452".
 */
package com.dorvavia.mail.impl;

class SMTPReply {
    static final int POSITIVE = 50;

    static final int INTERMEDIATE_POSITIVE = 51;

    static final int TRANSIENT_NEGATIVE = 52;

    static final int PERMANENT_NEGATIVE = 53;

    String verbatim;

    String code;

    String text;

    boolean isPositive() {
        return code.charAt(0) == '2';
    }

    boolean isIntermediatePositive() {
        return code.charAt(0) == '3';
    }

    boolean isTransientNegative() {
        return code.charAt(0) == '4';
    }

    boolean isPermanentNegative() {
        return code.charAt(0) == '5';
    }

    boolean codeMatches(String codeToMatchWith) {
        return code.startsWith(codeToMatchWith);
    }
}
