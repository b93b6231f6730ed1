/* Stand-in for Google Play services' Status, see README. */
package com.google.android.gms.common.api;

public class Status {
    public static final Status SUCCESS = new Status(0, "SUCCESS"), NOT_CONNECTED = new Status(17, "API_NOT_CONNECTED");
    private final int code;
    private final String name;

    /**
     * Private here, while the real Status's constructors are public.
     */
    private Status(int code, String name) { this.code = code; this.name = name; }

    public boolean isSuccess() { return code == 0; }

    @Override
    public String toString() { return "Status{statusCode=" + name + "}"; }
}
