/*
 * Key-based encoding of payload strings; decoding may fail with AdException.
 */
package com.fendedex.model;

//payload token encode/decode
interface PayloadCodec{

	public String encode(String varStr,String Key);
	public String decode(String password,String key)throws AdException;
}
