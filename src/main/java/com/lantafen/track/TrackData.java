/*
 * Turns a raw byte frame from a card reader into a set of string fields, picking one fixed layout
 * by the frame's first byte (0x16, 0x54, 0x36, 0x46, 0x55, 0x60, 0x61 or 0x64). Most binary fields
 * become hex text through HexUtil.toHex, while name and some track blocks are read as text with
 * the platform charset. Each branch first checks a minimum length, and an empty frame or one
 * matching no branch leaves every field at its empty-string default. The package constructor
 * forwards to the private one, and toHashtable then copies the fields into a Hashtable under fixed
 * keys and writes a text dump of them to DebugLog.
 */
package com.lantafen.track;

import java.util.Hashtable;

final class TrackData {

	/**
	 * Every field starts as an empty string, so any field that a branch does not fill stays empty
	 * rather than null.
	 */
	String formatID = "";
	
	String maskedPAN = "";
	String  pan = "";
	String expiryDate = "";
	String cardholderName = ""; 
	String ksn = "";
	String serviceCode = "";
	String track1Length = "";
	String track2Length = "";
	String track3Length = "";
	String encTracks = "";
	String encTrack1 = "";
	String encTrack2 = "";
	String encTrack3 = "";
	String partialTrack = "";
	String productType = "";
	String trackEncoding = "";
	String finalMessage = "";
	String randomNumber = "";
	String encWorkingKey = "";

