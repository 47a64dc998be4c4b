package com.cyvaren.nfc.configurator.nfc;

import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.util.Log;

import com.cyvaren.nfc.configurator.stproprietary.NDEFSimplifiedMessage;
import com.cyvaren.nfc.configurator.stproprietary.NDEFSimplifiedMessageType;
import com.cyvaren.nfc.configurator.stproprietary.stnfcndefhandler;
import com.cyvaren.nfc.configurator.stproprietary.tnf;

import java.nio.charset.Charset;
import java.util.Arrays;

public class NDEFLovatoMessage extends NDEFSimplifiedMessage {

    //status values for M24SR protect and parameter buffer
    public static final byte BP_WRITE_ENDED = (0x0022);
    public static final byte BP_WRITE_IN_PROGRESS = (0x0011);
    public static final byte BP_READ_BY_MICRO = (0x0033);
	//Lovato value format
	private static final String ndefLovatoDataId = "lovato_data_id";
	private static final byte[] lovatoSlaveIdType = { 'I', 'D' };
	private static final byte[] lovatoMapType = { 'M', 'P' };
	private static final byte[] lovatoBufferValuesType = { 'B', 'P' };
	private static final byte[] lovatoProtectType = { 'P', 'R' };
	private static final byte[] lovatoSerialNumberType = { 'S', 'N' };


	private String _Text;

	private byte[] slaveId;
	private byte[] parametersMap;
	private byte[] parametersBuf;
	private byte[] protectBuf;
	private byte[] serialNumberBuf;
	private int idOffsetBP;
	private int bpPayloadOffset;
	private int prPayloadOffset;
	public byte[] getSlaveId() {return slaveId;}
	public byte[] getParametersMap() {
		return parametersMap;
	}
	public byte[] getParametersBuf() {
		return parametersBuf;
	}
	public void setProtectBuf(byte[] protectBuf){this.protectBuf = protectBuf;}
	public byte[] getProtectBuf(){return protectBuf;}
	public void setParametersBuf(byte[] parametersBuf) {
		this.parametersBuf = parametersBuf;
	}
	public int getIdOffsetBP(){return idOffsetBP;}
	public int getBpPayloadOffset() {
		return bpPayloadOffset;
	}
	public int getPrPayloadOffset(){return prPayloadOffset;}

	public byte[] getSerialNumberBuf() {return serialNumberBuf;}


	/**
	 * Create a NDEF Simplified Message for Lovato slave Id value format
	 */
	public NDEFLovatoMessage() {
		super(NDEFSimplifiedMessageType.NDEF_SIMPLE_MSG_TYPE_LOVATO);

	}

	/**
	 * Check that this NDEFMessage is the Lovato NDEF message
	 *
	 * @param typeFormat
	 *            the record Format of the tested NDef message
	 * @param type
	 *            parameter of the first tested NDEF message
	 * @return true if first record of first tested NDEF message is a Lovato
	 *         NDEF message, false else
	 */
	public static boolean isSimplifiedMessage(tnf typeFormat, byte type[]) {

		// Only the slave id type "ID" marks a Lovato message, and only as an external type record.
		if (typeFormat == tnf.external && Arrays.equals(type, lovatoSlaveIdType)) {

			return true;
        } else {

			return false;
		}

	}

	/**
	 * Get NDEF formated message from this Lovato message
	 *
	 * @return Android NDef Message
	 */
	public NdefMessage getNDEFMessage() {
		NdefMessage msg = null;

		// Without text no message is built and null is returned; callers must check for null.
		if (_Text == null) {
			Log.v(this.getClass().getName(),"Error in NDEF msg creation: No input Text");
		}
		else {

			// The text becomes the payload bytes in the platform default charset, while
			// setNDEFMessage decodes payloads as UTF-8.
			NdefRecord lovatoRecord = new NdefRecord(NdefRecord.TNF_EXTERNAL_TYPE, "cyvaren.com:m24srconfigurator".getBytes(), ndefLovatoDataId.getBytes(), _Text.getBytes());
			NdefRecord applicationRecord = NdefRecord.createApplicationRecord("com.cyvaren.m24srconfigurator");
			msg = new NdefMessage(new NdefRecord[] { lovatoRecord,applicationRecord});

		}
		return msg;
	}

