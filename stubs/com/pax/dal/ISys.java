/*
 * Stand-in for the PAX NeptuneLite SDK (a device): the system module, only the members that this
 * project calls.
 */
package com.pax.dal;

public interface ISys {
    /**
     * Installs a package file: 0 when the file is a package, a negative code otherwise.
     */
    int installApp(String path);
}
