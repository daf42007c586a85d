/*
 * Persists the city list version and contents once its own request, encoded by the CommandEncoder
 * built in the constructor, stops with command 322 and tick 64. onError returns -1 instead of
 * showing the base class's retry prompt.
 */
package unnamed;

public final class MainSettingsStore extends SettingsStore {
	private CommandEncoder menuHandler;
   public static final Object lock = new Object();

   public final void onStop(int tick) {
       //请求命令字为322且状态码为64时，保存城市列表版本号和列表内容
      if (((ServerRequest) menuHandler).command == 322 && tick == 64 && 
    		  menuHandler.geometry != null && menuHandler.imageBytes != null) {
    	 PrefStore.saveCitiesVersion(menuHandler.geometry);
         PrefStore.saveCities(menuHandler.imageBytes);
      }
   }

   public final long onError(TxNode lystrUrl, int record) {
      return -1L;
   }
public MainSettingsStore(NavHandler handler){
	super(handler);
	CommandEncoder menuMaker=new CommandEncoder(this, AppInfo.getInstance());
	menuHandler=menuMaker;
}

}
