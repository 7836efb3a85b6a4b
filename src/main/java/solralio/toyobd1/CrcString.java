package solralio.toyobd1;

import java.util.zip.CRC32;

/**
 * Holds a payload and its CRC32. Incoming frames carry four trailing CRC bytes; ConvertToBytes
 * appends four to an outgoing raw buffer.
 */
public class CrcString {
	
	/**
	 * this is the class to deal
	 * with the exchange data string
	 * CRC features
	 * 
	 * It provides the calculation
	 * of the CRC value
	 * 
	 */
		
		private  CRC32 calculation = null;
		
		private   byte[] buffer = null;
		
		private   long[] received_crc = new long[4];
		
		int length = 0;
		
		public void FromIncomingWithCRC(int[] _buffer){
			
				int _size = _buffer.length;
				
				// Frames of four bytes or fewer are ignored, and the previous state is kept.
				if((_size-4)>0){
				
					// Here length counts the whole frame, CRC bytes included. In FromOutgoingRAW
					// it counts only the payload.
					length = _size;
					
					buffer = new byte[_size - 4];
				
					int b = 0;
					for(int i = 0; i < (_size-4); i++, b++){
						
						buffer[b] = (byte) _buffer[i];
					
					}
				
					b = 0;
				
					for(int c = _size - 4; c < _size; c++, b++){
						
						// One CRC byte per slot, most significant first, matching the shift order
						// in bytesToLong.
						received_crc[b] = _buffer[c];
						
					}
				
					calculation = new CRC32();
				
					calculation.update(buffer);
				
				}
					
			}
		
		public void FromIncomingWithCRC(byte[] _buffer){
			
			int _size = _buffer.length;
			
			if((_size-4)>0){
			
				length = _size;
				
				buffer = new byte[_size - 4];
			
				int b = 0;
				for(int i = 0; i < (_size-4); i++, b++){
					
					buffer[b] = _buffer[i];
				
				}
			
				b = 0;
			
				for(int c = _size - 4; c < _size; c++, b++){
					
					// Unsigned, so a CRC byte of 0x80 or more keeps its value
					received_crc[b] = _buffer[c] & 0xFF;
					
				}
			
				calculation = new CRC32();
			
				calculation.update(buffer);
			
			}
				
		}
		
	
		
		public void FromOutgoingRAW(byte[] _buffer){
		
			if(_buffer.length >0){
			
				length = _buffer.length; 
				
				buffer = new byte[_buffer.length];
				
				for(int i = 0; i < _buffer.length; i++){
					
					buffer[i] = _buffer[i];
					
				}
				
				calculation = new CRC32();
				
				calculation.update(buffer);
			
			}
				
		}
		
		
		//convert a long value
		//to an byte array
		public static byte[] longToBytes(long l) 
		{
			// Big-endian: 0x1234 gives result[6] = 0x12 and result[7] = 0x34, with zeros before
			// them.
			byte[] result = new byte[8];
		    
			for (int i = 7; i >= 0; i--) 
			{
				result[i] = (byte)(l & 0xFF);
		        l >>= 8;
		    }
		    
			return result;
		}
		
		//get the Bytes to be sent out by the protocol
		public byte[] ConvertToBytes(){
			
			// Needs an earlier successful From call; until then calculation is null.
			long calc_crc = calculation.getValue();
			
			byte[] crc = longToBytes(calc_crc);
			
			byte[] output = new byte[length + 4];
			
			for(int i = 0; i < length ; i++){
				
				output[i] = buffer[i];
				
			}
			
			// A CRC32 value fits in 32 bits, so only the low four bytes are sent, most significant
			// first.
			output[length] = crc[4];
			output[length + 1] = crc[5];
			output[length + 2] = crc[6];
			output[length + 3] = crc[7];
			
			return output;
			
		}
		
		private long bytesToLong(long[] i)
		{
		      long result = 0;
		      // Rebuilds big-endian: {0x12, 0x34, 0x56, 0x78} gives 0x12345678.
		      result |= (i[0] << 24);
		      result |= (i[1] << 16);
		      result |= (i[2] << 8);
		      result |= (i[3]);
		      
		      return result;
		}
		
		//check for data integrity
		//after reception
		public Boolean isValid(){
			
			Boolean b;
			
			// Returns false when no frame was ever loaded.
			if(buffer != null){
					
				long calc_crc = calculation.getValue();
				
				long byte_crc = bytesToLong(received_crc);
				
				if(byte_crc != calc_crc){
					
						b = false;
					
				}else{
					
						b = true;
					
				}
				
			}else{
				
					b = false;
				
			}
			
			return b;
			
		}

}
