package ru.valvaza.capsutils.constants;

public class UPDATE_SERVICE_CONSTANTS {
    /**
     * Intent actions that UpdateService takes, matched by name.
     */
    public enum ACTIONS {
        INSTALL,
        PERMISSIONS
    }
}
