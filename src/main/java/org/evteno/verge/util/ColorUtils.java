package org.evteno.verge.util;

public class ColorUtils {

    /** Turns '&' colour and format codes, such as &a or &l, into the '§' codes the server shows. */
    public static String translate(String text) {
        return text.replaceAll("&([0-9a-fk-orA-FK-OR])", "\u00a7$1");
    }
}
