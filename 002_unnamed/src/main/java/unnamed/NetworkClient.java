/*
 * Sends request frames to a server and returns the reply bytes, choosing HTTP through a gateway
 * proxy, a fresh socket per request, or a pooled socket per slot. request picks the transport from
 * directMode, keepAlive and req.flags, and every transport writes with writeFrame and reads with
 * readFrame, which hands marker-tagged replies to readChunks. Per-slot connections and streams
 * live in arrays guarded by streamsLock and must be allocated by initStreams before request or
 * closeAll touches them. Static fields hold the connection in use so closeCurrent can close it
 * from another thread, and most failures return null after asking RequestManager to resume its
 * queue.
 */
package unnamed;

import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.ContentConnection;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.InputConnection;
import javax.microedition.io.OutputConnection;
import javax.microedition.io.SocketConnection;
import javax.microedition.io.StreamConnection;

// Network request executor

public final class NetworkClient {

	/**
	 * Number of ports nextPort cycles through above RequestManager.backupPort; it must be at least
	 * 1 because nextPort takes a remainder by it.
	 */
	public static int poolSize = 1;
	/**
	 * Number of slots initStreams allocates, so a valid streamIndex for request runs from 0 to
	 * streamCount - 1.
	 */
	public static int streamCount = 1;
	/**
	 * Position in the port rotation, read and advanced only under rotationLock.
	 */
	private int rotation = 0;
	public WorkerPool connectionPool = null;
	/**
	 * The pooled socket for each slot, filled by connectSocket; the three arrays stay aligned by
	 * index and are changed only under streamsLock.
	 */
	private StreamConnection[] connections = null;
	private OutputStream[] outputStreams = null;
	private InputStream[] inputStreams = null;
	/**
	 * The connection and streams of the transfer in progress, shared by every instance; each
	 * transport overwrites them when it starts so closeCurrent can reach them.
	 */
	private static HttpConnection httpConnection = null;
	private static OutputStream currentOutput = null;
	private static InputStream currentInput = null;

	private static SocketConnection socketConnection = null;

	private Object rotationLock = new Object();
	private Object streamsLock = new Object();

	/**
	 * When false, a request whose flags are -1 reuses its slot's pooled socket; every other
	 * non-direct request opens a one-shot socket.
	 */
	public static boolean keepAlive = true;
	/**
	 * Selects HTTP and also changes framing: when set, writeFrame sends no length header and
	 * readFrame takes the length from contentLength.
	 */
	public static boolean directMode = false;
	/**
	 * Length reported by the last HTTP reply; readFrame reads this many bytes in direct mode.
	 */
	public static long contentLength = 0L;
	/**
	 * Allows httpRequest one retry on a text reply; request resets it to true for each direct-mode
	 * call.
	 */
	private boolean firstAttempt = true;
	public boolean textContent = false;
	/**
	 * Encoding text of the last text reply, or empty when the last reply was not text.
	 */
	public static String lastTextBody = "";
	/**
	 * Running count of bytes consumed by readChunks, reset at the start of each call.
	 */
	private static int bytesRead = 0;
	/**
	 * A reply whose first four bytes match any of these three values is read as chunks.
	 */
	private static int frameMarkerA = 983276845;
	private static int frameMarkerB = 983276846;
	private static int frameMarkerC = 983276847;

	// Allocates the per-stream connection slots and the worker pool.
	public final boolean initStreams() {
		try {
			synchronized ( streamsLock ) {

				connections = new StreamConnection[ streamCount ];
				outputStreams = new OutputStream[ streamCount ];
				inputStreams = new InputStream[ streamCount ];

			}
			// The worker pool is sized to match the number of slots; any failure here is reported
			// as false, not thrown.
			connectionPool = new WorkerPool( streamCount );
			return true;
		} catch ( Exception _ex ) {
			return false;
		}
	}

