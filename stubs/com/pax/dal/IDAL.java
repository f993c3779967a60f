/*
 * Stand-in for the PAX NeptuneLite SDK (a device): the device access layer, only the members that
 * this project calls.
 */
package com.pax.dal;

public interface IDAL {
    ISys getSys();
}
