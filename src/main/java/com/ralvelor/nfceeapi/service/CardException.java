package com.ralvelor.nfceeapi.service;

/**
 * Checked exception for card-level failures. Each constructor passes its message, its cause, or
 * both straight to Exception.
 */
public class CardException extends Exception{

    private static final long mSerialVersionUID = 945149106070548293L;

    /**
     * Instantiates a new card exception.
     *
     * @param message the message
     */
    public CardException(String message) {
        super(message);
    }

    /**
     * Instantiates a new card exception.
     *
     * @param message the message
     * @param cause the cause
     */
    public CardException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * Instantiates a new card exception.
     *
     * @param cause the cause
     */
    public CardException(Throwable cause) {
        super(cause);
    }
}