	// Opens a pooled socket to host for the given slot and sends a handshake
	// made of a fixed id and the current 15-minute period. Returns the port
	// that answered, -1 if no reply came, -2 on error.
	private int connectSocket( String host, int slot, int attempts, PendingRequest req ) {
		TxNode node = new TxNode();
		node.setValue( 110496L );

		node.setValue( System.currentTimeMillis() / 900000L );
		byte[] result = TxNode.encode( node );

		byte[] body = null;
		int port = -1;
		// Each attempt takes the next port from the rotation, so retries try different ports; a
		// reply ends the loop with port still holding the one that answered.
		for ( int k = 0; k < attempts; k++ ) {

			try {

				port = nextPort();
				String url = new StringBuffer().append( "socket://" ).append( host )
						.append( ":" ).append( port ).toString();
				// The slot arrays are filled before the handshake, so a slot whose handshake gets
				// no reply still holds an open socket until request closes it with closeAt.
				socketConnection = (SocketConnection) Connector.open( url, Connector.READ_WRITE, true );
				currentOutput = ( (OutputConnection) socketConnection ).openOutputStream();
				currentInput = ( (InputConnection) socketConnection ).openInputStream();
				synchronized ( streamsLock ) {

					connections[ slot ] = socketConnection;
					outputStreams[ slot ] = currentOutput;
					inputStreams[ slot ] = currentInput;
				}
				boolean writeOK;
				if ( writeOK = writeFrame( currentOutput, result, null ) ) {
					body = readFrame( currentInput, req );
				}
				if ( body != null )
					break;
			} catch ( Exception _ex ) {
				RequestManager.resumeQueue();
				return -2; // abort retrying
			}
		}
		if ( body == null )
			return -1;
		return port;
	}

	// Next port in the pool: each call walks one port up from the base port,
	// wrapping at poolSize. Serialized by rotationLock so concurrent
	// connectors do not collide on the same port.
	private int nextPort() {
		// Example with poolSize 3: successive calls return backupPort + 0, + 1, + 2, then rotation
		// resets and the next call gives + 0 again.
		int port = 0;
		synchronized ( rotationLock ) {

			if ( rotation >= poolSize )
				rotation = 0;
			port = RequestManager.backupPort + ( rotation % poolSize );
			rotation++;
			return port;
		}
	}

	// Sends one request frame and returns the raw reply bytes (null on
	// failure). Direct mode goes over HTTP; otherwise a pooled socket is used
	// when enabled, falling back to a one-shot socket when it fails.
	public final byte[] request( byte[] payload, int streamIndex, PendingRequest req ) {
		if ( directMode ) {
			firstAttempt = true;
			textContent = false;
			return httpRequest( payload, streamIndex, req );
		}

		// The pooled path runs only when keepAlive is off and the request names no port (flags
		// -1).
		if ( !keepAlive && req.flags == -1 ) {
			byte[] reply = null;
			StreamConnection connection;
			synchronized ( streamsLock ) {
				connection = connections[ streamIndex ];
			}
			if ( req.cancelled )
				return null;
			// A slot with no socket gets a new one, with a single handshake attempt to the
			// request's host.
			if ( connection == null ) {
				int connectResult = connectSocket( req.url, streamIndex, 1, req );
				if ( req.cancelled )
					return null;
				// No handshake reply: close the half-open slot and send once over a one-shot
				// socket on the server port instead.
				if ( connectResult == -1 ) {
					closeAt( streamIndex );
					return socketRequest( payload, req );
				}
				if ( connectResult == -2 )
					return null; // abort (RequestManager already asked resume)
			}
			currentOutput = null;
			currentInput = null;
			// The streams are read again from the slot arrays because connectSocket may just have
			// filled them and the shared current fields may have been changed by another request.
			synchronized ( streamsLock ) {
				currentOutput = outputStreams[ streamIndex ];
				currentInput = inputStreams[ streamIndex ];
			}
			if ( currentOutput != null && currentInput != null ) {
				if ( req.cancelled )
					return null;
				boolean sent;
				if ( sent = writeFrame( currentOutput, payload, req ) ) {
					reply = readFrame( currentInput, req );
				}
			}
			if ( req.cancelled )
				return null;
			// A failed write or read drops the slot, so the next call handshakes again, and this
			// request is retried once over a one-shot socket.
			if ( reply == null ) {
				closeAt( streamIndex );
				return socketRequest( payload, req );
			}
			return reply;
		}
		return socketRequest( payload, req );
	}

