/*
 * Mutable holder for an app's name, package name, enabled flag and version string, which defaults
 * to "-1".
 */
package com.samsung.intrafficreply.data;

public class ApplicationData {
    public String Name;
    public String PackageName;
    public String Version = "-1";
    public boolean Enabled;
}
