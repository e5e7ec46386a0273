/*
 * Represents a login attempt's state as one of four nested subclasses, told apart by their type;
 * only Success and Failure carry data.
 */
package com.dradario.relaxoplayer.classes;

public abstract class LoginStatus {

    public static class Idle extends LoginStatus {}

    public static class Loading extends LoginStatus {}

    public static class Success extends LoginStatus {
        public final String token;
        public Success(String token) { this.token = token; }
    }

    public static class Failure extends LoginStatus {
        public final Throwable error;
        public Failure(Throwable error) { this.error = error; }
    }
}
