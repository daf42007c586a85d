/*
 * Server request that sends command 200 with integer arguments and parses replies. Children
 * carrying tile records with binary data become GridTile records. The first child whose value 0 is
 * zero supplies the command and result code. Result 65 ends parsing at once. Result 64 for command
 * 200 fills descriptors, and result 64 for command 201 fills attributes.
 */
package unnamed;

import java.util.Vector;

public final class ResponseParser extends ServerRequest {

	public Vector descriptors;
	public Vector attributes;
	public Vector records;

	public ResponseParser(SettingsStore settings, AppInfo factory) {
		super(settings, factory);
	}

	/**
	 * The three integers become the first three strings, and any extra strings follow them. For
	 * example, (7,1,2,{"a"}) sends {"7","1","2","a"} as command 200.
	 */
	public final void sendWithIntArgs(int command, int i2, int i3, String[] additionalParams) {
		String[] params = null;
		if (additionalParams != null && additionalParams.length > 0) {
			params = new String[additionalParams.length + 3];
			for (int i = 3; i < params.length; i++)
				params[i] = additionalParams[i - 3];
		} else params = new String[3];
		params[0] = command + "";
		params[1] = i2 + "";
		params[2] = i3 + "";
		sendCommand(200, params);
	}

	public final int process(TxNode header, TxNode body) throws Exception {
		// A missing header gives 5 without touching the parsed fields.
		if (header == null) return 5;
		int attributeCount = header.getChildCount();
		// records is allocated only when there are children, so it stays null for an empty header.
		if (attributeCount > 0) records = new Vector();
		for (int i = 0; i < header.getChildCount(); i++) {
			TxNode record = header.getChild(i);
			if (record.getFirstValue() == 1235 || record.getFirstValue() == 1234) {
				byte[] tile = record.binary;
				long tileIndex = record.getValue(1);
				int tileType = (int) record.getValue(2);
				// A tile record with no binary data is skipped, but its child still goes on to the
				// status check below.
				if (tile != null) {
					GridTile gridTile = new GridTile();
					gridTile.key = tileIndex;
					gridTile.level = tileType;
					gridTile.rawData = tile;
					records.addElement(gridTile);
				}
			}
			int pseudoIndex = (int) record.getValue(0);
			// Only a child whose value 0 is zero carries a status. Every other child is left after
			// the tile check.
			if (pseudoIndex != 0) continue;
			command = record.getSecondValue();
			resultCode = record.getThirdValue();
			if (resultCode == 65) {
				TxNode msgChild = record.getChild(0);
				if (msgChild != null && msgChild.getMessageCount() > 0) {
					String msg = msgChild.getMessage(0);
				}
				return resultCode;
			}
			if (command == 200) {
				TxNode defSet = record.getChild(0);
				if (resultCode == 64) {
					long idx = defSet.getValue(0);
					long rt = defSet.getValue(1);
					long sc = defSet.getValue(2);
					descriptors = new Vector();
					for (int j = 0; j < defSet.getChildCount(); j++) {
						TxNode defNode = defSet.getChild(j);
						PackedData def = PackedData.parse(defNode);
						descriptors.addElement(def);
					}
				}
				// Parsing stops at the first command 200 or 201 status, so later children are
				// never scanned.
				break;
			}
			if (command == 201) {
				TxNode recordNode = record.getChild(0);
				if (resultCode == 64) {
					long totalRecords = recordNode.getValue(0);
					attributes = new Vector();
					for (int j = 0; j < recordNode.getChildCount(); j++) {
						TxNode recordItem = recordNode.getChild(j);
						RecordHeader row = RecordHeader.parse(recordItem);
						attributes.addElement(row);
					}
				}
				break;
			}
		}
		// If no status child was found, this is whatever resultCode held before the call.
		return resultCode;
	}

	public final void reset() {
		// Clears the three parsed collections as well as the base request state, so that stale
		// results are not read after a new request.
		super.reset();
		descriptors = null;
		attributes = null;
		records = null;
	}
}
