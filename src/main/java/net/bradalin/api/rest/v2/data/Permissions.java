package net.bradalin.api.rest.v2.data;

/**
 * The names of the permissions in Mounts.Mount.permissions.
 */
public class Permissions {
    public enum P {
        WRITE, CREATE_LINK, CREATE_RECEIVER, MOUNT
    }
}
