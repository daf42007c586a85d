/*
 * Gathers an ordered set of audio segments and merges them into one clip for the QCELP or AMR MIME
 * type. Each segment's bytes come from readSegment, which tries inline data first, then a
 * classpath resource path, then a numeric id looked up in memory, through the cache listener, and
 * finally in a bundled resource. concatenate stores each loaded array back into its segment, then
 * copies the first loaded segment whole and only the bodies of the rest. Subclasses supply
 * execute, and cancel sets the flag that isDone reports.
 */
package unnamed;

import java.io.InputStream;

public abstract class AudioSource implements AudioInput {
  public boolean done;
  public AudioSegment[] segments;
  
  public String mimeType;
  
  public AudioSource(AudioSegment[] segments, String mimeType) {
    super();
    this.done = false;
    this.segments = segments;
    this.mimeType = mimeType;
  }

  public abstract void execute(int value);

  public void cancel() {
    this.done = true;
  }

  public final boolean isDone() {
	  return this.done;
  }

  /**
   * Returns null for a null segment, and for a segment that has no data, no resource path and an
   * id of -1. Only the bundled-resource branch adds its bytes to the memory cache, keyed by the
   * boxed id.
   */
  public final byte[] readSegment(AudioSegment segment) throws Exception {
    if(segment == null) {
      return null;
    }
    else if(segment.data == null) {
      if(segment.resourcePath != null) {
        InputStream in = this.getClass().getResourceAsStream(segment.resourcePath);
        byte[] bytes = new byte[in.available()];
        in.read(bytes);
        return bytes;
      }
      else if(segment.id != -1) {
        byte[] bytes = null;
        Integer id = new Integer(segment.id);
        // The memory cache is checked before the listener, and a result from the listener is not
        // copied into memory here.
        if((bytes = (byte[])AudioCache.getInstance().memoryCache.get(id)) == null) {
          if((bytes = AudioCache.getInstance().listener.read(id)) == null) {
            InputStream in = this.getClass().getResourceAsStream("/telenav_audio_" + segment.id + ".amr");
            bytes = new byte[in.available()];
            in.read(bytes);
            in.close();
            AudioCache.getInstance().memoryCache.put(id, bytes);
          }
        }
        
        return bytes;
      }
      else {
        return null;
      }
    }

    return segment.data;
  }

  /**
   * MIME types are compared case-insensitively, and any type other than the two handled returns
   * null.
   */
  public final byte[] concatenate() {
    byte[] result = null;
    if(mimeType.toLowerCase().equals("audio/vnd.qcelp")) {
      int[] frames = new int[this.segments.length];
      int totalFrames=0; 
      for(int i = 0; i < this.segments.length; i++) {
        try {
        	this.segments[i].data = this.readSegment(this.segments[i]);
        	if (this.segments[i].data != null){
		        // The value at offset 190 is taken as this segment's byte count after the 194-byte
		        // header. A segment that fails to load keeps a count of 0 and is skipped below.
		        frames[i] = ByteUtil.readValue(this.segments[i].data, 190);
		        totalFrames += frames[i];
        	}
        }
        catch(Throwable e) {
          e.printStackTrace();
        }
      }
      
      // the first segment keeps its 194-byte header, the others contribute only their data
      byte[] audio = new byte[totalFrames + 194];
      int len= 0;
      for(int i = 0; i < this.segments.length; i++) {
        if(this.segments[i].data != null) {
            if(len == 0) {
                System.arraycopy(this.segments[i].data, 0, audio, len, 194 + frames[i]);
                len += (194 + frames[i]);
            }
            else {
                System.arraycopy(this.segments[i].data, 194, audio, len, frames[i]);
                len += frames[i];
            }
        }
      }

      // Example: two segments with counts 100 and 50 give a 344-byte array. The first copy takes
      // 294 bytes and the second takes 50 bytes from offset 194. The header then gets 336 at
      // offset 4, 4 (150/35) at offset 182 and 150 at offset 190.
      int audioSize = audio.length - 8;
      // update the length fields of the merged header
      try {
    	  ByteUtil.writeValue(audio, audioSize, 4);
    	  ByteUtil.writeValue(audio, totalFrames / 35, 182);
    	  ByteUtil.writeValue(audio, totalFrames, 190);
      }catch (Exception e){
    	  e.printStackTrace();
      }
      return audio;
    }
    else if(mimeType.toLowerCase().equals("audio/amr")) {
    	// Each segment adds its length minus its 6-byte header, and load failures are skipped
    	// silently. Example: segments of 106 and 56 bytes give 150, then 156 once one header is
    	// added back.
    	int len = 0;
      for(int i = 0; i < this.segments.length; i++) {
        try {
        	this.segments[i].data = this.readSegment(this.segments[i]);
        	if (this.segments[i].data != null)
        		len += (this.segments[i].data.length - 6);
        }
        catch(Exception e) {
        }
      }

      // When nothing loaded, or the segments held only headers, the result is null rather than an
      // empty clip.
      if(len <= 0) {
        return null;
      }
      
      // only the first segment keeps its 6-byte AMR header
      len += 6;

      byte[] audio = new byte[len];
      int total=0;
      for(int i = 0; i < this.segments.length; i++) {
          if(this.segments[i].data != null) {
              if(total == 0) {
                  System.arraycopy(this.segments[i].data, 0, audio, total, this.segments[i].data.length);
                  total += this.segments[i].data.length;
              }
              else {
                  System.arraycopy(this.segments[i].data, 6, audio, total, this.segments[i].data.length - 6);
                  total += (this.segments[i].data.length - 6);              }
          }
        }
      return audio;
    }

    return result;
  }
}
