/*
 * Converts byte buffers into chars, either through a two-byte lookup table of 6768 entries or as
 * UTF-8, depending on ResourceConfig.hasFtBuild. The first constructor call fills the static table
 * from /dict/gbcode.dat, and later instances reuse it, so a GbDecoder must be created before
 * decodeGb is used. decodeGb passes bytes below 128 through unchanged and maps most byte pairs by
 * position into the table. It looks the remaining pairs up in a small fixed symbol list and falls
 * back to a space.
 */
package dictData;

import java.io.IOException;
import java.io.InputStream;

import localres.ResourceConfig;

public final class GbDecoder {
	/**
	 * Shared by all instances; null until the first constructor call loads it.
	 */
	private static short[] gbTable;
	 /**
	  * Byte pairs matched as lead and trail byte; the char at the same index in symbolChars is
	  * their replacement.
	  */
	 private static char[][] symbolKeys = new char[][] {
	      // 0xA1, 0xA1 ...
	      {0xA1, 0xA1}, {0xA1, 0xA2}, {0xA1, 0xA3},
	      {0xA1, 0xAA}, {0xA1, 0xAB}, {0xA1, 0xAC},
	      {0xA1, 0xAD}, {0xA1, 0xAE}, {0xA1, 0xAF},
	      {0xA1, 0xB0}, {0xA1, 0xB1}, {0xA1, 0xB2},
	      {0xA1, 0xB3}, {0xA1, 0xB4}, {0xA1, 0xB5},
	      {0xA1, 0xB6}, {0xA1, 0xB7}, {0xA1, 0xB8},
	      {0xA1, 0xB9}, {0xA1, 0xBA}, {0xA1, 0xBB},
	      {0xA1, 0xBC}, {0xA1, 0xBD}, {0xA1, 0xBE},
	      {0xA1, 0xBF}, {0xA1, 0xC0}, {0xA1, 0xC1},
	      {0xA1, 0xC2}, {0xA1, 0xC3}, {0xA1, 0xC4},
	      {0xA1, 0xC5}, {0xA1, 0xC6}, {0xA1, 0xC7},
	      {0xA1, 0xC8}, {0xA1, 0xC9}, {0xA1, 0xCA},
	      {0xA1, 0xCB}, {0xA1, 0xCC}, {0xA1, 0xCD},
	      {0xA1, 0xCE}, {0xA1, 0xCF}, {0xA1, 0xD0},
	      {0xA1, 0xD1}, {0xA1, 0xD2}, {0xA1, 0xD3},
	      {0xA1, 0xD4}, {0xA1, 0xD5}, {0xA1, 0xD6},
	      {0xA1, 0xD7}, {0xA1, 0xD8}, {0xA1, 0xD9},
	      {0xA1, 0xDA}, {0xA1, 0xDB}, {0xA1, 0xDC},
	      {0xA1, 0xDD}, {0xA1, 0xDE}, {0xA1, 0xDF},
	      {0xA1, 0xE0}, {0xA1, 0xE1}, {0xA1, 0xE2},
	      {0xA1, 0xE3}, {0xA1, 0xE4}, {0xA1, 0xE5},
	      {0xA1, 0xE6}, {0xA1, 0xE7}, {0xA1, 0xE9},
	      {0xA1, 0xEA}, {0xA1, 0xEB}, {0xA1, 0xEC},
	      {0xA1, 0xED}, {0xA1, 0xEE}, {0xA1, 0xEF},
	      {0xA1, 0xF0}, {0xA1, 0xF1}, {0xA1, 0xF2},
	      {0xA1, 0xF3}, {0xA1, 0xF4}, {0xA1, 0xF5},
	      {0xA1, 0xF6}, {0xA1, 0xF7}, {0xA1, 0xF8},
	      {0xA1, 0xF9}, {0xA1, 0xFA}, {0xA1, 0xFB},
	      {0xA1, 0xFC}, {0xA1, 0xFD},
	      // 0xA6, 0xC1 ...
	      {0xA6, 0xC1}, {0xA6, 0xC2}, {0xA6, 0xC3},
	      {0xA6, 0xC4}, {0xA6, 0xC5}, {0xA6, 0xC6},
	      {0xA6, 0xC7}, {0xA6, 0xC8}, {0xA6, 0xC9},
	      {0xA6, 0xCA}, {0xA6, 0xCB}, {0xA6, 0xCC},
	      {0xA6, 0xCD}, {0xA6, 0xCE}, {0xA6, 0xCF},
	      {0xA6, 0xD0}, {0xA6, 0xD1}, {0xA6, 0xD2},
	      {0xA6, 0xD3}, {0xA6, 0xD4}, {0xA6, 0xD5},
	      {0xA6, 0xD6}, {0xA6, 0xD7}, {0xA6, 0xD8},

	      {0xA3, 0xA8}, {0xA3, 0xA9},// （ ）

	      {0xA9, 0xA4},// ─

	      // ·
	      {0xA1, 0xA4}
	  };
	