	/**
	 * The data array must not be null, since its length is read at once; term is used only to
	 * report a checksum mismatch in the 0x60 layout.
	 */
	private TrackData(Terminal term, byte[] data) {
		
		// Returning here keeps data[0] from being read on an empty array, which would throw.
		if(data.length == 0){
			return;
		}
		// Layout 0x16: byte 1 PAN length, 2-3 left PAN digits, 4-5 right digits, 6-7 expiry, 8-33
		// a 26-byte partial track, 34-43 KSN, 44-107 encrypted tracks, so 108 bytes is the
		// minimum.
		if(data[0] == 0x16 && data.length >= 108){
			formatID = HexUtil.toHex(data[0]);
			
			int maskedPANLength = (data[1] & 0xFF);
			
			byte[] bMaskedPAN = new byte[2];
			System.arraycopy(data, 2, bMaskedPAN, 0, bMaskedPAN.length);
			String maskedPANLeft = HexUtil.toHex(bMaskedPAN);
			
			bMaskedPAN = new byte[2];
			System.arraycopy(data, 4, bMaskedPAN, 0, bMaskedPAN.length);
			String maskedPANRight = HexUtil.toHex(bMaskedPAN);
			
			maskedPAN = maskedPANLeft;
			// The mask fills the gap between the two known parts, e.g. length 16 with left "4111"
			// and right "1111" gives 16-4-4 = 8 X's, "4111XXXXXXXX1111"; if the length is 8 or
			// less the loop does not run and only left plus right remain.
			for (int i = 0 ; i < maskedPANLength - maskedPANLeft.length() - maskedPANRight.length() ; i++){
				maskedPAN += "X";
			}
			maskedPAN += maskedPANRight;
			
			byte[] expDate = new byte[2];
			System.arraycopy(data, 6, expDate, 0, expDate.length);
			expiryDate = HexUtil.toHex(expDate);
			
			byte[] holderName = new byte[26];
			System.arraycopy(data, 8, holderName, 0, holderName.length);
			partialTrack = new String(holderName);

			// The name ends at the first '^'; without one, the whole 26-byte block, padding
			// included, becomes the name.
			int pos = partialTrack.indexOf("^");
			if (pos >= 0) {
				cardholderName = partialTrack.substring(0, pos);
			}else{
				cardholderName = partialTrack;
			}
			
			byte[] bKsn = new byte[10];
			// Offset 8+26 = 34 is the first byte after the name block.
			System.arraycopy(data, 8+26, bKsn, 0, bKsn.length);
			ksn = HexUtil.toHex(bKsn);

			byte[] baEncryptedTrack = new byte[64];
			System.arraycopy(data, 44, baEncryptedTrack, 0, baEncryptedTrack.length);
			encTracks = HexUtil.toHex(baEncryptedTrack);		
		
		}else if(data[0] == 0x54 && data.length >= 3){

			formatID = HexUtil.toHex(data[0]);
			
			// Byte 1 is not read here; byte 2 holds flags, and each set bit, from 0x80 down to
			// 0x01, adds one field in that fixed order, packed from offset 3.
			byte bFieldFlags = data[2];
			int pos = 3;
			
			// The total length is summed before any copy so a short frame returns instead of
			// throwing, e.g. flags 0xC0 need 3+6+2 = 11 bytes; each size matches the copy below it
			// (PAN is 1 length byte + 3 + 2 = 6).
			int required = pos;
			if((bFieldFlags & 0x80) != 0) required += 6;
			if((bFieldFlags & 0x40) != 0) required += 2;
			if((bFieldFlags & 0x20) != 0) required += 26;
			if((bFieldFlags & 0x10) != 0) required += 10;
			if((bFieldFlags & 0x08) != 0) required += 2;
			if((bFieldFlags & 0x04) != 0) required += 64;
			if((bFieldFlags & 0x02) != 0) required += 24;
			if((bFieldFlags & 0x01) != 0) required += 56;
			// A short frame leaves only formatID set.
			if(data.length < required){
				return;
			}
			
			if((bFieldFlags & 0x80) != 0){

				int maskedPANLength = (data[pos] & 0xFF); pos++;
				
				// Left part of PAN
				byte[] bMaskedPAN = new byte[3];
				System.arraycopy(data, pos, bMaskedPAN, 0, bMaskedPAN.length);
				pos += bMaskedPAN.length;
				String maskedPANLeft = HexUtil.toHex(bMaskedPAN);
				
				// Right part of PAN
				bMaskedPAN = new byte[2];
				System.arraycopy(data, pos, bMaskedPAN, 0, bMaskedPAN.length);
				pos += bMaskedPAN.length;
				String maskedPANRight = HexUtil.toHex(bMaskedPAN);

				maskedPAN = maskedPANLeft;
				for (int i = 0 ; i < maskedPANLength - maskedPANLeft.length() - maskedPANRight.length() ; i++){
					maskedPAN += "X";
				}
				maskedPAN += maskedPANRight;
			}
			
			if((bFieldFlags & 0x40) != 0){
				byte[] expDate = new byte[2];
				System.arraycopy(data, pos, expDate, 0, expDate.length);
				pos += expDate.length;
				expiryDate = HexUtil.toHex(expDate);
			}
			
			if((bFieldFlags & 0x20) != 0){
				// Cardholder name
				byte[] holderName = new byte[26];
				System.arraycopy(data, pos, holderName, 0, holderName.length);
				pos += holderName.length;
				cardholderName = new String(holderName);
			}
			
			if((bFieldFlags & 0x10) != 0){
				// KSN
				byte[] bKsn = new byte[10];
				System.arraycopy(data, pos, bKsn, 0, bKsn.length);
				pos += bKsn.length;
				ksn = HexUtil.toHex(bKsn);
			}				

			if((bFieldFlags & 0x08) != 0){
				// ServiceCode
				byte[] bSC = new byte[2];
				System.arraycopy(data, pos, bSC, 0, bSC.length);
				pos += bSC.length;
				// Two bytes give four hex digits, and substring(1) keeps the last three, unlike
				// the other layouts, which keep the first three.
				serviceCode = (HexUtil.toHex(bSC)).substring(1);
			}

			if((bFieldFlags & 0x04) != 0){
				// Track 1
				byte[] baEncryptedTrack = new byte[64];
				System.arraycopy(data, pos, baEncryptedTrack, 0, baEncryptedTrack.length);
				pos += baEncryptedTrack.length;
				encTrack1 = HexUtil.toHex(baEncryptedTrack);
			}
			if((bFieldFlags & 0x02) != 0){
				// Track 2
				byte[] baEncryptedTrack = new byte[24];
				System.arraycopy(data, pos, baEncryptedTrack, 0, baEncryptedTrack.length);
				pos += baEncryptedTrack.length;
				encTrack2 = HexUtil.toHex(baEncryptedTrack);
			}
			if((bFieldFlags & 0x01) != 0){
				// Track 3
				byte[] baEncryptedTrack = new byte[56];
				System.arraycopy(data, pos, baEncryptedTrack, 0, baEncryptedTrack.length);
				pos += baEncryptedTrack.length;
				encTrack3 = HexUtil.toHex(baEncryptedTrack);
			}			
		
		}else if(data[0] == 0x36 && data.length >= 167){

			formatID = HexUtil.toHex(data[0]);
			
			int maskedPANLength = (data[1] & 0xFF);
			
			// Left part of PAN
			byte[] bMaskedPAN = new byte[3];
			System.arraycopy(data, 2, bMaskedPAN, 0, bMaskedPAN.length);
			String maskedPANLeft = HexUtil.toHex(bMaskedPAN);
			
			// Right part of PAN
			bMaskedPAN = new byte[2];
			System.arraycopy(data, 5, bMaskedPAN, 0, bMaskedPAN.length);
			String maskedPANRight = HexUtil.toHex(bMaskedPAN);
			
			maskedPAN = maskedPANLeft;
			for (int i = 0 ; i < maskedPANLength - maskedPANLeft.length() - maskedPANRight.length() ; i++){
				maskedPAN += "X";
			}
			maskedPAN += maskedPANRight;
			
			byte[] expDate = new byte[2];
			System.arraycopy(data, 7, expDate, 0, expDate.length);
			expiryDate = HexUtil.toHex(expDate);
			
			// Cardholder name
			byte[] holderName = new byte[26];
			System.arraycopy(data, 9, holderName, 0, holderName.length);
			cardholderName = new String(holderName);

			// KSN
			byte[] bKsn = new byte[10];
			System.arraycopy(data, 9+26, bKsn, 0, bKsn.length);
			ksn = HexUtil.toHex(bKsn);
			
			// A length byte of 0xFF means the track is absent
			int track1Len = (data[45] == (byte)0xFF) ? 0 : (data[45] & 0xFF);
			int track2Len = (data[46] == (byte)0xFF) ? 0 : (data[46] & 0xFF);

			// The lengths are stored as decimal text, so an absent track shows as "0".
			track1Length = String.valueOf(track1Len);
			track2Length = String.valueOf(track2Len);

			byte[] baEncryptedTrack = new byte[120];
			System.arraycopy(data, 47, baEncryptedTrack, 0, baEncryptedTrack.length);
			encTracks = HexUtil.toHex(baEncryptedTrack);
		
		}else if(data[0] == 0x46 && data.length >= 182){
			formatID = HexUtil.toHex(data[0]);
			
			int panLen = (data[1] & 0xFF);

			byte[] b = new byte[10];
			System.arraycopy(data, 2, b, 0, b.length);
			// Ten bytes give 20 hex digits, and head keeps only panLen of them, e.g. 16 keeps the
			// first 16; a count above 20 keeps all 20.
			pan = head(HexUtil.toHex(b), panLen);
			
			byte[] expDate = new byte[2];
			System.arraycopy(data, 12, expDate, 0, expDate.length);
			expiryDate = HexUtil.toHex(expDate);
			
			// ksn
			byte[] ksnArray = new byte[10];
			System.arraycopy(data, 14, ksnArray, 0, ksnArray.length);
			ksn = HexUtil.toHex(ksnArray);
			
			track2Length = (data[24] & 0xFF) + "";
			track3Length = (data[25] & 0xFF) + "";
			
			byte[] baEncryptedTrack = new byte[40];
			System.arraycopy(data, 26, baEncryptedTrack, 0, baEncryptedTrack.length);
			// The block is read as text, not hex, and trimmed to a length derived from the track
			// length, e.g. 37 gives ((37+1)/2 + 1) × 2 = 40 characters.
			int encTrackLen = (((data[24] & 0xFF) + 1) / 2 + 1) << 1;
			encTrack2 = head(new String(baEncryptedTrack), encTrackLen);
			
			baEncryptedTrack = new byte[108];
			System.arraycopy(data, 66, baEncryptedTrack, 0, baEncryptedTrack.length);
			// Same rule with +2, e.g. track length 104 gives (105/2 + 2) × 2 = (52 + 2) × 2 = 108
			// characters, the full block.
			encTrackLen = (((data[25] & 0xFF) + 1) / 2 + 2) << 1;
			encTrack3 = head(new String(baEncryptedTrack), encTrackLen);
			
			byte[] bRandom = new byte[8];
			System.arraycopy(data, 174, bRandom, 0, bRandom.length);
			randomNumber = HexUtil.toHex(bRandom);
			
			// The service code is read only when the frame carries the two extra bytes after the
			// random number.
			if(data.length >= 184){
				byte[] bSC = new byte[2];
				System.arraycopy(data, 182, bSC, 0, bSC.length);
				serviceCode =  (HexUtil.toHex(bSC)).substring(0, 3);
			}
			
		}else if(data[0] == 0x55 && data.length >= 192){
			formatID = HexUtil.toHex(data[0]);
			
			// primary account number (PAN)
			int panLen = (data[1] & 0xFF);
			byte[] b = new byte[10];
			System.arraycopy(data, 2, b, 0, b.length);
			pan = head(HexUtil.toHex(b), panLen);
			
			// expiry date
			byte[] expDate = new byte[2];
			System.arraycopy(data, 12, expDate, 0, expDate.length);
			expiryDate = HexUtil.toHex(expDate);
			
			// encrypted working key
			byte[] bEncWorkKey = new byte[16];
			System.arraycopy(data, 14, bEncWorkKey, 0, bEncWorkKey.length);
			encWorkingKey = HexUtil.toHex(bEncWorkKey);
			
			// ksn
			byte[] ksnArray = new byte[16];
			System.arraycopy(data, 30, ksnArray, 0, ksnArray.length);
			ksn = HexUtil.toHex(ksnArray);
			
			track2Length = (data[46] & 0xFF) + "";
			track3Length = (data[47] & 0xFF) + "";
			
			byte[] baEncryptedTrack = new byte[40];
			System.arraycopy(data, 48, baEncryptedTrack, 0, baEncryptedTrack.length);
			encTrack2 = HexUtil.toHex(baEncryptedTrack);
			
			baEncryptedTrack = new byte[104];
			System.arraycopy(data, 88, baEncryptedTrack, 0, baEncryptedTrack.length);
			encTrack3 = HexUtil.toHex(baEncryptedTrack);
			if(data.length >= 194){
				byte[] bSC = new byte[2];
				System.arraycopy(data, 192, bSC, 0, bSC.length);
				serviceCode =  (HexUtil.toHex(bSC)).substring(0, 3);
			}
			
		}else if(data[0] == 0x60 && data.length >= 9){
			formatID = HexUtil.toHex(data[0]);
			productType = (data[1] & 0xFF)+ "";
			int bitmap = ((data[5] &0xFF) << 8) | (data[6] & 0xFF);
			// The payload is data.length-8 bytes starting at index 7, so the frame's last byte is
			// not included, e.g. a 9-byte frame gives a 1-byte payload.
			byte []bTlv =  new byte[data.length-8];
			System.arraycopy(data, 7, bTlv, 0, bTlv.length);
			// Assemble the 24-byte decryption key from masked parts
			byte [] key = new byte[24];
			// Each key byte is the XOR of the same index in two keyPart arrays, four bytes per
			// pair of classes, so the pairing and order here fix every byte of the key.
			key[0]=(byte)(TlvKeyMask.keyPart[0]^(TlvParser.keyPart[0]));
			key[1]=(byte)(TlvKeyMask.keyPart[1]^(TlvParser.keyPart[1]));
			key[2]=(byte)(TlvKeyMask.keyPart[2]^(TlvParser.keyPart[2]));
			key[3]=(byte)(TlvKeyMask.keyPart[3]^(TlvParser.keyPart[3]));
			key[4]=(byte)(HexUtil.keyPart[0]^(HexKeyMask.keyPart[0]));
			key[5]=(byte)(HexUtil.keyPart[1]^(HexKeyMask.keyPart[1]));
			key[6]=(byte)(HexUtil.keyPart[2]^(HexKeyMask.keyPart[2]));
			key[7]=(byte)(HexUtil.keyPart[3]^(HexKeyMask.keyPart[3]));
			key[8]=(byte)(Checksum.keyPart[0]^(ChecksumKeyMask.keyPart[0]));
			key[9]=(byte)(Checksum.keyPart[1]^(ChecksumKeyMask.keyPart[1]));
			key[10]=(byte)(Checksum.keyPart[2]^(ChecksumKeyMask.keyPart[2]));
			key[11]=(byte)(Checksum.keyPart[3]^(ChecksumKeyMask.keyPart[3]));
			key[12]=(byte)(LogKeyMask.keyPart[0]^(DebugLog.keyPart[0]));
			key[13]=(byte)(LogKeyMask.keyPart[1]^(DebugLog.keyPart[1]));
			key[14]=(byte)(LogKeyMask.keyPart[2]^(DebugLog.keyPart[2]));
			key[15]=(byte)(LogKeyMask.keyPart[3]^(DebugLog.keyPart[3]));
			key[16]=(byte)(KeyMaskLeft.keyPart[0]^(KeyMaskRight.keyPart[0]));
			key[17]=(byte)(KeyMaskLeft.keyPart[1]^(KeyMaskRight.keyPart[1]));
			key[18]=(byte)(KeyMaskLeft.keyPart[2]^(KeyMaskRight.keyPart[2]));
			key[19]=(byte)(KeyMaskLeft.keyPart[3]^(KeyMaskRight.keyPart[3]));
			key[20]=(byte)(Terminal.keyPart[0]^TerminalKeyMask.keyPart[0]);
			key[21]=(byte)(Terminal.keyPart[1]^TerminalKeyMask.keyPart[1]);
			key[22]=(byte)(Terminal.keyPart[2]^TerminalKeyMask.keyPart[2]);
			key[23]=(byte)(Terminal.keyPart[3]^TerminalKeyMask.keyPart[3]);
	
			// An empty result from the transform ends parsing with only formatID and productType
			// set.
			bTlv= CipherUtil.transform(bTlv, key);
			if(bTlv.length == 0){
				return;
			}
			// The last decrypted byte is a checksum over all the bytes before it; only a match
			// lets field parsing run.
			byte [] body = new byte [bTlv.length-1];
			System.arraycopy(bTlv, 0, body, 0, body.length);
			if(Checksum.compute(body)==bTlv[bTlv.length-1]){
				// j is the read offset; bitmap bits from 0x8000 downward each select one field in
				// order, and every read is checked with fits, so a short payload returns keeping
				// the fields already parsed.
				int j=0;
				int encTrack= 0;
				int tlv = 0;
				if((bitmap&0x8000)!=0){
					if(!fits(bTlv, j, 2)){
						return;
					}
					tlv = ((bTlv[j]&0xFF)<<8)| (bTlv[j+1]&0xFF);
					j=j+2;
					// The top three bits of the 16-bit word give the track mode, used later only
					// to size track 2, and bit 0x0010 picks BCD over ASCII.
					encTrack= (tlv>>>13)&0x0007;
				    if((tlv & 0x0010) == 0){
				    	trackEncoding = "ASCII";
				    }else{
				    	trackEncoding = "BCD"; 
				    }
				}
				if((bitmap&0x4000)!=0){
					if(!fits(bTlv, j, 6)){
						return;
					}
					int maskedPANLength = (bTlv[j] & 0xFF); 
					
					// Left part of PAN
					byte[] bMaskedPAN = new byte[3];
					System.arraycopy(bTlv, j+1, bMaskedPAN, 0, bMaskedPAN.length);
					String maskedPANLeft = HexUtil.toHex(bMaskedPAN);
					// A last left byte of 0xff marks an unused digit pair, so the hex is cut to
					// four digits, e.g. "4111ff" becomes "4111".
					if(maskedPANLeft.endsWith("ff")){
						 maskedPANLeft = maskedPANLeft.substring(0, 4);
					}
					
					// Right part of PAN
					bMaskedPAN = new byte[2];
					System.arraycopy(bTlv, j+4, bMaskedPAN, 0, bMaskedPAN.length);
					String maskedPANRight = HexUtil.toHex(bMaskedPAN);
	
					maskedPAN = maskedPANLeft;
					for (int i = 0 ; i < maskedPANLength - maskedPANLeft.length() - maskedPANRight.length() ; i++){
						maskedPAN += "X";
					}
					maskedPAN += maskedPANRight;
					// The field takes 6 bytes: one length byte, three left bytes and two right
					// bytes.
					j=j+6;					
				}
				if((bitmap&0x2000)!=0){
					if(!fits(bTlv, j, 2)){
						return;
					}
					byte[] expDate = new byte[2];
					System.arraycopy(bTlv, j, expDate, 0, expDate.length);
					expiryDate = HexUtil.toHex(expDate);
					j=j+expDate.length;
				}
			
				if((bitmap&0x1000)!=0){
					if(!fits(bTlv, j, 26)){
						return;
					}
					// Cardholder name
					byte[] holderName = new byte[26];
					System.arraycopy(bTlv, j, holderName, 0, holderName.length);
					cardholderName = new String(holderName);
					j=j+holderName.length;
				}
				if((bitmap&0x0800)!=0){
					if(!fits(bTlv, j, 2)){
						return;
					}
					byte[] bSC = new byte[2];
					System.arraycopy(bTlv, j, bSC, 0, bSC.length);
					serviceCode =  (HexUtil.toHex(bSC)).substring(0, 3);
					j=j+bSC.length;
				}
				if((bitmap&0x0400)!=0){
					if(!fits(bTlv, j, 1)){
						return;
					}
					int ksnLength= (bTlv[j]&0xFF);
					// The length counts hex digits, so the byte count rounds up, e.g. 20 digits
					// need 10 bytes and 19 also need 10, with substring then dropping the extra
					// digit.
					byte[] bKsn = new byte[(int)Math.ceil((double)ksnLength/2)];
					if(!fits(bTlv, j+1, bKsn.length)){
						return;
					}
					System.arraycopy(bTlv, j+1, bKsn, 0, bKsn.length);
					ksn = HexUtil.toHex(bKsn).substring(0, ksnLength);
					j=j+1+bKsn.length;
				}
				if((bitmap&0x0200)!=0){
					if(!fits(bTlv, j, 81)){
						return;
					}
					// The first byte is the track length and the next 80 bytes are the encrypted
					// track; when the bit is clear the length is set to "0" instead.
					track1Length =(bTlv[j]&0xFF)+ "";
					byte[] baEncryptedTrack = new byte[80];
					System.arraycopy(bTlv, j+1, baEncryptedTrack, 0, baEncryptedTrack.length);
					encTrack1 = HexUtil.toHex(baEncryptedTrack);
					j=j+1+baEncryptedTrack.length;
				}
				else{
					track1Length="0";
				}
				if((bitmap&0x0100)!=0){
					if(!fits(bTlv, j, 1)){
						return;
					}
					track2Length =(bTlv[j]&0xFF)+ "";
					int len;
					// Track mode 2 carries a 48-byte track 2; any other mode, including an absent
					// mode word (0), uses 40 bytes.
					if(encTrack==2){
						len=48;
					}else{
						len=40;
					}
					if(!fits(bTlv, j, 1+len)){
						return;
					}
					byte[] baEncryptedTrack = new byte[len];
					System.arraycopy(bTlv, j+1, baEncryptedTrack, 0, baEncryptedTrack.length);
					encTrack2 = HexUtil.toHex(baEncryptedTrack);
					j=j+1+baEncryptedTrack.length;
				}
				else{
					track2Length="0";
				}
				if((bitmap&0x0080)!=0){
					if(!fits(bTlv, j, 113)){
						return;
					}
					track3Length =(bTlv[j]&0xFF)+ "";
					byte[] baEncryptedTrack = new byte[112];
					System.arraycopy(bTlv, j+1, baEncryptedTrack, 0, baEncryptedTrack.length);
					encTrack3 = HexUtil.toHex(baEncryptedTrack);
					j=j+1+baEncryptedTrack.length;
				}
				else{
					track3Length="0";
				}
				if((bitmap&0x0040)!=0){
					if(!fits(bTlv, j, 11)){
						return;
					}
					// The clear PAN is the last field, so j is not advanced; one length byte and
					// 10 BCD bytes give at most 20 digits.
					int panLen = (bTlv[j] & 0xFF);
					byte[] b = new byte[10];
					System.arraycopy(bTlv, j+1, b, 0, b.length);
					pan = head(HexUtil.toHex(b), panLen);
				}
			
			}
			else{
				// A checksum mismatch is reported through the terminal, and only formatID and
				// productType stay set.
				term.errors.report(ErrorCode.CRC_ERROR);
			}
			
		}else if(data[0] == 0x61 && data.length >= 2 && data.length - 2 >= (data[1] & 0xFF)){
			formatID = HexUtil.toHex(data[0]);
			byte []bTlv =  new byte[data[1] & 0xFF];
			System.arraycopy(data, 2, bTlv, 0, bTlv.length);
			// The payload goes to TlvParser as hex text, and the values are looked up by name;
			// maskedPAN comes back as hex and is turned into bytes and then text.
			String tlvStr = HexUtil.toHex(bTlv);
			Hashtable tlv = TlvParser.parse(tlvStr);
			maskedPAN = new String(HexUtil.toBytes((String)tlv.get("maskedPAN")));
			finalMessage = (String)tlv.get("finalMessage");
			serviceCode = (String)tlv.get("serviceCode");
		}else if(data[0] == 0x64 && data.length >= 115){

			formatID = HexUtil.toHex(data[0]);
			
			int maskedPANLength = (data[1] & 0xFF);
			
			// Left part of PAN
			byte[] bMaskedPAN = new byte[3];
			System.arraycopy(data, 2, bMaskedPAN, 0, bMaskedPAN.length);
			String maskedPANLeft = HexUtil.toHex(bMaskedPAN);
			
			// Right part of PAN
			bMaskedPAN = new byte[2];
			System.arraycopy(data, 5, bMaskedPAN, 0, bMaskedPAN.length);
			String maskedPANRight = HexUtil.toHex(bMaskedPAN);
			
			maskedPAN = maskedPANLeft;
			for (int i = 0 ; i < maskedPANLength - maskedPANLeft.length() - maskedPANRight.length() ; i++){
				maskedPAN += "X";
			}
			maskedPAN += maskedPANRight;
			
			byte[] expDate = new byte[2];
			System.arraycopy(data, 7, expDate, 0, expDate.length);
			expiryDate = HexUtil.toHex(expDate);
			
			// Random Number
			byte[] bRN = new byte[8];
			System.arraycopy(data, 9, bRN, 0, bRN.length);
			randomNumber = HexUtil.toHex(bRN);
			
			// KSN
			byte[] bKsn = new byte[16];
			System.arraycopy(data, 9+8, bKsn, 0, bKsn.length);
			ksn = HexUtil.toHex(bKsn);
			
			track2Length = (data[33] & 0xFF) + "";
			track3Length = (data[34] & 0xFF) + "";
			byte[] baEncryptedTrack = new byte[24];
			System.arraycopy(data, 35, baEncryptedTrack, 0, baEncryptedTrack.length);
			encTrack2 = HexUtil.toHex(baEncryptedTrack);
			
			baEncryptedTrack = new byte[56];
			System.arraycopy(data, 59, baEncryptedTrack, 0, baEncryptedTrack.length);
			encTrack3 = HexUtil.toHex(baEncryptedTrack);
			
			// Longer frames add a service code at 115-116 and, from 127 bytes on, a clear PAN at
			// 117-126 cut to the masked PAN's length.
			if(data.length >= 117){
				byte[] bSC = new byte[2];
				System.arraycopy(data, 115, bSC, 0, bSC.length);
				serviceCode = (HexUtil.toHex(bSC)).substring(0, 3);
			}
			
			if(data.length >=127){
				byte[] b = new byte[10];
				System.arraycopy(data, 117, b, 0, b.length);
				pan = head(HexUtil.toHex(b), maskedPANLength);
			}			
		}
	}

