package cn.jalnevo.api.entity;

import java.io.Serializable;

/**
 * Session of the signed-in user of the web service.
 */
public class UserSession implements Serializable {
    private String sessionId;
    private String nonce;

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public void setNonce(String nonce) {
        this.nonce = nonce;
    }
}
