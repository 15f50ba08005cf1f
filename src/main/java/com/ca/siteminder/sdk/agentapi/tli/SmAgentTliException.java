/*
 * Carries TLI-level failures as a SmAgentApiException subtype; each constructor passes its
 * message, cause and int reason code unchanged to the superclass constructor with the same
 * parameters, adding no state of its own.
 */
package com.ca.siteminder.sdk.agentapi.tli;

import com.ca.siteminder.sdk.agentapi.SmAgentApiException;

/**
 * TLI specific exception.
 */
public class SmAgentTliException extends SmAgentApiException {

    public SmAgentTliException() {
    }

    public SmAgentTliException(String message) {
        super(message);
    }

    public SmAgentTliException(Throwable cause) {
        super(cause);
    }

    public SmAgentTliException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * Use this form when only a reason code is known; no message or cause is set here.
     */
    public SmAgentTliException(int reasonCode) {
        super(reasonCode);
    }

    public SmAgentTliException(int reasonCode, String message) {
        super(reasonCode, message);
    }

    public SmAgentTliException(int reasonCode, Throwable cause) {
        super(reasonCode, cause);
    }

    public SmAgentTliException(int reasonCode, String message, Throwable cause) {
        super(reasonCode, message, cause);
    }
}
