package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

/** The byte layouts and maths the navigation's network and route data rest on. */
public class WireFormatTest {

	@Test
	public void treesEncodeAsTheServerReadsThemAndDecodeBack() {
		TxNode values = new TxNode();
		values.setValue(5);
		values.setValue(300);
		values.setValue(-1);
		assertArrayEquals(new byte[] { 0x18, 0x08, 0x00, 0x05, 0x2c, 0x01, (byte) 0xff }, TxNode.encode(values));

		TxNode root = new TxNode();
		TxNode status = new TxNode();
		status.setValue(0);
		status.setValue(1);
		status.setValue(65);
		status.addMessage("手机号码或密码错误");
		root.addChild(status);
		TxNode blob = new TxNode();
		blob.setValue(37);
		blob.binary = new byte[] { 9, 8, 7 };
		root.addChild(blob);
		TxNode back = TxNode.decode(TxNode.encode(root), 0);
		assertEquals(2, back.getChildCount());
		assertEquals(65, back.getChild(0).getThirdValue());
		assertEquals("手机号码或密码错误", back.getChild(0).getMessage(0));
		assertArrayEquals(new byte[] { 9, 8, 7 }, back.getChild(1).binary);
		assertEquals(0, back.getChild(1).getValue(5));
	}

	@Test
	public void bytesAreLittleEndianAndSetByteGrowsItsArray() {
		byte[] data = new byte[4];
		ByteUtil.writeInt(data, 0x12345678, 0);
		assertArrayEquals(new byte[] { 0x78, 0x56, 0x34, 0x12 }, data);
		assertEquals(0x12345678, ByteUtil.readInt(data, 0));
		assertEquals(0x5678, ByteUtil.readUnsignedShort(data, 0));
		byte[] grown = ByteUtil.setByte(new byte[2], (byte) 7, 5);
		assertTrue(grown.length > 5);
		assertEquals(7, grown[5]);
	}

	@Test
	public void bearingsAndDistancesFollowTheCompass() {
		int lat = 3123947, lon = 12148716;
		assertEquals(0, ByteUtil.bearing(lat, lon, lat + 1000, lon));
		assertEquals(90, ByteUtil.bearing(lat, lon, lat, lon + 1000));
		assertEquals(180, ByteUtil.bearing(lat, lon, lat - 1000, lon));
		int north = ByteUtil.distance(lat, lon, lat + 1000, lon);
		assertTrue(String.valueOf(north), Math.abs(north - 1000) <= 10);
		// A degree of longitude at 31 degrees north is about cos(31) = 0.857 of one of latitude.
		int east = ByteUtil.distance(lat, lon, lat, lon + 1000);
		assertTrue(String.valueOf(east), Math.abs(east - 857) <= 15);
	}

	@Test
	public void aPolylineRecordReadsBackWithItsLengthAndBounds() {
		Polyline line = new Polyline();
		byte[] record = new byte[19 + 3 * 8];
		ByteUtil.writeInt(record, 4711, 0);
		record[4] = 1;
		ByteUtil.writeInt(record, -1, 5);
		ByteUtil.writeInt(record, -1, 9);
		ByteUtil.writeInt(record, -1, 13);
		ByteUtil.writeShort(record, 3, 17);
		int[] points = { 3123947, 12148716, 3124947, 12148716, 3124947, 12150716 };
		for (int i = 0; i < points.length; i++) {
			ByteUtil.writeInt(record, points[i], 19 + 4 * i);
		}
		assertEquals(record.length, line.readFrom(record, 0));
		assertEquals(4711, line.id.intValue());
		assertEquals(3, line.pointCount());
		assertEquals(3124947, line.getX(2));
		assertEquals(12150716, line.getY(2));
		assertEquals(3123947, line.minX);
		assertEquals(12150716, line.maxY);
		assertTrue(String.valueOf(line.length), Math.abs(line.length - (1000 + 1714)) <= 40);
		assertArrayEquals(record, line.getPayload());
	}

	static Object source() throws Exception {
		java.lang.reflect.Field field = GpsReceiver.class.getDeclaredField("source");
		field.setAccessible(true);
		return field.get(null);
	}

	@Test
	public void eachGpsModeBuildsItsSourceAndAnUnknownOneNone() throws Exception {
		GpsReceiver.setSource(3);
		assertEquals(SampleThread.class, source().getClass());
		try {
			GpsReceiver.setSource(2);
			fail("mode 2 has no source");
		} catch (Exception expected) {
		}
		assertEquals(-1, GpsReceiver.getSourceId());
		assertNull(source());
		GpsReceiver.setSource(6);
		assertEquals(GpsTracker.class, source().getClass());
	}
}
