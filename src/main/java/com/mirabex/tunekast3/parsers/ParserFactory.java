package com.mirabex.tunekast3.parsers;

/**
 * Factory of the app's parsers. The video screens inject it but call none of its members.
 */
public class ParserFactory {
}
