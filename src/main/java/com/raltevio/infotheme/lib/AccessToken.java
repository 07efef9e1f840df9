package com.raltevio.infotheme.lib;

/** One stored site login: the site from the QR code, its access token and when it was last used. */
public class AccessToken {
    private int id;
    private String site;
    private String token;
    private String timestamp;

    public AccessToken(int id, String site, String token, String timestamp) {
        this.id = id;
        this.site = site;
        this.token = token;
        this.timestamp = timestamp;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getSite() {
        return site;
    }

    public void setSite(String site) {
        this.site = site;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }
}
