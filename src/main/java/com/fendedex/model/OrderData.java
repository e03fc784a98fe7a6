/*
 * Builds an OrderData from a Gson JsonObject and keeps only the order transaction id, the
 * transaction data and the product id. Every other listed key is still read with its expected
 * type. A value that is present but cannot be read as that type makes fromJson throw, even though
 * the value is then dropped.
 */
package com.fendedex.model;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

import java.sql.Timestamp;

final class OrderData{
	
	@SerializedName("order_txid")
	String orderTxid;
	@SerializedName("tx_data")
	String txData;
	@SerializedName("product_id")
	String productId;

	/**
	 * Absent keys leave the matching fields null; obj itself must be non-null, since has is called
	 * on it directly.
	 */
	public static OrderData fromJson(JsonObject obj) 
	{
		OrderData item = new OrderData();
		
		if( obj.has("order_txid") )
			item.orderTxid = obj.get("order_txid").getAsString();
		if( obj.has("tx_data") )
			item.txData = obj.get("tx_data").getAsString();
		if( obj.has("app_id") )
			obj.get("app_id").getAsString();
		if( obj.has("unid") )
			obj.get("unid").getAsInt();
		if( obj.has("post_status") )
			obj.get("post_status").getAsBoolean();
		if( obj.has("post_rep") )
			obj.get("post_rep").getAsString();
		if( obj.has("action_id") )
			obj.get("action_id").getAsInt();
		if( obj.has("product_id") )
			item.productId = obj.get("product_id").getAsString();
		if( obj.has("date_time") )
			obj.get("date_time").getAsString();
		if( obj.has("pay_ret") )
			obj.get("pay_ret").getAsString();
		if( obj.has("pay_channel") )
			obj.get("pay_channel").getAsInt();
		if( obj.has("created_date") )
			new Gson().fromJson(obj.get("created_date"), Timestamp.class);
		if( obj.has("post_time") )
			new Gson().fromJson(obj.get("post_time"), Timestamp.class);
		
		return item;
	}
	
	
}
