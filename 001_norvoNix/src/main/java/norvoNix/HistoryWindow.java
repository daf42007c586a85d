/*
 * Keeps the history list, stored in the record store "mark0530". addEntry overrides the parent's
 * version: it treats an entry as a duplicate when id, dictionary id and charset all match, not
 * when the word text matches. An entry already stored is left where it is and is not moved to the
 * end.
 */
package norvoNix;

import javax.microedition.lcdui.Graphics;

import dictData.DictEntry;
import localres.ResourceConfig;
import wnd.WindowHost;

public final class HistoryWindow extends WordListWindow
{

	public HistoryWindow(String title, WindowHost host) {
		super(title, host);
		// This must be set before loadRecords, which returns at once when recordName is null or
		// empty.
		recordName = "mark0530";

		loadRecords();
	}

	public final void addEntry(int id, String word, int dictId, int charset) 
	{
		for (int i=0;i<items.size();i++) {
			DictEntry dict= (DictEntry)items.elementAt(i);
			if ((dict.getId()==id) && (dict.getDictId()==dictId) && (dict.getCharset()==charset) ) 
			{
				return; // already stored
			}
		} 
		// When the list is at its initial capacity of 20, the oldest entry is dropped. Every entry
		// then shifts one slot, so all records are rewritten from slot 0. Otherwise only the new
		// last slot is saved.
		if (items.size() == items.capacity()) 
		{
			items.removeElementAt(0);
			items.addElement(new DictEntry(word,id,dictId,charset));
			selectedIndex = items.size()-1;
			saveRecords(0,selectedIndex);

		}
		else 
		{ 
			items.addElement(new DictEntry(word,id,dictId,charset));
			selectedIndex = items.size()-1;
			saveRecords(selectedIndex,selectedIndex);
		}
		// Scrolls so the new last entry sits on the bottom visible row. For example, cellSpacing 5
		// and selectedIndex 12 give topIndex 8.
		topIndex = selectedIndex - ResourceConfig.cellSpacing + 1;
		topIndex = (topIndex < 0) ? 0 : topIndex;
	}
	
	public final void drawBackground(Graphics g)
	{
		ScreenPainter.drawHistoryBackground(g);
	}

	
}