	  private static char[] symbolChars = new char[] {
	      // 0xA1, 0xA1 ...
	      '　', '、', '。', '—', '～', '‖', '…',
	      '‘', '’', '“', '”', '〔', '〕', '〈', '〉',
	      '《', '》', '「', '」', '『', '』', '〖', '〗',
	      '【', '】', '±', '×', '÷', '∶', '∧', '∨',
	      '∑', '∏', '∪', '∩', '∈', '∷', '√', '⊥',
	      '∥', '∠', '⌒', '⊙', '∫', '∮', '≡', '≌',
	      '≈', '∽', '∝', '≠', '≮', '≯', '≤', '≥',
	      '∞', '∵', '∴', '♂', '♀', '°', '′', '″',
	      '℃', '＄', '￠', '￡', '‰', '§', '№', '☆',
	      '★', '○', '●', '◎', '◇', '◆', '□', '■',
	      '△', '▲', '※', '→', '←', '↑', '↓', 'α',
	      'β', 'γ', 'δ', 'ε', 'ζ', 'η', 'θ', 'ι',
	      'κ', 'λ', 'μ', 'ν', 'ξ', 'ο', 'π', 'ρ',
	      'σ', 'τ', 'υ', 'φ', 'χ', 'ψ', 'ω', 
	      // 0xA3, 0xA8 ...
	      '（', '）', '─', '·', 
	      };
	 
	 
	  
public GbDecoder() {
		super();
		if (GbDecoder.gbTable != null) { // 码表已加载
			return;
		}
		GbDecoder.gbTable = new short[6768];
		InputStream w=getClass().getResourceAsStream("/dict/gbcode.dat");
		try {
			
			int[] cc = { 0, 0 }; // 暂存字符

			int i = 0;

			// Each entry is two bytes with the first byte high, so the table reads 13536 bytes. An
			// IOException ends loading silently and leaves the remaining entries 0.
			for (i = 0; i < GbDecoder.gbTable.length; i++) { // 读
				cc[0] = w.read(); // 第一字节
				cc[1] = w.read(); // 第二字节
				GbDecoder.gbTable[i] = (short) (cc[0] << 8 | cc[1]);
			}
			w.close();
		} catch (IOException e) {
		}
}

/**
 * Returns the number of chars written to gbtxt, which the caller must size to hold them.
 */
public final int decode(byte[] src, int len, char[] gbtxt, int base)
{
   if(ResourceConfig.hasFtBuild){
	   return decodeUtf8(src,len,gbtxt,base);
   }else{
	   return  decodeGb(src,len,gbtxt,base);
   }
}

public final int decodeGb(byte[] src, int len, char[] gbtxt, int base) {
	int sz;
	int srcIndex = 0, gbtxtIndex = 0;
	int high, low;
	char gbc = ' ';
	  int index = 0;
	while (srcIndex < len) {
		// Bytes below 128 are one char each; any other byte starts a pair with the next byte.
		if (((high = src[srcIndex] & 0xFF)) < 128) { // 单字节对照码
			gbtxt[gbtxtIndex++] = (char) high;
			srcIndex++;
			continue;
		}
		// 双字节对照码
		low = (src[srcIndex + 1] & 0xFF);
		srcIndex += 2;

		// A 0xFE lead byte produces ';' whatever its trail byte.
		if(high == 0xFE) {
		   gbc = ';';
		   gbtxt[gbtxtIndex++] = gbc;
		   continue;
		}
		
		try{
			// The index is ((high & 0x7F) - 0x30) * 94 + (low & 0x7F) - 0x21. For example, 0xB1
			// 0xA2 gives 1 * 94 + 1 = 95, and 0xB0 0xA1 gives 0. Pairs whose index falls outside
			// the table go to the symbol list.
			if ((sz = (high & 0x7F) - 0x30) * 94 + (low & 0x7F) - 0x21 < GbDecoder.gbTable.length && sz * 94 + (low & 0x7F) - 0x21 >= 0) {
				gbc = (char) GbDecoder.gbTable[sz * 94 + (low & 0x7F) - 0x21];
				gbtxt[gbtxtIndex++] = gbc;
				continue;
			}
				
			gbc = ' ';  // 无效字符，置空格
		  // Scans the whole list without stopping, so a later matching key would replace an
		  // earlier match; no match leaves a space.
		  for(int i = 0; i < symbolKeys.length; i++) {
		     if(symbolKeys[i][0] ==  high
		      && symbolKeys[i][1] ==  low) {
		      gbc = symbolChars[i];   	
	   		
		   }
		  }
		 
		  gbtxt[gbtxtIndex++] = gbc;
		}catch(Exception e){
			System.out.println("have error");
		}
		
	}
	return (gbtxtIndex);
}


/**
 * Decodes all of src as UTF-8 and copies the chars to the start of gbtxt, returning their count.
 * If decoding throws, the error is printed and no chars are copied.
 */
public  final int decodeUtf8(byte[] src, int len, char[] gbtxt, int base)
{
	int gbtxtIndex = 0;
	 String title="";
	 try {
	      title= new String(src,"UTF-8" );
	     
	  } catch (Exception e) {
		  System.out.println("readUTF Error:" + e.toString()); 
	  }
	 char[] chars=title.toCharArray();
	 
	 for (gbtxtIndex= 0; gbtxtIndex < chars.length; gbtxtIndex++){
	     gbtxt[ gbtxtIndex]= chars[ gbtxtIndex];
	 }
	  return (gbtxtIndex);
	}



}
