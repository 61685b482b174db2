/*
 * Serializable record of one request: the constructor sets parameters, idws, responseType and tag,
 * while response, errorType, needToRepeat, timestamp and numError start at their defaults.
 */
package com.solvalio.android;

import java.io.Serializable;
import java.util.Map;

class eMMaRequestDetails implements Serializable
{
	private static final long serialVersionUID = 1L;
	Map<String, String> parameters;
	int idws;
	int responseType;
	String response;
	int errorType;
	boolean needToRepeat = false;
	long timestamp;
	int tag;
	int numError;
	
	eMMaRequestDetails (Map<String, String> parameters, int responseType, int idws, int tag)
	{
		this.parameters = parameters;
		this.idws = idws;
		this.responseType = responseType;
		this.tag = tag;
	}
	
	public String toString ()
	{
		return "Request (ID="+idws+") (TAG="+tag+")";
	}
}
