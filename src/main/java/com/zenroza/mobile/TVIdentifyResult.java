/*
 * Plain data holder for a TV identification reply: status, device, codes and matching codesets.
 */
package com.zenroza.mobile;

/**
 * Models a TV identification result object.
 * 
 */
class TVIdentifyResult {
	public static class Codeset {
		String codesets;
		String keyname;
		String keyid;
		String type;
		String mfrname;

		String mfrid;
	}

	String irp;
	String obc;
	Codeset[] codesets;
	int status;
	String device;
	String[] codes;
}