	// HTTP transport through the gateway proxy: POST for bodies of 5 or more
	// bytes, GET otherwise. A text reply on the first attempt is retried once;
	// for text replies the content type is kept and the body is trimmed to the
	// content length.
	private byte[] httpRequest( byte[] body, int portIndex, PendingRequest req ) {
		lastTextBody = "";

		if ( req.cancelled )
			return null;
		String urlPrefix = "http://";
		// The port defaults to RequestManager.maxRequestId and a flag other than -1 overrides it;
		// when the port is 9999999, req.url is used unchanged as the whole URL.
		int port = RequestManager.maxRequestId;

		if ( req.flags != -1 ) {
			port = req.flags;
		}
		String url = port == 9999999 ? req.url
				: ( urlPrefix + req.url + ":" + port );
		boolean isSimpleGet = false;
		byte[] result = null;
		httpConnection = null;
		currentOutput = null;
		currentInput = null;

		try {

			url = url.trim();
			int length = 0;
			if ( body != null )
				length = body.length;
			// A null, empty or one-byte body is not sent; the length becomes 0, which openHttp
			// turns into a GET.
			if ( length <= 1 ) {
				isSimpleGet = true;
				length = 0;
			}

			httpConnection = openHttp( url, length );

			currentOutput = ( (OutputConnection) httpConnection )
					.openOutputStream();
			boolean ok = true;
			if ( length > 0 ) {
				ok = writeFrame( currentOutput, body, req );
			}
			if ( !ok )
				return result;
			int respCode = httpConnection.getResponseCode();
			currentInput = ( (InputConnection) httpConnection ).openInputStream();
			// One redirect is followed: the location header replaces the URL and the new
			// connection is opened directly rather than through the proxy; a second redirect fails
			// the non-200 check.
			if ( respCode == 301 || respCode == 302 ) {
				String header = httpConnection.getHeaderField( "location" );
				( (Connection) httpConnection ).close();
				httpConnection = null;
				url = header;
				httpConnection = (HttpConnection) Connector.open( url, Connector.READ_WRITE, true );
				currentInput = ( (InputConnection) httpConnection ).openInputStream();
				respCode = httpConnection.getResponseCode();
			}
			// Any status other than 200 gives null.
			if ( respCode != 200 )
				return result;
			String type;
			// A reply with no Content-Type header falls through to the final return of null.
			if ( ( type = httpConnection.getHeaderField( "Content-Type" ) ) != null ) {
				if ( type.indexOf( "text" ) >= 0 ) {
					textContent = true;
					// The first request with a real body that gets a text reply is sent again
					// once; firstAttempt stays false, so the retry's text reply is accepted with
					// textContent true.
					if ( !isSimpleGet && firstAttempt ) {
						textContent = false;
						firstAttempt = false;
						return httpRequest( body, portIndex, req );
					}
				}
				contentLength = ( (ContentConnection) httpConnection ).getLength();
				result = readFrame( currentInput, req );
				if ( textContent ) {
					lastTextBody = getCharset( httpConnection );
					// Keeps only the first contentLength bytes when the result is longer, e.g. 120
					// bytes of a 200-byte result.
					if ( result != null && contentLength < result.length ) {
						byte[] shrunk = new byte[ (int) contentLength ];
						System.arraycopy( result, 0, shrunk, 0, (int) contentLength );
						result = shrunk;
					}
				}
				if ( result == null )
					closeCurrent();

				return result;
			}
		} catch ( Exception _ex ) {
			RequestManager.resumeQueue();
			closeCurrent();
			return null;
		}
		return null;

	}

	// Opens the URL through the gateway proxy, passing the real host in the
	// X-Online-Host header.
	private static HttpConnection openHttp( String url, int contentLen ) throws Exception {

		int q = url.indexOf( "//" ) + 2;
		String prefix = url.substring( 0, q );
		int qs = url.indexOf( "/", q );
		String host = url.substring( q, qs );
		String rest = url.substring( qs + 1 );

		// The request goes to the fixed proxy address, while the real host travels in the
		// X-Online-Host header.
		String targetUrl = prefix + "10.0.0.172:80" + "/" + rest;

		HttpConnection conn = (HttpConnection) Connector.open( targetUrl, Connector.READ_WRITE, true );
		conn.setRequestProperty( "X-Online-Host", host );
		conn.setRequestProperty( "Content-Length", "" + contentLen );
		// Bodies under 5 bytes go as GET, larger ones as POST with a Via header.
		if ( contentLen < 5 ) {
			conn.setRequestMethod( "GET" );
		} else {
			conn.setRequestProperty( "Via", "HTTP/1.1" );
			conn.setRequestMethod( "POST" );
		}
		conn.setRequestProperty( "Accept", "image/jpeg,*/*" );
		return conn;

	}

