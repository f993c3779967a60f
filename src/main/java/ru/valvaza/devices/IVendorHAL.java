package ru.valvaza.devices;

import java.io.File;

/**
 * What a device vendor's layer gives: its folders, the install of a package file and its name.
 */
interface IVendorHAL {
    File getInfoDir();

    File getUpdateDir();

    boolean installApplication(File install);

    String getCurrDeviceVendor();
}