	/**
	 * True when len bytes from off lie inside src; comparing off with src.length - len avoids
	 * overflowing off + len, e.g. length 10, off 8, len 2 passes but len 3 fails.
	 */
	private static boolean fits(byte[] src, int off, int len) {
		return off >= 0 && len >= 0 && off <= src.length - len;
	}

	/**
	 * Returns the first len characters, or the whole string if it is shorter; len must not be
	 * negative, which holds for the callers here since their lengths come from unsigned bytes.
	 */
	private static String head(String s, int len) {
		return s.substring(0, Math.min(len, s.length()));
	}

	// Package-level entry point to the private constructor
	TrackData(Terminal term, byte[] data, byte unused) {
		// The byte argument is never read; all parsing happens in the private constructor.
		this(term, data);
	}

	/**
	 * The map keys match the field names except "PAN" for pan, plus an extra "mac" key.
	 */
	static Hashtable toHashtable(TrackData trackData) {
		Hashtable hashtable = new Hashtable();
		hashtable.put("formatID", trackData.formatID);
		hashtable.put("maskedPAN", trackData.maskedPAN);
		hashtable.put("PAN", trackData.pan);
		hashtable.put("expiryDate", trackData.expiryDate);
		hashtable.put("cardholderName", trackData.cardholderName);
		hashtable.put("ksn", trackData.ksn);
		hashtable.put("serviceCode", trackData.serviceCode);
		hashtable.put("track1Length", trackData.track1Length);
		hashtable.put("track2Length", trackData.track2Length);
		hashtable.put("track3Length", trackData.track3Length);
		hashtable.put("encTracks", trackData.encTracks);
		hashtable.put("encTrack1", trackData.encTrack1);
		hashtable.put("encTrack2", trackData.encTrack2);
		hashtable.put("encTrack3", trackData.encTrack3);
		hashtable.put("partialTrack", trackData.partialTrack);
		hashtable.put("productType", trackData.productType);
		hashtable.put("trackEncoding", trackData.trackEncoding);
		hashtable.put("finalMessage", trackData.finalMessage);
		hashtable.put("randomNumber", trackData.randomNumber);
		hashtable.put("encWorkingKey", trackData.encWorkingKey);
		// No field backs "mac", so it is always an empty string.
		hashtable.put("mac", "");
		
		// The dump lists the same fields in the same order, but has no "mac" line and labels the
		// name "cardHolderName".
		String dump = "";
		dump += "formatID: " + trackData.formatID + "\n";
		dump += "maskedPAN: " + trackData.maskedPAN + "\n";
		// The clear PAN is not written to the log
		dump += "PAN: " + (trackData.pan.length() > 0 ? "(hidden)" : "") + "\n";
		dump += "expiryDate: " + trackData.expiryDate + "\n";
		dump += "cardHolderName: " + trackData.cardholderName + "\n";
		dump += "ksn: " + trackData.ksn + "\n";
		dump += "serviceCode: " + trackData.serviceCode + "\n";
		dump += "track1Length: " + trackData.track1Length + "\n";
		dump += "track2Length: " + trackData.track2Length + "\n";
		dump += "track3Length: " + trackData.track3Length + "\n";
		dump += "encTracks: " + trackData.encTracks + "\n";
		dump += "encTrack1: " + trackData.encTrack1 + "\n";
		dump += "encTrack2: " + trackData.encTrack2 + "\n";
		dump += "encTrack3: " + trackData.encTrack3 + "\n";
		dump += "partialTrack: " + trackData.partialTrack + "\n";
		dump += "productType: " + trackData.productType + "\n";
		dump += "trackEncoding: " + trackData.trackEncoding + "\n";
		dump += "finalMessage: " + trackData.finalMessage + "\n";
		dump += "randomNumber: " + trackData.randomNumber + "\n";
		dump += "encWorkingKey: " + trackData.encWorkingKey + "\n";
		// The dump is logged on every call, before the map is returned.
		DebugLog.log(dump);
		return hashtable;
	}
}
