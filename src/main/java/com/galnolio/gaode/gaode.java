/*
 * Holds one eagerly created gaode instance, reachable only through getInstance.
 */
package com.galnolio.gaode;

public class gaode {

    private static gaode instance = new gaode();

    private gaode() {
    }


    public static gaode getInstance() {
        return instance;
    }
}
