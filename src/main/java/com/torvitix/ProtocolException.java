package com.torvitix;

public class ProtocolException
       extends Exception {

       /**
        * Constructor.
        */
       public ProtocolException() {
       }

       /**
        * Constructor.
        * @param message  The error message.
        */
       public ProtocolException(String message) {
              super(message);
       }

       /**
        * Constructor.
        * @param message  The error message.
        * @param cause    The inner exception.
        */
       public ProtocolException(String message, Throwable cause) {
              super(message, cause);
       }

       /**
        * Constructor.
        * @param cause    The inner exception.
        */
       public ProtocolException(Throwable cause) {
              super(cause);
       }
}
