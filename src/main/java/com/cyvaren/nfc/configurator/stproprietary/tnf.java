package com.cyvaren.nfc.configurator.stproprietary;

/**
 * Declaration order fixes each constant's ordinal, so keep it when inserting values.
 */
public enum tnf {
	
		empty,
		wellknown,
		media,
		uri,
		external,
		unknow,
		unchanged, //Special value used in middle chunks of chunked NDEF records.
		rfu
	
}
