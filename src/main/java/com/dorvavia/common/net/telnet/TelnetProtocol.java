/*
 * Holds telnet byte values as int constants: control characters below 128, command codes from 239
 * to 255 ending in IAC, and option codes after the options comment.
 */
package com.dorvavia.common.net.telnet;

/**
 * Contains constants from RFC854, which specifies the telnet protocol,
 * <a href="http://tools.ietf.org/html/rfc854">RFC 854</a>.
 */
public interface TelnetProtocol {
    int CODE_NUL = 0;

    int CODE_EOT = 4;

    int CODE_BEL = 7;

    int CODE_BS = 8;

    int CODE_HT = 9;

    int CODE_LF = 10;

    int CODE_CR = 13;

    int CODE_DEL = 127;

    int CODE_EOR = 239;

    int CODE_SE = 240;

    int CODE_NOP = 241;

    int CODE_DM = 242;

    int CODE_BREAK = 243;

    int CODE_IP = 244;

    int CODE_ABORT = 245;

    int CODE_AYT = 246;

    int CODE_EC = 247;

    int CODE_EL = 248;

    int CODE_GA = 249;

    int CODE_SB = 250;

    int CODE_WILL = 251;

    int CODE_WONT = 252;

    int CODE_DO = 253;

    int CODE_DONT = 254;

    /**
     * As an int this is 255, but a Java byte holding it reads as -1, so mask incoming bytes with
     * 0xFF before comparing.
     */
    int CODE_IAC = 255;

    // TELNET options

    int OPT_ECHO = 1;

    int OPT_SGA = 3;

    int OPT_STATUS = 5;

    int OPT_TTYPE = 24;

    int OPT_EOR = 25;

    int OPT_NAWS = 31;

    int OPT_SPEED = 32;

    int OPT_REMFCTL = 33;

    int OPT_XDISP = 35;

    int OPT_NEWENV = 39;
}