	// One-shot socket transport: opens a fresh socket, sends the frame, reads
	// the reply and always closes the socket before returning.
	private static byte[] socketRequest( byte[] payload, PendingRequest req ) {
		if ( req.cancelled )
			return null;
		String urlPrefix = "socket://";
		// The port defaults to RequestManager.serverPort and is overridden by req.flags when that
		// is not -1.
		int port = RequestManager.serverPort;

		if ( req.flags != -1 ) {
			port = req.flags;
		}
		String url = urlPrefix + req.url + ":" + port;

		SocketConnection conn = null;
		OutputStream out = null;
		InputStream in = null;
		byte[] result = null;

		try {

			// The socket and streams are also stored in the shared current fields so closeCurrent
			// can close them during the transfer.
			socketConnection = conn = (SocketConnection) Connector.open( url, Connector.READ_WRITE, true );

			// Turns off send delay and sets linger and keepalive to 20 before any data is written.
			conn.setSocketOption( SocketConnection.DELAY, 0 );
			conn.setSocketOption( SocketConnection.LINGER, 20 );
			conn.setSocketOption( SocketConnection.KEEPALIVE, 20 );

			currentOutput = out = ( (OutputConnection) conn ).openOutputStream();

			currentInput = in = ( (InputConnection) conn ).openInputStream();
			boolean ok;
			if ( ok = writeFrame( out, payload, req ) ) {
				result = readFrame( in, req );
			}

			return result;

		} catch ( Exception _ex ) {
			RequestManager.resumeQueue();
			return null;
		} finally {
			closeQuietly( conn, out, in );
		}
	}

	// Writes a request frame. Outside direct mode a 4-byte little-endian
	// length (OR'd with 0x01000000) goes in front and the stream is flushed.
	// The listener is told that sending has started.
	private static boolean writeFrame( OutputStream out, byte[] payload, PendingRequest req ) {
		try {
			// Tells the listener with code 2 that sending has started, unless the request is
			// cancelled or absent.
			if ( req != null && req.listener != null && !req.cancelled ) {
				req.listener.update( 2, 0 );
			}
			int length = payload.length;
			if ( !directMode ) {

				// Example: a 300-byte payload gives 0x0100012C, written as the bytes 2C 01 00 01,
				// least significant first.
				length |= 0x1000000;
				for ( int i = 0; i < 4; i++ ) {

					out.write( length & 0xFF );
					length >>= 8;
				}
			}
			out.write( payload );
			if ( !directMode )
				out.flush();
			return true;
		} catch ( Exception _ex ) {
			return false;
		}
	}

