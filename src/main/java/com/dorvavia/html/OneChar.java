/*
 * Pairs a character name with its ISO 8859 code.
 */
package com.dorvavia.html;

class OneChar {
    String name;
    int code;

    OneChar(String name, int iso8859Code){
        this.name = name;
        code = iso8859Code;
    }
}
