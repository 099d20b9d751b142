package com.samsung.intrafficreply.data;

//major, minor and build numbers, -1 when unknown
public class Version {
    /**
     * Each part stays -1 until parsed, so a partially known version keeps -1 in its later fields.
     */
    public int Major = -1;
    public int Minor = -1;
    public int Build = -1;
}
