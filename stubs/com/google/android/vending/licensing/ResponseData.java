/*
 * Stand-in for Google's licensing library (served by no registry): the licence server's signed
 * answer. The server's stand-in never sends one.
 */
package com.google.android.vending.licensing;

/**
 * Empty in this stub; the library's class holds the response's parsed fields.
 */
public class ResponseData {
}