	// Reads a reply into a buffer of its own; the length comes from the frame
	// header, or from the HTTP content length in direct mode. Replies starting
	// with a frame marker are read as chunks instead.
	private static byte[] readFrame( InputStream in, PendingRequest req ) {

		try {
			int length = 0;
			byte[] header = new byte[ 4 ];
			int remaining;
			if ( !directMode ) {

				// Each header byte is shifted left by 8 bits per position, so the length is read
				// least significant byte first; an early end of stream gives null.
				for ( int k = 0; k < 4; k++ ) {

					if ( ( remaining = in.read() ) == -1 )
						return null;
					length += remaining << ( k * 8 );
				}
			} else {

				length = (int) contentLength;
			}
			if ( !directMode && length < 0 )
				return null;
			boolean chunked;
			// Longer replies first read four bytes to test for a chunk marker; if there is none,
			// those bytes are copied to the start of the buffer so they stay part of the reply.
			if ( length > 4 ) {
				in.read( header, 0, 4 );
				if ( chunked = isFrameMarker( header ) ) {
					return readChunks( in, req, length - 4 );
				}
			}

			// The buffer starts at 4096 bytes; a 20000-byte reply starts at 8192 instead and
			// doubles as it fills, to 16384, then to the cap of 20000.
			byte[] buffer = new byte[ 4096 ];
			if ( buffer.length < length ) {

				buffer = new byte[ Math.min( length, Math.max( buffer.length * 2, 8192 ) ) ];
			}
			int bytesRead = 0;
			if ( length > 4 ) {
				bytesRead = 4;
				for ( int i = 0; i < 4; i++ ) {

					buffer[ i ] = header[ i ];
				}

			}
            for ( ; bytesRead < length; ) {
				if ( req.cancelled )
					return null;
				if ( req != null && req.listener != null && !req.cancelled ) {
					// Progress goes to the listener as a percentage of the bytes read, e.g. 1024
					// of 4096 gives 25.
					int percentage = bytesRead * 100 / length;
					req.listener.update( 3, percentage );
				}

				if ( bytesRead == buffer.length ) {
					byte[] grown = new byte[ Math.min( length, buffer.length * 2 ) ];
					System.arraycopy( buffer, 0, grown, 0, bytesRead );
					buffer = grown;
				}
				// Each read asks for no more than the room left in the buffer, with the buffer end
				// capped at the reply length.
				int n = in.read( buffer, bytesRead, Math.min( length, buffer.length ) - bytesRead );
				if ( n < 0 )
					return null;
				bytesRead += n;

				// Sleeps one millisecond between reads to let other threads run.
				Thread.sleep( 1L );
			}

			if ( req != null && req.listener != null && !req.cancelled ) {
				req.listener.update( 3, 100 );
			}

			// The buffer is cut to exactly length bytes when it is larger.
			if ( length >= 0 && length < buffer.length ) {
				byte[] reply = new byte[ length ];
				System.arraycopy( buffer, 0, reply, 0, length );
				buffer = reply;
			}
			return buffer;
		} catch ( Exception _ex ) {
			return null;
		}
	}

	/**
	 * Compares the first four bytes, read by ByteCodec.readInt, against each of the three markers.
	 */
	private static boolean isFrameMarker( byte[] header ) {
		int magic = 0;
		if ( ( magic = ByteCodec.readInt( header, 0 ) ) == frameMarkerA || magic == frameMarkerB
				|| magic == frameMarkerC ) {
			return true;
		}
		return false;
	}

	/**
	 * Loops because a single read may return fewer bytes than asked; returns -1 if the stream ends
	 * before length bytes arrive.
	 */
	private static int readFully( InputStream in, byte[] buf, int offset, int length ) throws Exception {

		for ( int bytesRead = 0; bytesRead < length; ) {

			int n = in.read( buf, offset + bytesRead, length - bytesRead );
			if ( n < 0 )
				return -1;
			bytesRead += n;
		}

		return length;
	}

	// Reads a chunked reply: a first chunk, then length-prefixed chunks that
	// are each handed to the request together with the first one. Always
	// returns null.
	private static byte[] readChunks( InputStream in, PendingRequest req, int maxLength ) {
		// maxLength is the reply length minus the four marker bytes, and bytesRead counts every
		// length prefix and chunk body against it.
		byte[] chunkLen = new byte[ 4 ];
		bytesRead = 0;
		try {
			if ( readFully( in, chunkLen, 0, 4 ) == -1 )
				return null;
			bytesRead += 4;
			int chunkSize = 0;

			// A first chunk size of zero or less ends at once with 100% progress and nothing
			// handed to the request.
			if ( ( chunkSize = ByteCodec.readInt( chunkLen, 0 ) ) <= 0 ) {
				if ( req != null && req.listener != null && !req.cancelled ) {
					req.listener.update( 3, 100 );
				}
			} else {
				// Any chunk larger than 500000 bytes stops reading and gives null.
				if ( chunkSize > 500000 )
					return null;
				byte[] first = new byte[ chunkSize ];
				if ( readFully( in, first, 0, chunkSize ) == -1 )
					return null;
				bytesRead += chunkSize;
				// Each later chunk goes to req.handleReply along with the first chunk and false;
				// once the lengths add up to maxLength, a last call with nulls and true marks the
				// end when the request has a listener and is not cancelled.
				while ( bytesRead < maxLength ) {
					if ( readFully( in, chunkLen, 0, 4 ) == -1 )
						return null;

					if ( ( chunkSize = ByteCodec.readInt( chunkLen, 0 ) ) > 500000 )
						return null;

					bytesRead += 4;
					byte[] chunkBuffer = new byte[ chunkSize ];
					if ( req.cancelled )
						return null;
					if ( req != null && req.listener != null && !req.cancelled ) {
						// Progress counts against maxLength, e.g. 2500 of 10000 bytes gives 25.
						int percentage = bytesRead * 100 / maxLength;
						req.listener.update( 3, percentage );
					}
					if ( readFully( in, chunkBuffer, 0, chunkSize ) == -1 )
						return null;
					bytesRead += chunkSize;
					req.handleReply( first, chunkBuffer, false );
				}
				if ( req != null && req.listener != null && !req.cancelled ) {
					req.handleReply( null, null, true );
					req.listener.update( 3, 100 );
				}
			}
		} catch ( Exception ex ) {
			ex.printStackTrace();
		}
		return null;

	}