	/**
	 * Set this message from the ST NDEF Handler. Extract the Lovato records
	 * (slave id, protect, map, parameter buffer, serial number) and the
	 * offsets of the protect and parameter buffer payloads; _Text collects
	 * every payload as UTF-8, each followed by ':'
	 *
	 * @param ndefHandler
	 *            STAndroid NDef Handler
	 */
	public void setNDEFMessage(stnfcndefhandler ndefHandler) {
		// Reset so that text from a previously read handler is not kept; the buffer fields are
		// only overwritten when their record type is found again.
		_Text = "";
		// Record count is taken from message index 0, so only the first NDEF message is scanned.
		for(int nbRecord = 0; nbRecord < ndefHandler.getRecordNb(0); nbRecord++) {
			if(Arrays.equals(ndefHandler.gettype(nbRecord), lovatoSlaveIdType)) {
				slaveId = ndefHandler.getpayload(nbRecord);
			}
			else if(Arrays.equals(ndefHandler.gettype(nbRecord), lovatoProtectType)) {
				protectBuf = ndefHandler.getpayload(nbRecord);
				// Header is flag byte plus type length byte plus payload length, which takes 1
				// byte in a short record and 4 otherwise; idStart here is the payload length size.
				int idStart = 4;
				if(ndefHandler.isashortrecord(nbRecord)){
					idStart = 1;
				}
				// Adds flag and type length bytes, then the ID length byte when present.
				prPayloadOffset = idStart + 2;
				if(ndefHandler.isIDpresent(nbRecord)){
					prPayloadOffset = prPayloadOffset + 1;
				}
				prPayloadOffset = prPayloadOffset + ndefHandler.gettypelength(nbRecord);
				// Sizes of all earlier records are added, making the offset relative to the start
				// of the NDEF message.
				for(int idTypeOffset = 0; idTypeOffset < nbRecord ; idTypeOffset++) {
					prPayloadOffset = prPayloadOffset + ndefHandler.getRecordSize(idTypeOffset);
				}
				// Example: first record, short, no ID, type "PR": 1+2+2+0 = 5.
				prPayloadOffset = prPayloadOffset + ndefHandler.getIDlength(nbRecord);

			}
			else if(Arrays.equals(ndefHandler.gettype(nbRecord), lovatoMapType)) {
				parametersMap = ndefHandler.getpayload(nbRecord);
			}
			else if(Arrays.equals(ndefHandler.gettype(nbRecord), lovatoBufferValuesType)) {
				parametersBuf = ndefHandler.getpayload(nbRecord);
				int idStart = 4;
				if(ndefHandler.isashortrecord(nbRecord)){
					idStart = 1;
				}
				idOffsetBP = idStart + 2;
				if(ndefHandler.isIDpresent(nbRecord)){
					idOffsetBP = idOffsetBP + 1;
				}
				idOffsetBP = idOffsetBP + ndefHandler.gettypelength(nbRecord);
				for(int idTypeOffset = 0; idTypeOffset < nbRecord ; idTypeOffset++) {
					idOffsetBP = idOffsetBP + ndefHandler.getRecordSize(idTypeOffset);
				}
				// idOffsetBP stops before the ID bytes, so it points at the ID field;
				// bpPayloadOffset adds the ID length to reach the payload.
				bpPayloadOffset = idOffsetBP + ndefHandler.getIDlength(nbRecord);
			}else if(Arrays.equals(ndefHandler.gettype(nbRecord), lovatoSerialNumberType)) {
				serialNumberBuf = ndefHandler.getpayload(nbRecord);
			}

			byte[] payload = ndefHandler.getpayload(nbRecord);
			if(payload != null){
				String utf8Text = new String(payload, Charset.forName("UTF-8"));
				// Every record payload, known type or not, is appended with a trailing ':'
				// separator.
				_Text = _Text+utf8Text+":";
			}

		}
	}

	/**
	 * Update ST NDEF Handler from the NDEFSimplifiedMessage format
	 *
	 * @param ndefHandler
	 *            STAndroid NDef Handler
	 */
	public void updateSTNDEFMessage(stnfcndefhandler ndefHandler) {

		ndefHandler.setNdefLovato(_Text, "com.cyvaren.m24srconfigurator");

	}

	/**
	 * Get the text as String format
	 *
	 * @return the Text
	 */
	public String getText() {
		return _Text;
	}

	/**
	 * Set the Text
	 *
	 * @param input
	 *            the Text
	 */
	public void setText(String input) {
		_Text = input;
	}

}
