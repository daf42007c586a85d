/*
 * Runs searches off the caller's thread. submit puts a query at the front of pending and wakes
 * run, which takes only that newest query, drops the rest, and reports through listener.onResults.
 * mode is fixed at construction: 1 filters the cached cities locally, 2 and 3 load places with a
 * true or false flag and may ask loader for more, and 5 resends the last results. running starts
 * false, so it must be set true before the thread starts or run returns at once; shutdown clears
 * it and wakes the wait.
 */
package unnamed;

import java.util.Vector;

public final class QueryThread extends Thread
{
	public boolean running = false;
	public RouteNavigationPage listener;
	public RemoteSearch loader;
	public String currentQuery = "";
	public Vector pending = new Vector();
	public Vector results = new Vector();
	public int mode = 0;
	public QueryThread( RouteNavigationPage listener, RemoteSearch loader, int pMode )
	{
		this.listener = listener;
		this.loader = loader;
		mode = pMode;
	}
	public final void run()
	{
		while(running)
		{
			try
			{
				synchronized(pending)
				{
					// Waits until a query arrives; the running check lets the notify from shutdown
					// end the thread.
					while( pending.size() == 0 )
					{
						try{pending.wait();}catch(InterruptedException ie){}
						if(!running)
							return;
					}
					if(!running)
						return;
					if( pending.size() > 0 )
						currentQuery = (String)pending.elementAt(0);
					// Queries queued during the previous search are discarded, so only the most
					// recent one is searched.
					pending.removeAllElements();
				}

				if( mode == 1 )
				{
					results = new Vector();
					if( !currentQuery.equals("") && results.size() < 5 )
					{
						Vector cities = PrefStore.getCitiesCache();
						for(int i = 0; i<cities.size(); i++)
						{
							Element city = (Element)cities.elementAt(i);
							if( city.containsText( currentQuery ) )
							{
								boolean ok = true;
								// Skips a city whose hash is already in results, so each hash
								// appears once.
								for(int j = 0; j<results.size(); j++)
								{
									Element cc = (Element)results.elementAt(j);
									if(cc.hash == city.hash)
									{
										ok = false;
										break;
									}
								}
								if(ok)
								{
									results.addElement(city);
								}
							}
						}
					}
					listener.onResults( results, mode, true, null );
				}
				else if( mode == 2 )
				{
					results = RemoteSearch.loadPlaces( currentQuery, true );
					listener.onResults( results, mode, true, null );
					// Tops the list up to 20 through the loader: 12 places found here asks for 8
					// more.
					if( results.size() < 20 && PrefStore.isListFull(true) )
						loader.search( currentQuery, 20 - results.size(), true );
				}
				else if( mode == 3 )
				{
					results = RemoteSearch.loadPlaces( currentQuery, false );
					listener.onResults( results, mode, true, null );
					if( results.size() < 20 && PrefStore.isListFull(false) )
						loader.search( currentQuery, 20 - results.size(), false );
				}

				else if( mode == 5 )
				{
					if( !currentQuery.equals("") )
						listener.onResults( results, mode, true, null );
					else
						results.removeAllElements();
				}
			}
			catch(Throwable t)
			{
				// Logs and keeps looping, so one failed search leaves the thread serving later
				// queries.
				ErrorLog.logger.handleError(t);
			}
		}
	}
	public final void shutdown()
	{
		running = false;
		synchronized(pending)
		{
			pending.notify();
		}
	}
	public final void submit( String query )
	{
		synchronized( pending )
		{
			pending.insertElementAt( query, 0 );
			pending.notify();
		}
	}
}
