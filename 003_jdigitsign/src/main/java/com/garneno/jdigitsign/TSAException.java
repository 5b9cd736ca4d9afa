/*
 * A checked exception whose only content is a message passed to its single constructor.
 */
package com.garneno.jdigitsign;

final class TSAException extends Exception {


    public TSAException(String msg){
        super(msg);
    }
}