	/**
	 * Needs initStreams to have run first, since it walks the connections array.
	 */
	public final void closeAll() {
		synchronized ( streamsLock ) {
			for ( int i = 0; i < connections.length; i++ ) {
				closeAt( i );
			}
		}
	}

	/**
	 * Closes slot i and clears its three entries, so the next pooled request on that slot opens
	 * and handshakes a new socket.
	 */
	private void closeAt( int i ) {
		synchronized ( streamsLock ) {
			closeQuietly( connections[ i ], outputStreams[ i ], inputStreams[ i ] );
			connections[ i ] = null;
			outputStreams[ i ] = null;
			inputStreams[ i ] = null;
		}
	}

	/**
	 * Closes the shared current connection on a new thread, so the caller does not wait for a slow
	 * close.
	 */
	public final void closeInBackground() {

		( new Thread() {
			public final void run() {
				NetworkClient.closeCurrent();
			}
		} ).start();

	}

	/**
	 * Closes input, output, then connection, each in its own try so one failing close does not
	 * stop the rest; null arguments are skipped.
	 */
	private static void closeQuietly( StreamConnection c, OutputStream o, InputStream in ) {
		try {
			if ( in != null )
				in.close();
		} catch ( Exception _ex ) {
		}
		try {
			if ( o != null )
				o.close();
		} catch ( Exception _ex ) {
		}
		try {
			if ( c != null )
				c.close();
		} catch ( Exception _ex ) {
		}
	}

	/**
	 * Each shared field is set to null only after its close succeeds.
	 */
	public static void closeCurrent() {
		try {
			if ( currentOutput != null ) {
				currentOutput.close();
				currentOutput = null;
			}
		} catch ( Exception _ex ) {
		}
		try {
			if ( currentInput != null ) {
				currentInput.close();
				currentInput = null;
			}
		} catch ( Exception _ex ) {
		}
		try {
			if ( httpConnection != null ) {
				( (Connection) httpConnection ).close();
				httpConnection = null;
			}
		} catch ( Exception _ex ) {
		}
		try {
			if ( socketConnection != null ) {
				( (Connection) socketConnection ).close();
				socketConnection = null;
			}
		} catch ( Exception _ex ) {
		}
	}

	private static String getCharset( HttpConnection conn ) {

		// Starts from the connection's reported encoding, or ISO8859-1 when conn is null.
		String encoding = null == conn ? "ISO8859-1" : ( (ContentConnection) conn ).getEncoding();
		String contentType = null;
		try {

			contentType = conn.getHeaderField( "Content-Type" );
		} catch ( Exception _ex ) {
		}
		if ( null != contentType ) {
			String cType = contentType.toLowerCase();
			int index = cType.indexOf( "charset" );
			// When the Content-Type names a charset, the whole lowercased header is returned, e.g.
			// text/html; charset=utf-8.
			if ( index != -1 ) {
				return cType.toLowerCase();

			}
		}

		// Otherwise the lowercased encoding, or null when there is none.
		return encoding != null ? encoding.toLowerCase() : null;
	}
}
