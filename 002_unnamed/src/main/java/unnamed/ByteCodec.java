package unnamed;

/**
 * The name NetworkClient, NavigationScreen and OverlayPainter use for ByteUtil; it adds nothing.
 */
public final class ByteCodec extends ByteUtil {

    private ByteCodec() {
    }
}
