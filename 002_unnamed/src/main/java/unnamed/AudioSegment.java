package unnamed;

/**
 * One clip of a voice prompt (RouteController calls it VoiceEvent). AudioSource.readSegment takes
 * its bytes from data when set, else from the jar resource resourcePath, else by id: from
 * AudioCache's memory, then its audio store, then the jar resource of that id.
 */
public final class AudioSegment {
    /** The prompt id; -1 when the clip is given by data or resourcePath. */
    public int id = -1;
    public byte[] data;
    public String resourcePath;
}
