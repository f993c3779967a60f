/*
 * Stand-in for the PAX NeptuneLite SDK (a device): the system module, only the members that this
 * project calls.
 */
package com.pax.dal;

public interface ISys {
    /**
     * Installs a package file on the terminal: 0 when installed, a negative code when the file is no package.
     */
    int installApp(String path);
}
