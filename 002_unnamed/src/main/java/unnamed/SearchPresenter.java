/*
 * Sends item searches through an ItemListResponse bound to this presenter, then turns the reply
 * into stored values and listener events in onStop. The search overloads differ only in what they
 * send: a plain location, a route Result unpacked into its fields, or a zoom with a location's
 * coordinates.
 */
package unnamed;

import java.util.Vector;

public final class SearchPresenter extends SettingsStore
{
	public static final Object itemsKey = new Object();
	public static final Object countKey = new Object();
	private ItemListResponse request = new ItemListResponse( this, AppInfo.getInstance() );
	public SearchPresenter( NavHandler nav )
	{
		super(nav);
	}
	public final void onStop( int code )
	{
		String message = null;
		// Codes 73 and 64 both deliver items. The items are appended to the Vector under itemsKey,
		// so successive pages accumulate; the count is then stored and event 6 fires.
		if( request.resultCode == 73 ||
				request.resultCode == 64 )
		{
			if( request.items != null && request.items.size() > 0 )
			{
				Vector existing = (Vector)get(itemsKey);
				if(existing == null)
					existing = new Vector();
				for(int i = 0; i<request.items.size(); i++)
					existing.addElement( request.items.elementAt(i) );
				put(itemsKey, existing );
				put(countKey, new Integer(request.count));
				listener.onEvent( this, 6 );
				if( listener instanceof PoiSearchScreen )
				{
					PoiSearchScreen screen = (PoiSearchScreen)listener;
					// A zero or negative total leaves the screen's range unchanged.
					if( request.total > 0 )
						screen.range = request.total;
				}
			}
		}
		else if( request.resultCode == 74 )
		{
			message = request.text;
			// A missing or empty server text falls back to a fixed message, which is stored under
			// KEY_TITLE before event 16.
			if( message == null || message.length() <= 0 )
				message = "指定范围内没有搜索到信息";
			put( PoiSearchScreen.KEY_TITLE, message );
			listener.onEvent( this, 16 );
		}
		else if( request.resultCode == 81 )
		{
			listener.onEvent( this, 5 );
		}
		else
		{
			message = request.text;
			if( message == null || message.length() <= 0 )
				message = "目前服务不可用,请稍后重试";
			put( PoiSearchScreen.KEY_TITLE, message );
			listener.onEvent( this, 16 );
		}
	}
	public final void search(String keys, int pageSize, int pageCount, Element location, int lat, int lon, int radius)
	{
		request.sendItem(keys, pageSize, pageCount, location, lat, lon, radius);
	}
	/**
	 * A null result sends nothing. Otherwise the route id, the run, line and point indices, the
	 * offset and x/y fill the extended request's slots.
	 */
	public final void search(String keys, int pageSize, int pageCount, Result result, int lat, int lon, int radius)
	{
		if(result == null)
			return;
		int lat1 = result.route.id();
		int lon1 = result.runIndex;
		int lat2 = result.lineIndex;
		int lon2 = result.pointIndex;
		int count = result.offset;
		int lat3 = result.x();
		int lon3 = result.y();
		request.sendItemExtended(keys, pageSize, pageCount, lat, lon, radius, lat1, lon1, lat2, count, lon2, lat3, lon3);
	}
	/**
	 * Sends zoom in the first extended slot, zeros in the next four, and the location's latitude
	 * and longitude last; a null location sends nothing.
	 */
	public final void searchAt(String keys, int pageSize, int pageCount, int zoom, Element location, int lat, int lon, int radius)
	{
		if(location == null)
			return;
		int l = zoom;
		int lat1 = location.latitude;
		int lon1 = location.longitude;
		request.sendItemExtended(keys, pageSize, pageCount, lat, lon, radius, l, 0, 0, 0, 0, lat1, lon1);
	}
	public final void refresh()
	{
		ServerRequest.flushCache();
	}
}
