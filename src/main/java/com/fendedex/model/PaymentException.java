/*
 * A checked exception that carries only a message.
 */
package com.fendedex.model;

final class PaymentException extends Exception {
	private static final long serialVersionUID = 1L;
	public PaymentException(String msg){
		super(msg);
	}

}
