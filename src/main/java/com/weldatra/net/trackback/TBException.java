package com.weldatra.net.trackback;

/**
 * TBException 클래스
 * - TrackBack 수행시 오류를 처리한다.
 */
public class TBException extends Exception {
    
    /**
     * Carries the message for a required TrackBack field that is missing.
     */
    public TBException(String message) {
        super(message);
    }
    
}
