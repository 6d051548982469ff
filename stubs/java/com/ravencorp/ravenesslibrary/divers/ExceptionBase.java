// Stand-in for the unserved com.ravencorp.ravenesslibrary: an exception carrying the server's error code.
package com.ravencorp.ravenesslibrary.divers;

public class ExceptionBase extends Exception {
    public int codeCustom;

    public ExceptionBase(String message, int codeCustom) {
        super(message);
        this.codeCustom = codeCustom;
    }
}
