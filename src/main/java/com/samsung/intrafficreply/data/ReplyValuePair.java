package com.samsung.intrafficreply.data;

//holds a reply text together with its id
public class ReplyValuePair {
    public int Id;
    public String Reply;

    public ReplyValuePair(int id, String reply) {
        Id = id;
        Reply = reply;
    }

    /**
     * Leaves Id at 0 and Reply null until the fields are set.
     */
    public ReplyValuePair() {

    }
}
