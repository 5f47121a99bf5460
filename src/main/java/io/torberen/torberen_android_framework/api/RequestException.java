package io.torberen.torberen_android_framework.api;

/**
 * Simple class exeption that we use to return
 * http error
 */
public class RequestException extends Exception {

    /**
     * Http code
     */
    private int code;

    /**
     * Description of the error
     */
    private String description;

    /**
     * Constructor
     *
     * @param code        Http code
     * @param description Exeption description
     */
    public RequestException(final int code, final String description) {
        // The code is -1 when no response arrived. The description is not passed to Exception, so
        // getMessage() returns null.
        this.code = code;
        this.description = description;
    }

    /**
     * @return Http code
     */
    public int getCode() {
        return this.code;
    }

    /**
     * @return Description of the error
     */
    public String getDescription() {
        return this.description;
    }
}
